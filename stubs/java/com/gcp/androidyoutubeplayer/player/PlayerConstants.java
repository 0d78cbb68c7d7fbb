/* Stand-in for the android-youtube-player library's PlayerConstants (types only). */
package com.gcp.androidyoutubeplayer.player;

public class PlayerConstants {

    public enum PlayerError {
        /**
         * The library defines more errors and states than UNKNOWN.
         */
        UNKNOWN
    }

    public enum PlayerState {
        UNKNOWN
    }
}
