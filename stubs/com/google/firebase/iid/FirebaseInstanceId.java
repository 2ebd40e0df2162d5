// Stands in for FirebaseInstanceId: no server hands out a token, so a random id is made on first
// use and kept in the app's SharedPreferences for the rest of the install.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.ralmetix.App;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Works on the calling thread; Firebase completes this task later, after its servers reply.
     */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return new Task<>(true, new InstanceIdResult(token));
    }
}
