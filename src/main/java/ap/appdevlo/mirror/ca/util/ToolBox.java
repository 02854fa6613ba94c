/*
 * Static helpers for HMAC-SHA1 signing, fetching text or XML over HTTP(S), reading a raw resource
 * and checking connectivity, plus an instance method that shows an error dialog on the UI thread.
 * The fetch helpers fail in different ways: getStringContentHTTPS throws on errors and returns an
 * empty string on a non-200 status, getDataFromUrl prints the exception and returns null, and
 * getStringContent prints it and returns whatever text it had read. An instance of ToolBox is
 * needed only for showErrorMessage, because its dialog runnable is an inner class.
 */
package ap.appdevlo.mirror.ca.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ToolBox {
	private final static String TAG = "ToolBox";
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	/**
	 * Key and message are turned into bytes with the platform default charset; the raw 20-byte
	 * digest is returned, and any failure is rethrown as SignatureException carrying only the
	 * original message.
	 */
	public static byte[] sign(String stringToSign, String key)
			throws SignatureException {
		byte[] resultBytes;

		try {

			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(),
					HMAC_SHA1_ALGORITHM);

			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(signingKey);

			resultBytes = mac.doFinal(stringToSign.getBytes());

		} catch (Exception e) {
			throw new SignatureException("Failed to generate HMAC : "
					+ e.getMessage());
		}

		return resultBytes;

	}

	/**
	 * The URL must use https, otherwise the cast to HttpsURLConnection throws ClassCastException.
	 */
	public static String getStringContentHTTPS(String weburl) throws Exception {
		URL url = new URL(weburl);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

		// Redirects are not followed, so a 3xx status counts as non-200 and yields an empty
		// string.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("GET");

		int respCode = conn.getResponseCode();
		if (respCode != 200)
			return "";
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(
				conn.getInputStream(), "UTF-8"))) {

			StringBuilder sb = new StringBuilder();

			// Reads up to the end of the stream or the first empty line
			while (true) {
				String line = rd.readLine();
				if (line != null && line.length() != 0) {
					sb.append(line);
					continue;
				}
				return sb.toString();
			}
		}
	}

	/**
	 * Returns null for any non-OK status or any exception, after logging or printing it.
	 */
	public static Document getDataFromUrl(String siteUrl) {
		Log.e(TAG, "siteUrl="+siteUrl);
		Document retrieved = null;
		try {
			URL url = new URL(siteUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("GET");
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities of the fetched document
				try {
					// If the parser rejects a feature, the exception is swallowed and parsing
					// continues with its defaults; when the first call throws, the second is
					// skipped.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// Features not supported by this parser
				}
				try (InputStream in = conn.getInputStream()) {
					retrieved = factory
							.newDocumentBuilder().parse(in);
				}

			} else
				Log.e(TAG, "responseCode="+responseCode);
		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retrieved;
	}

	/**
	 * Reads the resource one byte at a time into memory and decodes it with the default charset;
	 * on IOException the bytes read so far are returned.
	 */
	public static String getDataFromRawResource(Context context, int id) {
		InputStream inputStream = context.getResources().openRawResource(id);

		System.out.println(inputStream);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		try {

			int i = inputStream.read();

			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();

		} catch (IOException e) {

			e.printStackTrace();
		}

		return byteArrayOutputStream.toString();
	}

	public static boolean isOnline(Context _context) {
		ConnectivityManager cm = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// No active network means offline; getActiveNetworkInfo is queried again for the
		// connected-or-connecting check.
		if (cm.getActiveNetworkInfo() == null)
			return false;

		return cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}
	
	public static String getStringContent(String siteUrl) {
		StringBuffer buffer = new StringBuffer();
		try (InputStreamReader isr = new InputStreamReader(new URL(siteUrl).openStream());
				BufferedReader br = new BufferedReader(isr)) {
			while(true) {
				String line = br.readLine();
				if (line != null) {
					// Each line gets "\n", so "\r\n" endings are normalised and a non-empty result
					// always ends with a newline.
					buffer.append(line+"\n");
					continue;
				} else {
					break;
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}


	/**
	 * Posting to runOnUiThread lets this be called from a worker thread.
	 */
	public void showErrorMessage(final Activity activity, final String title, final String message, final Runnable callback) {
		Log.v(TAG,"Showing error message: "+message);
		activity.runOnUiThread(new ErrorDialogRunnable(activity, title, message, callback));
	}

	/**
	 * Holds the dialog arguments so that building the dialog can run later on the UI thread.
	 */
	class ErrorDialogRunnable implements Runnable {

		final private Activity activity;
		final private String title;
		final private String message;
		final private Runnable runnable;

		ErrorDialogRunnable(Activity activity, String title, String message, Runnable runnable){
			this.activity = activity;
			this.title = title;
			this.message = message;
			this.runnable = runnable;
		}

		@SuppressLint("ResourceType")
		@Override
		public void run() {
			AlertDialog.Builder builder =   
					new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message);
			// Any exception while creating or showing the dialog is only logged, and the callback
			// then never runs.
			try {
				builder .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The callback runs only when OK is tapped; no other dismissal path
							// invokes it.
							runnable.run();
						}
					})
					.create()
					.show();
			} catch(Exception e) {
				Log.v(TAG,"Failed to show error message: "+message);
			}
		}
	}

}
