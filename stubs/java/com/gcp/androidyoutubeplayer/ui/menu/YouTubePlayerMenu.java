/* Stand-in for the android-youtube-player library's YouTubePlayerMenu (type only). */
package com.gcp.androidyoutubeplayer.ui.menu;

import android.view.MenuItem;
import android.view.View;

public interface YouTubePlayerMenu {

    void show(View anchorView);

    void dismiss();

    YouTubePlayerMenu addItem(MenuItem menuItem);

    YouTubePlayerMenu removeItem(MenuItem menuItem);

    YouTubePlayerMenu removeItem(int itemIndex);
}
