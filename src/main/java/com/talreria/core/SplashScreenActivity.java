/*
 * Decides at launch where the app goes and prepares local data before going there. onCreate first
 * sends play-for-fun-only or sandbox builds elsewhere. Otherwise a background thread unpacks the
 * bundled raw zip into the files directory on first run or after a version change, registers the
 * bundled media and passkeys, creates the resource managers, and then requests the application
 * configuration. The configuration callback stores it in appConfiguration and, on Android 6.0 and
 * later, starts the location permission flow. Its dialogs, permission result and onResume after a
 * settings visit can all call initUI, which the init flag lets start the next screen only once.
 */
package com.talreria.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Passkey;
import com.talreria.core.resources.BookmarkManager;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.NotesManager;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.resources.XmlDataLoader;
import com.talreria.core.tools.AdjustService;
import com.talreria.core.tools.PermissionManager;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SplashScreenActivity extends MVLBaseAppActivity {
	private static final String TAG = "SplashScreenActivity";
	/**
	 * Set to true by initUI when it launches the next activity, so any later initUI call does
	 * nothing.
	 */
	private boolean init = false;
	/**
	 * Reference to this activity, handed to the permission manager.
	 */
	private Activity activity = this;
	private ProgressBar progressBar;

	PermissionManager permissionManager;
	/**
	 * Set when the user chooses to open app settings from the denied-permission dialog; onResume
	 * reads it to continue startup once the user comes back.
	 */
	private boolean settingsCalledFlag;
	ApplicationConfiguration appConfiguration;
	/**
	 * Intent extra key; when true, both the play-for-fun redirect and zip extraction are skipped.
	 */
	public static String IS_RETURNING_FROM_P4F = "p4fReturn";
	private boolean isReturningFromP4F = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	//check partner's playForFunOnly status then launch the p4f activity
    	//if app is P4F then don't extract bundle
        super.onCreate(savedInstanceState);

		setContentView(R.layout.splash_screen);
		progressBar = findViewById(R.id.progress);

		// Extras are null when the launching intent carries none, so isReturningFromP4F then stays
		// false.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			isReturningFromP4F = b.getBoolean(IS_RETURNING_FROM_P4F, false);
		}

		// getIdentifier returns 0 when the partner string resource does not exist, leaving
		// playForFunOnly at "false".
		int id = getResources().getIdentifier("partner_playForFunOnly", "string", getPackageName());
		String playForFunOnly = "false";
		if (id != 0) {
			playForFunOnly = this.getResources().getString(id);
		}

		// parseBoolean is true only for "true", ignoring case, so any other value such as "yes"
		// keeps normal startup.
		final boolean playForFunOnlyBool = Boolean.parseBoolean(playForFunOnly);
		if (playForFunOnlyBool && !isReturningFromP4F) {
			//open play4fun after a short delay and close splash
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					openPlay4Fun();
					finish();
				}
			}, 1000L);
			return;
		}

		//if sandbox load sandbox page and kill self
		if (App.isSandboxApp && !App.isSandboxLoaded) {
			Log.wtf("SPLASH SCREEN", "APP IS SANDBOX!!! WHY?");
			Intent intent = new Intent(this, SandboxActivity.class);
			// Marked as loaded before the sandbox screen starts, so a later splash launch does not
			// redirect again.
			App.isSandboxLoaded = true;
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return;
		}

		//clear cookies left over from previous web sessions
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().removeAllCookie();

		// Cleared here so onResume only continues startup after the settings path has set it.
		settingsCalledFlag = false;

		// Requests fine location only; the overrides handle the two denial cases, while a grant is
		// handled in onRequestPermissionsResult.
		permissionManager = new PermissionManager() {

			@Override
			public String[] getRequiredPermissions() {
				return new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION
				};
			}

			@Override
			public void ifCancelledAndCanRequest(final Activity activity) {
				// Shown after a denial when the permission can still be requested; the single
				// button continues startup without location using the configuration stored by the
				// configuration callback.
				new AlertDialog.Builder(activity)
						.setMessage("This app uses location services to deliver relevant promotions from our casino marketing team that you might find most valuable to maximize your experience.")
						.setPositiveButton("I Understand", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(activity, "Location Based Promos Disabled.", Toast.LENGTH_SHORT).show();
								//location-based promos disabled message
								initUI(appConfiguration);
							}
						}).create().show();
			}

			// Called when the permission was denied and cannot be requested again;
			// offers to open the app settings or to continue without location
			@Override
			public void ifCancelledAndCannotRequest(final Activity activity, boolean userPressedDeny) {
				final String message = activity.getString(R.string.permission_denied_never_ask_again_dialog_message);
				DialogInterface.OnClickListener enableListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// go to settings
						startAppSettingsConfigActivity(activity);
						// Startup is not continued here; onResume sees the flag after the user
						// returns from settings and calls initUI.
						settingsCalledFlag = true;
					}
				};
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//Location Permission Denied Message
						Toast.makeText(activity, "Location Based Promos Disabled.", Toast.LENGTH_SHORT).show();
						initUI(appConfiguration);
					}
				};

				new AlertDialog.Builder(activity)
						.setMessage(message)
						.setPositiveButton("Enable Location", enableListener)
						.setNegativeButton("Cancel", cancelListener)
						.create()
						.show();
			}

		};

		// Runs before the background thread below, which calls other Utils helpers.
		Utils.init(this);

		// keep the screen on while loading
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// A new instance starts with init false, so this loading branch is the one normally taken.
		if (!init) {
			Thread splashThread = new Thread() {
				public void run() {

					//Check for first run of App - determine if data extraction needed else continue as normal
					boolean firstRun = Utils.isFirstRun(SplashScreenActivity.this);
					int lastVersion = Utils.getLastVersion(SplashScreenActivity.this);
					int currentVersion = Utils.getCurrentVersion(SplashScreenActivity.this);
					boolean extractData = false;
					Log.wtf(TAG, "First Run Set To " + firstRun + ". Current: Ver. " + currentVersion + " , Previous Ver. " + lastVersion);

					// Any version change forces extraction; with equal versions only the first run
					// does. Example: last 12, current 13 extracts; 13 and 13 on a later run skips.
					if (currentVersion != lastVersion) {
						extractData = true;
					} else {
						extractData = firstRun;
					}

					// Returning from play-for-fun skips unzipping even when due. Afterwards the
					// variable means "ready to continue": extractData() returns true when it
					// completes, and the skip path sets true directly.
					if (extractData && !isReturningFromP4F) {
						Log.wtf("Init Info ", "Extracting Prebundle To Device");
						extractData = extractData();
					} else {
						Log.wtf("Init Info ", "Prebundle Already On Device.");
						extractData = true;
					}

					if (extractData) {
						// These getInstance calls create the singletons on this background thread,
						// before the configuration request.
						BookmarkManager.getInstance();
						DownloadManager.getInstance(SplashScreenActivity.this);
						NotesManager.getInstance();
						PasskeysManager.getInstance();
						NotificationManager.getInstance();
						Log.wtf("STAGE", "DOWNLOADING FILES FROM ONLINE SERVER");
						Log.wtf("Init Info", "App Download Start Timestamp: " + String.valueOf((Calendar.getInstance()).getTimeInMillis()));
						// The progress bar is a view, so it is changed through runOnUiThread from
						// this background thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.VISIBLE);
								progressBar.animate().alpha(1);
							}
						});
						//Need to get the connection details before launching the next activity
						getBaseAppActivityHelper().getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
							@Override
							public void onResult(final ApplicationConfiguration a) {

								// Hiding the bar is posted to the UI thread like every other view
								// change in this class.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressBar.setVisibility(View.GONE);
									}
								});
								Log.wtf("Init Info", "App Finish Load Time: " + String.valueOf((Calendar.getInstance()).getTimeInMillis()));
								// Kept in a field because the permission dialogs,
								// onRequestPermissionsResult and onResume later pass it to initUI.
								appConfiguration = a;
								// a venue whose configuration names an Adjust app token starts the SDK
								AdjustService.init(getApplicationContext(), a);

								// Runtime permissions only exist from Android 6.0 (M); earlier
								// versions grant them at install, so startup goes straight on.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									checkForPermissions();
								} else {
									Log.wtf("Init Info", "App Permission Check Skipped");
									initUI(appConfiguration);
								}
							}
						}, new BaseAppHelper.ApplicationConfigurationErrorHandler() {
							@Override
							public void onError(final Exception e) {

								// On a configuration error initUI is not called; the OK button has
								// no listener and only dismisses the dialog, leaving the splash
								// screen shown.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressBar.setVisibility(View.GONE);
										AlertDialog.Builder adb = new AlertDialog.Builder(SplashScreenActivity.this);
										adb.setTitle("Message");
										adb.setMessage("Unable to connect with server." + e.getMessage());
										adb.setNeutralButton("OK", null);
										adb.create().show();
									}
								});

							}
						}, true);
					}
				}
			};
			splashThread.start();
		} else {
			// Reached only when init is already true at onCreate; picks the same destination as
			// initUI but forwards neither the push extras nor the push flag.
			Log.wtf("NOT INIT", "PROCEEDING TO NEXT ACTIVITY");
			Intent mainIntent;
			// FROM_PUSH marks a launch from a notification.
			boolean pushing = getIntent().getBooleanExtra(GCMIntentService.FROM_PUSH, false);
			try {
				if (App.getDeviceFeatures().isTablet()) {
					//tablets open the entry for a push, otherwise the tablet pager
					if (pushing) {
						mainIntent = new Intent(SplashScreenActivity.this,
								EntryViewFragmentActivity.class);
					} else {
						mainIntent = new Intent(SplashScreenActivity.this,
								TabletFragmentTabsPager.class);
					}
				} else {
					//phones are diff, direct to navigate or go to list view based on notif
					if (pushing) {
						// isContent defaults to true, so a push without it opens the entry view.
						boolean isContent = getIntent().getBooleanExtra("isContent", true);
						Log.i(TAG, "isContent = " + isContent);
						if (isContent) {
							mainIntent = new Intent(SplashScreenActivity.this,
									EntryViewFragmentActivity.class);
						} else {
							mainIntent = new Intent(SplashScreenActivity.this,
									FragmentTabsPager.class);
						}
					} else {
						mainIntent = new Intent(SplashScreenActivity.this,
								FragmentTabsPager.class);
					}

				}
			} catch (Exception e) {
				// Any exception while reading device features falls back to the list view.
				mainIntent = new Intent(SplashScreenActivity.this, ListViewActivity.class);
			}
			String entryId = getIntent().getStringExtra("entryId");
			if (entryId != null) {
				mainIntent.putExtra("entryId", entryId);
			}
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			mainIntent.putExtra("start", Boolean.TRUE);
			startActivity(mainIntent);
			finish();
		}
    }

	private void checkForPermissions() {
		// Results come back through onRequestPermissionsResult or the permission manager's dialog
		// callbacks defined in onCreate.
		permissionManager.checkAndRequestPermissions(activity);
	}

    @Override
    public void initUI(ApplicationConfiguration config) {
		// Launch the next activity only once
        if (!init) {
			// Skips launching from a splash that is already finishing. init is set before
			// startActivity, so when a dialog and onResume both call in, only the first launches.
			if (!isFinishing()) {
				init = true;
				Intent mainIntent;
				boolean pushing = getIntent().getBooleanExtra(
						GCMIntentService.FROM_PUSH, false);
				try {
					if (App.getDeviceFeatures().isTablet()) {
						//tablets open the entry for a push, otherwise the tablet pager
						if (pushing) {
							mainIntent = new Intent(SplashScreenActivity.this,
									EntryViewFragmentActivity.class);
						} else {
							mainIntent = new Intent(SplashScreenActivity.this,
									TabletFragmentTabsPager.class);
						}
					} else {
						//phones are diff, direct to navigate or go to list view based on notif
						if (pushing) {
							boolean isContent = getIntent().getBooleanExtra("isContent", true);
							if (isContent){
								mainIntent = new Intent(SplashScreenActivity.this,
										EntryViewFragmentActivity.class);
							} else {
								mainIntent = new Intent(SplashScreenActivity.this,
										FragmentTabsPager.class);
							}
						} else {
							mainIntent = new Intent(SplashScreenActivity.this,
									FragmentTabsPager.class);
						}

					}
				} catch (Exception e) {
					mainIntent = new Intent(SplashScreenActivity.this, ListViewActivity.class);
				}
				String entryId = getIntent().getStringExtra("entryId");
				if (entryId != null) {
					mainIntent.putExtra("entryId", entryId);
				}
				// Forward the push flag, and a push's extras, so the next screen knows how it was opened.
				mainIntent.putExtra(GCMIntentService.FROM_PUSH, pushing);
				// putExtras copies every extra of the incoming intent, including entryId, so the
				// next screen receives the notification's data.
				if (pushing) mainIntent.putExtras(getIntent());
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mainIntent.putExtra("start", Boolean.TRUE);
				// The fade transition is applied only when App.enableAnimations is set.
				if (App.enableAnimations) {
					overridePendingTransition(R.anim.fade_inn, R.anim.fade_out);
				}
				Log.wtf("STAGE", "LOADING NEXT ACTIVITY: " + (mainIntent.getComponent().getClassName()));
				Log.wtf( "Alex Sample","Aug/ 2017 - 2019");
				startActivity(mainIntent);
				finish();
			}
		}
    }

	/**
	 * Reads the raw resource as a zip through a 10 KB buffer and writes each entry under
	 * getFilesDir using the entry name as a relative path. Directories are created, files
	 * overwritten and given the entry's modification time. On I/O or null errors it logs and shows
	 * a dialog, then still runs handleMedia and handlePasskeys and returns true.
	 */
	private boolean extractData() {
		InputStream is = getResources().openRawResource(R.raw.data);
		BufferedInputStream bis = new BufferedInputStream(is, 1024 * 10);
		ZipInputStream zis = new ZipInputStream(bis);
		try {
			Log.wtf("STAGE", "UNZIPPING PREBUNDLE");
			Log.wtf("Init Info", "Unzip of Prebundle Start Timestamp: " + String.valueOf((Calendar.getInstance()).getTimeInMillis()));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.animate().alpha(1);
				}
			});

			ZipEntry ze;
			// getNextEntry returns null after the last entry, ending the loop.
			while ((ze = zis.getNextEntry()) != null) {
				File archiveFile = new File(getFilesDir(), ze.getName());
				ze.getName();
				if (ze.isDirectory()) {
					if(!archiveFile.exists() && !archiveFile.mkdirs()){
						Log.i("Directory Created:", archiveFile.getAbsolutePath());
					}
				} else {
					Log.i("Storing File: ", ze.getName());
					// File entries can arrive without a preceding directory entry, so each file's
					// parent directories are created as needed.
					if (!archiveFile.getParentFile().exists() && !archiveFile.getParentFile().mkdirs()) {
						Log.i(TAG, "Parent file not created: " + archiveFile.getName());
					}
					FileOutputStream fout = new FileOutputStream(archiveFile);
					try {
						// ZipInputStream reports end of data at the end of the current entry, so
						// the copy writes only this entry's bytes.
						Utils.copy(zis, fout);
					} finally {
						Utils.safeClose(fout);
					}

					// set modified time
					if (!archiveFile.setLastModified(ze.getTime())) {
						Log.d(TAG, "Cannot set modified time: " + ze.getName());
					}
				}
				ze.getName();
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
				}
			});
			zis.close();
			Log.wtf("Init Info", "Unzip of Prebundle Complete Timestamp: " + String.valueOf((Calendar.getInstance()).getTimeInMillis()));
		} catch (EOFException e) {
			e.printStackTrace();
		} catch (IOException | NullPointerException ioe) {
			Log.e("ExtractData", "Unzip", ioe);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);
					if (!isFinishing()) {
						AlertDialog.Builder adb = new AlertDialog.Builder(SplashScreenActivity.this);
						adb.setTitle("Message");
						adb.setMessage("Unable to extract data, App will restart.");
						adb.setNeutralButton("OK", null);
						adb.create().show();
					}
				}
			});
		} finally {
			// Closes the stream on the error paths too; on success it was already closed above.
			Utils.safeClose(zis);
		}

		// Runs whether or not unzipping succeeded; each step reads a plist that the archive may
		// have written.
		handleMedia();

		// Handle Passkeys
		handlePasskeys();

		return true;
	}

	/**
	 * Parses index.plist into a map from URL key to a header map. For each key it takes the ETag
	 * and the major part of Content-Type (for example "image/png" becomes "image"), converts the
	 * URL into a local path, caches the file there and registers it with DownloadManager.
	 */
	private void handleMedia() {

		File indexFile = new File(getFilesDir(), "index.plist");
		if(!indexFile.exists()){
			Log.i("Partner Prebundle", "Prebundle is Empty.");
		} else {

			try (InputStream is = new FileInputStream(indexFile)) {
				HashMap<String, HashMap<String, String>> mediaIndex;
				try {
					mediaIndex = new XmlDataLoader().parse(is);
				} catch (Exception e) {
					Log.e(TAG, "xmlDataLoader ERROR", e);
					mediaIndex = null;
				}
				// A parse failure or null result stops registration; try-with-resources still
				// closes the stream.
				if (mediaIndex == null) {
					return;
				}

				DownloadManager downloadManager = DownloadManager.getInstance(getApplicationContext());
				for (Map.Entry<String, HashMap<String, String>> entry : mediaIndex.entrySet()) {
					String key = entry.getKey();
					HashMap<String, String> headers = entry.getValue();
					String ETag = headers.get("ETag");
					String contentType = headers.get("Content-Type");
					if(contentType != null && contentType.contains("/")){
						contentType = contentType.substring(0, contentType.indexOf("/"));
					}

					// Location to store the archived media
					String filePath = Utils.convertUrlToFilePath(key);

					// extract item off archive and save to file system
					File localPath = Utils.cacheFileToLocalStorage(getApplicationContext(), filePath);

					// register the item
					downloadManager.save(key, contentType, ETag, localPath);
				}
			} catch (FileNotFoundException e) {
				Log.i("Handle Media", "Prebundle is Empty. " + e);
			} catch (IOException ioe) {
				Log.d("Handle Media", ioe.getMessage());
			}
		}
	}

	/**
	 * Reads Passkeys.plist as a DOM and saves the text of each non-empty string child of an array
	 * element as a Passkey; it returns at once when the file is absent.
	 */
	private void handlePasskeys() {
		FileInputStream is = null;
		Element pkeys = null;
		File fileKey = new File(getFilesDir(), "Passkeys.plist");
		if(!fileKey.exists()){
			return;
		}
		try {
			is = new FileInputStream(fileKey);
		} catch (FileNotFoundException ex) {
			Log.wtf("handlepasskeys ERROR", TAG + ex.getStackTrace());
		}
		try {
			pkeys = new XmlDataLoader().loadXmlResourceContent(is).getDocumentElement();
		} catch (Exception e) {
			Log.wtf("handlepasskeys ERROR", TAG + e.getStackTrace());
		}
		// Parsing failed or produced no root, so the stream, if it was opened, is closed before
		// returning.
		if (pkeys == null) {
			if (is != null) {
				Utils.safeClose(is);
			}
			return;
		}
		// getElementsByTagName matches array elements at any depth, but only their direct string
		// children are read, so a string inside a dict within an array is skipped.
		NodeList nodelist = pkeys.getElementsByTagName("array");
		PasskeysManager passkeysManager = PasskeysManager.getInstance();
		for (int s = 0; s < nodelist.getLength(); s++) {
			Node arrayNode = nodelist.item(s);
			if ("array".equals(arrayNode.getNodeName())) {
				NodeList arrayChildren = arrayNode.getChildNodes();
				for (int t = 0; t < arrayChildren.getLength(); t++) {
					Node stringNode = arrayChildren.item(t);
					if ("string".equals(stringNode.getNodeName())) {
						// get element
						if (stringNode.getFirstChild() != null) {
							final String data = stringNode.getFirstChild().getNodeValue();
							Passkey pk = new Passkey();
							pk.setKey(data);
							passkeysManager.savePasskey(pk);
						}
					}
				}
			}
		}
		Utils.safeClose(is);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Updates the permission manager's status; the checks below read only the first status
		// entry.
		permissionManager.checkResult(requestCode, permissions, grantResults, false);

		List<PermissionManager.PermissionStatus> permissionStatuses = permissionManager.getStatus();
		ArrayList<String> permissionsAllowed = permissionStatuses.get(0).allowed;
		ArrayList<String> permissionsDenied = permissionStatuses.get(0).denied;

		Log.wtf("Permissions Allowed:", permissionsAllowed.toString());
		Log.wtf("Permissions Denied:", permissionsDenied.toString());

		// Startup continues from here only when fine location is in the allowed list.
		if (permissionsAllowed.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
			//permissions are accepted.
			Log.wtf("Init Info", "App Permission Check Complete");
			initUI(appConfiguration);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (settingsCalledFlag) {
			initUI(appConfiguration);
			settingsCalledFlag = false;
		}
	}
}
