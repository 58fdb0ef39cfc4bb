// Stand-in for Firebase's FirebaseApp (no Firebase project or server here): the default app, made
// once however often it is initialized.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp sDefault;

	private FirebaseApp() {
	}

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (sDefault == null) {
			sDefault = new FirebaseApp();
		}
		return sDefault;
	}
}
