// Stands in for FirebaseApp: the default app always exists, as the start-up provider of a real app
// creates it before any code runs.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {

    private static final FirebaseApp DEFAULT_APP = new FirebaseApp();

    private FirebaseApp() {
    }

    public static List<FirebaseApp> getApps(Context context) {
        return Collections.singletonList(DEFAULT_APP);
    }
}
