// Stand-in for Firebase's FirebaseMessaging: Google's servers are not here, so subscribing to a
// topic only logs it and completes a real Task.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<Void> subscribeToTopic(String topic) {
		Log.i("FirebaseMessaging", "subscribed to topic " + topic);
		return Tasks.forResult(null);
	}
}
