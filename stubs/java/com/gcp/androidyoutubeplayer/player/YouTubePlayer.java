/* Stand-in for the android-youtube-player library's YouTubePlayer (type only; nothing plays). */
package com.gcp.androidyoutubeplayer.player;

public interface YouTubePlayer {
}
