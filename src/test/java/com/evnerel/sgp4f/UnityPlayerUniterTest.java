/*
 * Sets up UnityPlayerUniter under Robolectric and checks the single startup message it sends
 * through UnityPlayer: object "StartupObject", method "p4fStartup", and a JSON body. That body
 * carries the package name as app_id, start_type 1, and mctoken only when a token is stored.
 */
package com.evnerel.sgp4f;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerUniterTest {
	private JSONObject start() throws Exception {
		// sentMessages is static and keeps growing across setups, so it is cleared first; the size
		// check then counts only this start.
		UnityPlayer.sentMessages.clear();
		Robolectric.buildActivity(UnityPlayerUniter.class).setup();
		assertEquals(1, UnityPlayer.sentMessages.size());
		String[] message = UnityPlayer.sentMessages.get(0);
		assertArrayEquals(new String[]{"StartupObject", "p4fStartup"}, new String[]{message[0], message[1]});
		return new JSONObject(message[2]);
	}

	@Test
	public void sendsTheStartupJsonWithTheStoredToken() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JSONObject startup = start();
		assertEquals(context.getPackageName(), startup.getString("app_id"));
		assertEquals(1, startup.getInt("start_type"));
		assertFalse(startup.has("mctoken"));

		context.getSharedPreferences(context.getPackageName(), 0).edit().putString("mc_token", "mc-1").commit();
		assertEquals("mc-1", start().getString("mctoken"));

		// With tokens in both preference files, "PlayerPortalToken" in PREFERENCES_NAME wins over
		// "mc_token" in the package-named file.
		context.getSharedPreferences(UnityPlayerUniter.PREFERENCES_NAME, 0).edit().putString("PlayerPortalToken", "loyal-2").commit();
		assertEquals("loyal-2", start().getString("mctoken"));
	}
}
