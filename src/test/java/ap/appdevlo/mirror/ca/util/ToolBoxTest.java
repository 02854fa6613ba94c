package ap.appdevlo.mirror.ca.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ap.appdevlo.mirror.ca.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SignatureException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ToolBoxTest {

	@Test
	public void signsWithHmacSha1() throws Exception {
		// RFC 2202, test case 2
		StringBuilder hex = new StringBuilder();
		for (byte b : ToolBox.sign("what do ya want for nothing?", "Jefe")) {
			hex.append(String.format("%02x", b));
		}
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex.toString());
		try {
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
		assertTrue(ToolBox.isOnline(context));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(ToolBox.isOnline(context));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(ToolBox.isOnline(context));
	}

	@Test
	public void readsAResourceAsAString() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/folder.png"));
		assertEquals(new String(png), ToolBox.getDataFromRawResource(RuntimeEnvironment.getApplication(), R.drawable.folder));
	}

	@Test
	public void errorDialogFromAnyThreadRunsTheCallbackOnOk() throws Exception {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final AtomicBoolean ran = new AtomicBoolean();
		Thread worker = new Thread(() -> new ToolBox().showErrorMessage(activity, "Oops", "It broke", () -> ran.set(true)));
		worker.start();
		worker.join();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Oops", shadowOf(dialog).getTitle());
		assertEquals("It broke", shadowOf(dialog).getMessage());
		assertFalse(ran.get());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ran.get());
	}
}
