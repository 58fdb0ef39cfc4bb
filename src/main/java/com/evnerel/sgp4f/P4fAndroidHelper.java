/*
 * Lazily creates one shared observable and broadcasts name/value notifications through it.
 * GetObservableObject hands it out so observers can register. Each sendAndroidObservable overload
 * wraps its pair in a P4fObservableInfo, marks the object changed, notifies the registered
 * observers synchronously, then logs the send.
 */
package com.evnerel.sgp4f;

import android.util.Log;

import java.util.Observable;

public class P4fAndroidHelper {
	/**
	 * Stays null until the first call to either public method creates it.
	 */
	static private P4fObservable p4fObservableObject;

	static private void InitObservableObject() {
		if (p4fObservableObject == null) {
			p4fObservableObject = new P4fObservable(); 
		}
	}

	static public Observable GetObservableObject() {
		InitObservableObject();
		return p4fObservableObject;
	}

	static public void sendAndroidObservable(String ObservableName, int ObservableValue) {
		InitObservableObject();
		// java.util.Observable skips notifyObservers unless the changed flag is set, and it clears
		// the flag afterwards, so every send must set it again.
		p4fObservableObject.setChanged();
		p4fObservableObject.notifyObservers(new P4fObservableInfo(ObservableName, ObservableValue));
		Log.d("sgp4f","Sending Native Notification - Name: " + ObservableName + " response: " + ObservableValue);
	}

	static public void sendAndroidObservable(String ObservableName, String ObservableValue) {
		InitObservableObject();
		p4fObservableObject.setChanged();
		p4fObservableObject.notifyObservers(new P4fObservableInfo(ObservableName, ObservableValue));
		Log.d("sgp4f","Sending Native Notification - Name: " + ObservableName + " response: " + ObservableValue);
	}
}
