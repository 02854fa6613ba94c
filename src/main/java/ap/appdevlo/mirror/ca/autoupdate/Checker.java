/*
 * After a three-second delay, downloads a small text file named after the app's package. Its first
 * line may offer an upgrade, and its later lines pass attributes to the listener or promote other
 * apps. The delay and download run on a java.util.Timer thread, and all dialog work is posted to
 * the activity's UI thread. mListener is set by startCheck and mLatestVersion by the background
 * step, and both are read later by the UI code and the button handlers. Per-key counters in the
 * default SharedPreferences throttle each dialog, and at most one dialog is shown per check.
 */
package ap.appdevlo.mirror.ca.autoupdate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import ap.appdevlo.mirror.ca.util.ToolBox;

import java.util.Timer;
import java.util.TimerTask;

public class Checker {
	private static final String TAG 				= "VersionChecker";
	private static final String BASE_URL 			= "https://www.updates.example/";
	private static final String PROTOCOL_VERSION	= "3";
	
	private AutoUpdateListener 	mListener 			= null;
	/**
	 * Parsed from the file's first field; it is part of the upgrade counter key, so each new
	 * version starts its own count.
	 */
	private int 				mLatestVersion 		= 0;
	private String 				promoPackage;
	
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//	startCheck	
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void startCheck(final Activity activity, AutoUpdateListener pListener) {
		// Stored before scheduling so the UI-thread code and button handlers that run later see
		// this listener.
		mListener = pListener;
		// Delay check...
		final Timer timer = new Timer();
		// Runs once after 3000 ms on the timer's own thread, which keeps the download in
		// startCheckInThread off the UI thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The single task is the timer's last, so its thread ends.
				timer.cancel();
				startCheckInThread(activity);
			}
		}, 3000);
	}

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//	startCheckInThread	
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean startCheckInThread(final Activity activity) {
		// Every path returns false, so results show only as dialogs and listener calls; a failure
		// to read the version or the own package info posts nothing to the UI thread.
		try {
			final PackageInfo		info			= activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// Every "com." is dropped and the other dots become underscores: "com.sample.notes"
			// requests BASE_URL + "sample_notes.3".
			String					url				= BASE_URL + activity.getPackageName().replace("com.", "").replace(".", "_") + "." + PROTOCOL_VERSION;
			Log.v(TAG, "Reading data from " + url);
			final String			rawFileData		= ToolBox.getStringContent(url);
			// The first line's pipe-separated fields are [0] version code, [1] package to open,
			// [2] "!" for an important upgrade, [3] title and [4] text.
			final String			updateFileContents=rawFileData.split("\n")[0];
			Log.v(TAG, "Data from server = " + updateFileContents);
			
			try {
				mLatestVersion						= Integer.valueOf(updateFileContents.split("\\|")[0]);
				Log.v(TAG, "Latest version = " + mLatestVersion);
				Log.v(TAG, "Current version = " + info.versionCode);
				
				activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Any exception below, such as a line with too few fields, a "#" line
							// with no value, or a promo interval of 0, stops all remaining lines.
							try {
								// An upgrade is offered only when the server version is strictly
								// greater than the installed versionCode.
								if (mLatestVersion > info.versionCode) {
									// There's an upgrade available!
									if (suggestNewVersion(activity, updateFileContents.split("\\|")[3], updateFileContents.split("\\|")[4],
																    updateFileContents.split("\\|")[1], updateFileContents.split("\\|")[2].equals("!"))) {
										// Upgrade suggestion supercedes promo suggestion...
										Log.v(TAG, "exiting...");
										// If suggestNewVersion throttled the dialog it returned
										// false, so the promo lines below are still considered.
										return;
									}
								}
								
								Log.v(TAG, "rawFileData.rowCount=" + rawFileData.split("\n").length);
								// Lines after the first are blank, "//" comments, "#name=value"
								// attributes or promos, and the text is split again on every pass.
								for (int i = 1; i < rawFileData.split("\n").length; i ++) {
									String promo = rawFileData.split("\n")[i];
									Log.v(TAG, "promo = " + promo);
									
									if (!promo.equals("") && !promo.startsWith("//")) {
										if (promo.startsWith("#")) {
											if (mListener != null) {
												// "#theme=dark" yields name "theme" and value
												// "dark"; with a second "=", only the text between
												// the two becomes the value.
												String		attributeKeyAndValue	= promo.substring(1);
												String		attributeName			= attributeKeyAndValue.split("=")[0];
												String		attributeValue			= attributeKeyAndValue.split("=")[1];
												
												mListener.OnAttributeSet(attributeName, attributeValue);
											}
										}
										else {
											// Promo fields are [0] package, [1] interval, [2]
											// flag, [3] to [5] yes, no and never labels, [6] title
											// and [7] text. Installed apps are skipped. A flag
											// starting with "!" hides the Never button, and
											// exactly "!!" also overrides an earlier Never.
											if (!applicationExists(activity, promo.split("\\|")[0])) {
												if (suggestPromo(activity, promo.split("\\|")[6], promo.split("\\|")[7],
																			promo.split("\\|")[3], promo.split("\\|")[4], promo.split("\\|")[5], // Titles of buttons 
																			promo.split("\\|")[0], Integer.valueOf(promo.split("\\|")[1]),
																	promo.split("\\|")[2].charAt(0) != '!', promo.split("\\|")[2].equals("!!"))) {
													return;
												}
											}
										}
									}
								}
							} 
							catch (Exception e) {
								// Missing entries? Fail silently...
								return;
							}
						}
					});
			}
			catch (Exception ex) {
				return false;
			}
		} 
		catch (PackageManager.NameNotFoundException ne) {
			return false;
		}
		return false;
	}

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//	applicationExists
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean applicationExists(Context pContext, String packageName) {
		try {
			// getApplicationInfo throws NameNotFoundException when the package is not installed.
			pContext.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//	suggestNewVersion	
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@SuppressLint("ResourceType") private boolean suggestNewVersion(final Activity activity, 
																	 String title,
																	 String text,
																	 final String packageName,
																	 boolean important) {
		SharedPreferences			pref	= PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor 	editor 	= pref.edit();
		editor.putInt("counter_" + mLatestVersion, pref.getInt("counter_" + mLatestVersion, 0) + 1);
		
		editor.commit();
		Log.v(TAG, "counter = " + pref.getInt("counter_" + mLatestVersion, 0));
		Log.v(TAG, "important = " + important);
		// The counter was already bumped and committed, so an unimportant upgrade shows on calls
		// 1, 6, 11 and so on: 1 % 5 == 1 shows, while 2 to 5 return false.
		if (!important && (pref.getInt("counter_" + mLatestVersion, 0) % 5 != 1 )) {
			return false;
		}
		Log.v(TAG, "Suggesting upgrade (package=" + packageName + "...");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		// The dialog cannot be dismissed without pressing one of its buttons.
		builder.setCancelable(false);
		
		builder.setMessage(text.replace("^", "\n")).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor	editor	= pref.edit();
					editor.putInt("clickedSuggestUpgrade_" + mLatestVersion, 1);
					editor.commit();
					if (mListener != null) {
						mListener.OnDialogClick(AutoUpdateListener.DialogButton.YES);
					}
					// Opens the store page of the package named in the file.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				}
		    }).setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						mListener.OnDialogClick(AutoUpdateListener.DialogButton.NO);
					}
				}
		    });
		builder.create().show();
		return true;
	}

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
//	suggestPromo	
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@SuppressLint("ResourceType") private boolean suggestPromo	(final Activity activity, 
																 String pTitle,
																 String pText,
																 String pYesButton,
																 String pNoButton,
																 String pNeverButton,
																 final String pPackageName,
																 int pIntervals,
														 final boolean pAllowNever,
														       final boolean pOverrideNever) {
		SharedPreferences			pref	= PreferenceManager.getDefaultSharedPreferences(activity);
		Log.v(TAG, "counter_" + pPackageName + " = " + pref.getInt("counter_" + pPackageName, 0));
		Log.v(TAG, "intervals = " + pIntervals);
		Log.v(TAG, "allowNever = " + pAllowNever);
		Log.v(TAG, "overrideNever = " + pOverrideNever);
		// The decision uses the count before this call, and the promo shows only when that count
		// is a positive multiple of pIntervals. With 3, counts 0, 1 and 2 skip, then 3 and 6 show;
		// with 1, every call after the first shows.
		boolean						skip	= pref.getInt("counter_" + pPackageName, 0) % pIntervals != 0 || (pref.getInt("counter_" + pPackageName, 0) == 0);
		SharedPreferences.Editor 	editor 	= pref.edit();
		// The counter advances even on skipped calls, so the interval counts checks rather than
		// shown dialogs.
		editor.putInt("counter_" + pPackageName, pref.getInt("counter_" + pPackageName, 0) + 1);
		
		editor.commit();

		if (skip == true) {
			return false;
		}
		
		// -1 is stored by the Never button and blocks this promo unless the flag is "!!". A
		// blocked promo returns false, so the caller tries the next line.
		if (pOverrideNever || (pref.getInt("clickedSuggestPromo_" + pPackageName, 0) != -1)) {
			Log.v(TAG, "Suggesting promo (package=" + pPackageName + "...");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(pTitle);
			builder.setCancelable(false);

			// Text starting with "http" is loaded as a web page instead of a message.
			if (pText.startsWith("http")) {
				WebView		webView		= new WebView(activity);
				webView.loadUrl(pText);
				builder.setView(webView);
			}
			else {
				builder.setMessage(pText.replace("^", "\n"));
			}
			
			// Empty labels from the file fall back to the platform's yes and no strings.
			builder.setPositiveButton(pYesButton.equals("") ? activity.getResources().getString(android.R.string.yes) : pYesButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor	editor	= pref.edit();
						editor.putInt("clickedSuggestPromo_" + pPackageName, 1);
						editor.commit();
						if (mListener != null) {
							mListener.OnDialogClick(AutoUpdateListener.DialogButton.YES);
						}
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pPackageName)));
					}
			    }).setNeutralButton(pNoButton.equals("") ? activity.getResources().getString(android.R.string.no) : pNoButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.OnDialogClick(AutoUpdateListener.DialogButton.NO);
						}
					}
			    });
			if (pAllowNever) {
				promoPackage = pPackageName;
				builder.setNegativeButton(pNeverButton.equals("") ? "Never" : pNeverButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor	editor	= pref.edit();
							// Stores the -1 checked above, which suppresses this promo on later
							// checks.
							editor.putInt("clickedSuggestPromo_" + pPackageName, -1);
							editor.commit();
							if (mListener != null) {
								mListener.OnDialogClick(AutoUpdateListener.DialogButton.NEVER);
							}
						}
				    });
			}
			builder.create().show();
			return true;
		}
		
		return false;
	}
}
