/* Stand-in for the android-youtube-player library's PlayerUiController (type only). */
package com.gcp.androidyoutubeplayer.ui;

public interface PlayerUiController {

    PlayerUiController showUi(Boolean show);
}
