/*
 * Tests ToolBox's fetching, signing, network check, resource reading and error dialog. It also
 * provides KEY_STORE, PASSWORD and trustTheStandIn, which CheckerTest uses to run a local HTTPS
 * WebServer that the client trusts.
 */
package ap.appdevlo.mirror.ca.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ap.appdevlo.mirror.ca.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SignatureException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import webserver.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ToolBoxTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A relative path, resolved from the working directory the tests run in.
	 */
	public static final File KEY_STORE = new File("stubs/webserver/localhost.p12");
	public static final char[] PASSWORD = "changeit".toCharArray();

	/** HTTPS connections trust the web server stand-in's self-signed certificate. */
	public static void trustTheStandIn() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, PASSWORD);
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		// Sets the default factory for every HttpsURLConnection made afterwards in this JVM. Its
		// trust managers come only from the key store, so they replace the default ones.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
	}

	@Test
	public void fetchesTextHttpsTextAndXmlFromAWebServer() throws Exception {
		Files.write(tmp.newFile("text.txt").toPath(), "first\nsecond".getBytes());
		Files.write(tmp.newFile("lines.txt").toPath(), "a\nb\n\nc".getBytes());
		Files.write(tmp.newFile("doc.xml").toPath(), "<updates><version>2</version></updates>".getBytes());
		trustTheStandIn();
		// Plain HTTP without a key store, and HTTPS with one, both on free ports and serving the
		// same folder.
		WebServer http = new WebServer(tmp.getRoot(), 0, null, null);
		WebServer https = new WebServer(tmp.getRoot(), 0, KEY_STORE, PASSWORD);
		try {
			String site = "http://127.0.0.1:" + http.getPort() + "/";
			// Each line comes back followed by "\n", so "first\nsecond" becomes "first\nsecond\n";
			// a 404 gives an empty string.
			assertEquals("first\nsecond\n", ToolBox.getStringContent(site + "text.txt"));
			assertEquals("", ToolBox.getStringContent(site + "missing.txt"));
			assertEquals("2", ToolBox.getDataFromUrl(site + "doc.xml").getElementsByTagName("version").item(0).getTextContent());
			// A missing XML file yields null instead of a document.
			assertNull(ToolBox.getDataFromUrl(site + "missing.xml"));
			String secure = "https://localhost:" + https.getPort() + "/";
			// Lines are joined with no separator, and reading stops at the first empty line:
			// "a\nb\n\nc" gives "ab".
			assertEquals("ab", ToolBox.getStringContentHTTPS(secure + "lines.txt"));
			assertEquals("", ToolBox.getStringContentHTTPS(secure + "missing.txt"));
		} finally {
			http.stop();
			https.stop();
		}
	}

	@Test
	public void signsWithHmacSha1() throws Exception {
		// RFC 2202, test case 2
		StringBuilder hex = new StringBuilder();
		// A known HMAC-SHA1 input, key and digest; each byte is printed as two lowercase hex
		// digits.
		for (byte b : ToolBox.sign("what do ya want for nothing?", "Jefe")) {
			hex.append(String.format("%02x", b));
		}
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex.toString());
		try {
			// A null key makes sign throw SignatureException, whose message starts "Failed to
			// generate HMAC".
			ToolBox.sign("data", null);
			fail();
		} catch (SignatureException e) {
			assertTrue(e.getMessage().startsWith("Failed to generate HMAC"));
		}
	}

	@Test
	public void isOnlineFollowsTheActiveNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric starts with a connected active network; a disconnected network, or none at
		// all, makes isOnline false.
		assertTrue(ToolBox.isOnline(context));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(ToolBox.isOnline(context));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(ToolBox.isOnline(context));
	}

	@Test
	public void readsAResourceAsAString() throws Exception {
		// The raw bytes are decoded with the default charset on both sides, so a binary PNG
		// compares equal.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/folder.png"));
		assertEquals(new String(png), ToolBox.getDataFromRawResource(RuntimeEnvironment.getApplication(), R.drawable.folder));
	}

	@Test
	public void errorDialogFromAnyThreadRunsTheCallbackOnOk() throws Exception {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final AtomicBoolean ran = new AtomicBoolean();
		// Called from a worker thread; the dialog is posted to the main looper, which is idled
		// after join.
		Thread worker = new Thread(() -> new ToolBox().showErrorMessage(activity, "Oops", "It broke", () -> ran.set(true)));
		worker.start();
		worker.join();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Oops", shadowOf(dialog).getTitle());
		assertEquals("It broke", shadowOf(dialog).getMessage());
		// The callback waits for OK and runs only once that button is clicked.
		assertFalse(ran.get());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ran.get());
	}
}
