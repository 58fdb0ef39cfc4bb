package com.evnerel.sgp4f;

import android.content.Intent;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.SplashScreenActivity;

public class ReturnToNativeHandler{

	public static void returnToNative() {
		Log.i("TAG", "CALLED returnToNative()");
		Intent intent = new Intent(App.getAppContext(), SplashScreenActivity.class); // And we will be redirected back to the Splash Screen Activity
		// Starting an activity from the application context, not an Activity, requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The splash screen reads this flag to tell a return apart from a cold start.
		intent.putExtra(SplashScreenActivity.IS_RETURNING_FROM_P4F, true); // notifies the Splash Screen that we're coming from P4F
		App.getAppContext().startActivity(intent);
	}
}
