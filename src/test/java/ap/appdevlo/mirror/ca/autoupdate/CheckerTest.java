/*
 * Drives Checker against an update list served over HTTPS from a temporary folder. The server is
 * reached through a local TunnelProxy, which the JVM's https.proxyHost and https.proxyPort
 * settings point at. Each test writes the list with serve and runs a check in one of two ways:
 * through startCheck, on Checker's own thread after its delay, or by reflection straight on the UI
 * thread. It then inspects the newest dialog and the listener callbacks recorded in heard.
 * Comparing dialog counts before and after a check tells whether anything was shown, and counters
 * in the default shared preferences persist between checks within one test.
 */
package ap.appdevlo.mirror.ca.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import ap.appdevlo.mirror.ca.treeview.TreeViewTest;
import ap.appdevlo.mirror.ca.util.ToolBoxTest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import webserver.TunnelProxy;
import webserver.WebServer;

@RunWith(RobolectricTestRunner.class)
public class CheckerTest {
	// This app is ap.appdevlo.mirror.ca, versionCode 1.
	private static final String UPDATE_FILE = "ap_appdevlo_mirror_ca.3";
	/**
	 * Version 1 equals this app's versionCode, so this first line suggests no update and lets the
	 * promotion lines after it be reached; its fields are version, package, marker, title and
	 * message.
	 */
	private static final String NOT_NEWER = "1|ap.appdevlo.mirror.ca|!|Old|Old";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private WebServer server;
	private TunnelProxy proxy;
	private Activity activity;
	private final Checker checker = new Checker();
	/**
	 * Listener callbacks in call order: "name=value" for attributes, and the button's enum name
	 * for clicks.
	 */
	private final ArrayList<String> heard = new ArrayList<String>();
	private final AutoUpdateListener listener = new AutoUpdateListener() {
		public void OnAttributeSet(String pAttributeName, String pAttributeValue) {
			heard.add(pAttributeName + "=" + pAttributeValue);
		}

		public void OnDialogClick(DialogButton pWhichButton) {
			heard.add(pWhichButton.name());
		}
	};

	@Before
	public void setUp() throws Exception {
		// The update server's address stays in Checker; the JVM's HTTPS proxy setting leads it here.
		ToolBoxTest.trustTheStandIn();
		// Port 0 picks a free port; the same key store lets the client trust this server's
		// certificate.
		server = new WebServer(tmp.getRoot(), 0, ToolBoxTest.KEY_STORE, ToolBoxTest.PASSWORD);
		// Joins every CONNECT to the server's port, whatever host the check asks for.
		proxy = new TunnelProxy(server.getPort(), 0);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
		activity = Robolectric.setupActivity(Activity.class);
	}

	@After
	public void tearDown() throws Exception {
		// Cleared so later tests in the same JVM don't route HTTPS through a proxy that no longer
		// listens.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		proxy.stop();
		server.stop();
	}

	private void serve(String... lines) throws Exception {
		Files.write(tmp.getRoot().toPath().resolve(UPDATE_FILE), String.join("\n", lines).getBytes());
	}

	private void setCounter(String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(key, value).commit();
	}

	/**
	 * Idling the main looper first runs any show that the check posted; returns the newest dialog
	 * only if the shown count grew past before, else null.
	 */
	private AlertDialog shownSince(int before) {
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getShownDialogs().size() > before ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	/** As an app starts it: the check runs after its delay on another thread. */
	private AlertDialog startCheck() throws Exception {
		// Counted before starting, so a dialog left from an earlier check is not taken for this
		// one.
		int before = ShadowDialog.getShownDialogs().size();
		checker.startCheck(activity, listener);
		// Polls for up to ten seconds, since this check finishes on another thread.
		TreeViewTest.waitFor(() -> shownSince(before) != null);
		return shownSince(before);
	}

	/** The same check without the delay, on this (the UI) thread. */
	private AlertDialog check() throws Exception {
		// startCheckInThread reads the listener from mListener, which startCheck normally sets, so
		// it is set here by hand.
		Field field = Checker.class.getDeclaredField("mListener");
		field.setAccessible(true);
		field.set(checker, listener);
		Method method = Checker.class.getDeclaredMethod("startCheckInThread", Activity.class);
		method.setAccessible(true);
		int before = ShadowDialog.getShownDialogs().size();
		method.invoke(checker, activity);
		return shownSince(before);
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs what the click posted to the main looper before the test reads heard.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void suggestsANewerVersionAndOpensItsStorePage() throws Exception {
		// The "^" in the message field becomes a line break, as the message assertion shows.
		serve("2|com.example.app|!|New version|Line one^Line two");
		AlertDialog dialog = startCheck();
		assertEquals("New version", shadowOf(dialog).getTitle());
		assertEquals("Line one\nLine two", shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("YES"), heard);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store URL is built from the package field of the served line, not from this app's
		// package.
		assertEquals("market://details?id=com.example.app", store.getDataString());
	}

	@Test
	public void anUnmarkedVersionIsSuggestedOnEachFifthCheckAMarkedOneAlwaysAnOlderOneNever() throws Exception {
		// With the "-" marker the suggestion shows on the first check and then every fifth, so
		// checks 1 and 6 give "YnnnnY".
		serve("2|com.example.app|-|Update|Text");
		String shown = "";
		for (int i = 0; i < 6; i++) {
			shown += check() != null ? "Y" : "n";
		}
		assertEquals("YnnnnY", shown);
		click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
		// The neutral button reports NO.
		assertEquals(Arrays.asList("NO"), heard);

		// The "!" marker shows the suggestion on every check; version 0, below the installed 1,
		// never shows.
		serve("3|com.example.app|!|Update|Text");
		assertNotNull(check());
		assertNotNull(check());
		serve("0|com.example.app|!|Update|Text");
		assertNull(check());
	}

	@Test
	public void attributesAndAPromotionReachTheApp() throws Exception {
		// Counter preset to 1 so that a promotion with interval 1 is due on this first check.
		setCounter("counter_com.other.app", 1);
		// "#theme=dark" reaches the listener as an attribute, while the "//" line and the empty
		// line are skipped. Promotion fields are package, interval, marker, three button labels,
		// title and message.
		serve(NOT_NEWER, "#theme=dark", "// a comment", "", "com.other.app|1|-|Get it|Later|Never again|Other app|Try^it");
		AlertDialog dialog = startCheck();
		assertEquals("Other app", shadowOf(dialog).getTitle());
		assertEquals("Try\nit", shadowOf(dialog).getMessage());
		assertEquals("Get it", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// The attribute is reported before the NEVER click.
		assertEquals(Arrays.asList("theme=dark", "NEVER"), heard);
	}

	@Test
	public void aPromotionFollowsItsIntervalAndNeverUnlessOverridden() throws Exception {
		// Empty label fields fall back to default texts. With interval 2 and no preset counter,
		// the promotion first shows on the third check, giving "nnY".
		serve(NOT_NEWER, "com.other.app|2|-||||Other app|Text");
		String shown = "";
		for (int i = 0; i < 3; i++) {
			shown += check() != null ? "Y" : "n";
		}
		assertEquals("nnY", shown);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Never", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// After Never, the promotion stays hidden on later checks.
		assertNull(check());
		assertNull(check());

		// "!!" brings it back after Never, again on its interval: hidden on the first check, shown
		// on the second.
		serve(NOT_NEWER, "com.other.app|2|!!||||Other app|Text");
		assertNull(check());
		assertNotNull(check());
	}

	@Test
	public void installedAppsAreNotPromotedBrokenLinesFailSilentlyAndUrlsShowInAWebView() throws Exception {
		// Even with its counter due, a promotion of this app's own package is not shown. The line
		// with too few fields shows nothing and does not throw.
		setCounter("counter_ap.appdevlo.mirror.ca", 1);
		serve(NOT_NEWER, "ap.appdevlo.mirror.ca|1|-||||Me|Text", "com.broken|1|-");
		assertNull(check());

		setCounter("counter_com.web.app", 1);
		// A message that is a URL is loaded into a WebView as the dialog's view, rather than shown
		// as text.
		serve(NOT_NEWER, "com.web.app|1|-||||Web|http://promo.example/page.html");
		AlertDialog dialog = check();
		assertTrue(shadowOf(dialog).getView() instanceof WebView);
		assertEquals("http://promo.example/page.html", shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
	}
}
