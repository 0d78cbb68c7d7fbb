/*
 * Stand-in for the Facebook SDK's CallbackManager: the activity results of the Facebook screens
 * (login, game requests) are handed to it, and it answers the callback registered for the
 * result's request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Request codes of the Facebook screens, as the SDK numbers them from 0xface. */
    enum RequestCodeOffset {
        Login(0),
        /**
         * The SDK gives GameRequest and Share other offsets than these.
         */
        GameRequest(1),
        Share(2);

        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return 0xface + offset;
        }
    }

    /** What a Facebook screen does with its activity result. */
    interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        final Map<Integer, Callback> callbacks = new HashMap<>();

        public void registerCallback(int requestCode, Callback callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback callback = callbacks.get(requestCode);
            return callback != null && callback.onActivityResult(resultCode, data);
        }
    }
}
