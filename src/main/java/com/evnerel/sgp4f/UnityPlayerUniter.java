/*
 * Unity activity that, on creation, reads two preference stores and applies fullscreen settings.
 * It then sends a startup JSON message to the Unity scene and creates the logging library context
 * with every log level enabled.
 */
package com.evnerel.sgp4f;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.appboy.unity.AppboyUnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.logger.PeltabexLogger;

import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONObject;

public class UnityPlayerUniter extends AppboyUnityPlayerNativeActivity {

	public static final String PREFERENCES_NAME = "macroview";
	private static String TOKEN = "mctoken";
	private static String TOKEN2 = "mc_token";
	private static String LOYALTY_TOKEN = "PlayerPortalToken";
	private static PeltabexContext mPeltabex;
	private SharedPreferences prefs;
	private SharedPreferences mcPrefs;
	String package_name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		package_name = getApplicationContext().getPackageName();
		// The file named after the package holds one token, and the "macroview" file holds the
		// loyalty token.
		mcPrefs = getSharedPreferences(package_name, MODE_PRIVATE);
		prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		// A missing hide_status_bar setting counts as true, so the window goes fullscreen unless
		// Unity sets it to false.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}


		//talk to p4f
		java.util.Map p4fStartupData = new HashMap<String, Object>();
		p4fStartupData.put("app_id", package_name);

		// Both tokens go under the same "mctoken" key. When both are non-empty, the loyalty token,
		// checked second, replaces the first.
		if (!mcPrefs.getString(TOKEN2, "").equals("")) {
			p4fStartupData.put(TOKEN, mcPrefs.getString(TOKEN2, ""));
		}
		if (!prefs.getString(LOYALTY_TOKEN, "").equals("")) {
			p4fStartupData.put(TOKEN, prefs.getString(LOYALTY_TOKEN, ""));
		}
        p4fStartupData.put("start_type", 1);
        // Delivered as JSON text to the p4fStartup method of the Unity object named StartupObject.
        UnityPlayer.UnitySendMessage("StartupObject", "p4fStartup" , new JSONObject(p4fStartupData).toString());

		// The field is static, so each new activity replaces the context created by an earlier
		// one.
		mPeltabex = Peltabex.createContext(this);
		mPeltabex.getLogger().setLogLevel("Peltabex", EnumSet.allOf(PeltabexLogger.Level.class));
	}
}
