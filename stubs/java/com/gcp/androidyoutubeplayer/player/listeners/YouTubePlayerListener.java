/* Stand-in for the android-youtube-player library's YouTubePlayerListener (callbacks only). */
package com.gcp.androidyoutubeplayer.player.listeners;

import com.gcp.androidyoutubeplayer.player.PlayerConstants;
import com.gcp.androidyoutubeplayer.player.YouTubePlayer;

public interface YouTubePlayerListener {

    void onReady(YouTubePlayer youTubePlayer);

    void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state);

    void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error);

    void onCurrentSecond(YouTubePlayer youTubePlayer, Float second);

    void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction);

    void onVideoId(YouTubePlayer youTubePlayer, String videoId);
}
