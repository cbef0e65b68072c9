// Stand-in for Firebase's FirebaseApp: Firebase needs Google Play services and Google's servers,
// neither of which is here. Only the member the screen calls.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	public static FirebaseApp initializeApp(Context context) {
		return new FirebaseApp();
	}
}
