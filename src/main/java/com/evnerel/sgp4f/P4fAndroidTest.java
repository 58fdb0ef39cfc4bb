/*
 * Registers itself with the helper's shared observable in setup, then logs each notification it
 * receives.
 */
package com.evnerel.sgp4f;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class P4fAndroidTest implements Observer {
	public P4fAndroidTest() {
	}

	public void setup() {
		Log.d("p4fAndroidHelper", "Setting up");
		P4fAndroidHelper.GetObservableObject().addObserver(this);
	}

	public void update(Observable obj, Object arg) {
		// The cast assumes the helper sent the argument; string notifications leave observableInt
		// at 0, so they log 0.
		P4fObservableInfo info = (P4fObservableInfo)arg;
		Log.d("p4fAndroidHelper", "got notified: " + info.observableName + ": " + info.observableInt);
	}
}
