/*
 * Acts as a launch switch: it picks one of two entry screens by the device's new-UI feature flag,
 * starts it and finishes itself.
 */
package com.talreria.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RedirectActivity extends Activity {

	private static final String TAG = RedirectActivity.class.getSimpleName();
	
	public static String ENTRY_VIEW_FRAGMENT_ACTIVITY = "EntryViewFragmentActivity";
	public static String ENTRY_VIEW_ACTIVITY = "EntryViewActivity";
	public static String CLASS_NAME = "class_name";
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);

		//redirect to new ui activity or old ui activity base on Feature
		Intent intent = getIntent();

	    //New UI Enabled?
	    if (App.getDeviceFeatures().isNewUI())
	    	intent.setClass(this, EntryViewFragmentActivity.class);
	    else
	    	intent.setClass(this, EntryViewActivity.class);

		startActivity(intent);
		finish();
	}
}
