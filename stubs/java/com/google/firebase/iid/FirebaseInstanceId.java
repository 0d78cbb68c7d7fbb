/*
 * Stand-in for Firebase's FirebaseInstanceId: no network; a token is made from the sender id and
 * the app's package, so it stays the same for the same sender.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;

public class FirebaseInstanceId {

    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        // A new object on each call; Firebase keeps one per app.
        return new FirebaseInstanceId(app);
    }

    /** Returns "stubfcm:<package>:<senderId>". */
    public String getToken(String senderId, String scope) throws IOException {
        return "stubfcm:" + app.getApplicationContext().getPackageName() + ":" + senderId;
    }
}
