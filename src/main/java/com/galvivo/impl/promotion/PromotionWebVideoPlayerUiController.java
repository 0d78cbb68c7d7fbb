/*
 * Drives the overlay for a promotional YouTube player: a touch on the overlay reveals a close
 * button, a countdown hides it again, and an optional countdown reveals it without a touch.
 * Releasing a touch on the close button is passed to the caller's listener. Each countdown reads
 * its delay field only when it is built, so the delay setters must run before showCloseButton or
 * setCloseButtonShowTimer. When a timer finishes, it posts its work to the main looper, where the
 * view changes happen. The menu only records items and never displays anything.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.gcp.androidyoutubeplayer.player.PlayerConstants;
import com.gcp.androidyoutubeplayer.player.YouTubePlayer;
import com.gcp.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.gcp.androidyoutubeplayer.ui.PlayerUiController;
import com.gcp.androidyoutubeplayer.ui.menu.YouTubePlayerMenu;
import com.galvivo.Configuration;
import com.galvivo.base.Resource;

import java.util.ArrayList;

public class PromotionWebVideoPlayerUiController implements
        PlayerUiController,
        YouTubePlayerListener {

    /**
     * Receives the close request when a touch on the close button is released.
     */
    public interface PlayerUiControllerListener {
        void onCloseButton();
    }

    private PromotionWebVideoPlayerMenu youTubePlayerMenu;
    private View rootView;
    private PlayerUiControllerListener playerUiControllerListener;
    private ImageView closeButton;

    /**
     * Built on first use. The hide timer is discarded on each hide, so the next show picks up the
     * current hide delay, while the show timer is kept once built.
     */
    CountDownTimer timerCloseButtonShow = null;
    CountDownTimer timerCloseButtonHide = null;

    /**
     * Delays in milliseconds. With the default of -1, a countdown finishes as soon as it is
     * started.
     */
    private Long delayToShowCloseButton = -1L;
    private Long delayToHideCloseButton = -1L;
    /**
     * When true, touches on the overlay fall through to the views beneath instead of being
     * consumed.
     */
    private Boolean enableUserInteraction = false;

    @Override
    public PlayerUiController showUi(Boolean show) {
        // Acts on the control child found in the constructor, not on the view passed in.
        rootView.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public PromotionWebVideoPlayerUiController(View rootView,
                                               YouTubePlayer youTubePlayer,
                                               PlayerUiControllerListener playerUiControllerListener) {
        this.playerUiControllerListener = playerUiControllerListener;
        Context context = Configuration.getContext();
        this.youTubePlayerMenu = new PromotionWebVideoPlayerMenu(context);

        // Looked up in the view passed in, before the rootView field is narrowed to the control
        // child below.
        this.closeButton = rootView.findViewById(Resource.getViewId(context, "iv_close_button"));
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), Resource.getDrawableId(context, "hive_promotion_btn_native_x"));
        closeButton.setImageBitmap(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true));
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release fires the callback, but every touch event is consumed here.
                if( event.getAction() == MotionEvent.ACTION_UP) {
                    playerUiControllerListener.onCloseButton();
                }
                return true;
            }
        });
        // Stays hidden until a touch on the overlay or the show countdown reveals it.
        closeButton.setVisibility(View.GONE);

        this.rootView = rootView.findViewById(Resource.getViewId(context, "youtube_control_dialog"));

        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each press goes through showCloseButton, which restarts the hide countdown.
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    showCloseButton();
                }
                if( enableUserInteraction ) {
                    return false;
                }
                return true;
            }
        });
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
        if( timerCloseButtonHide == null ) {
            // The delay is read only here. With the default -1, the countdown finishes at start,
            // so the button is shown and then hidden once the posted hide runs.
            timerCloseButtonHide = new CountDownTimer(delayToHideCloseButton, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    // Posting keeps the view change on the main thread, whatever looper the timer
                    // was created on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideCloseButton();
                        }
                    });
                }
            };
        }
        // Starting a timer that is already running restarts it from the full delay, so repeated
        // touches keep the button up.
        timerCloseButtonHide.start();
    }

    public void setCloseButtonShowTimer() {
        if( timerCloseButtonShow == null ) {
            // Built once and never cleared, so later calls reuse the first delay, and each call
            // restarts the countdown.
            timerCloseButtonShow = new CountDownTimer(delayToShowCloseButton, 1000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showCloseButton();
                        }
                    });
                }
            };
        }
        timerCloseButtonShow.start();
    }

    /**
     * Cancelling and clearing the timer makes the next show build a new one from the current hide
     * delay.
     */
    private void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
        if( timerCloseButtonHide != null ) {
            timerCloseButtonHide.cancel();
            timerCloseButtonHide = null;
        }
    }

    /**
     * Takes effect only when the next show builds a fresh hide timer, that is, before the first
     * show or after a hide.
     */
    public void setDelayToHideCloseButton( long milliSeconds ) {
        delayToHideCloseButton = milliSeconds;
    }

    /**
     * Takes effect only if called before the first setCloseButtonShowTimer.
     */
    public void setDelayToShowCloseButton( long milliSeconds ) {
        delayToShowCloseButton = milliSeconds;
    }

    public void setEnableUserInteraction( Boolean enable ) {
        enableUserInteraction = enable;
    }

    @Override
    public void onCurrentSecond(YouTubePlayer youTubePlayer, Float second) {

    }

    @Override
    public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {

    }

    @Override
    public void onReady(YouTubePlayer youTubePlayer) {

    }

    @Override
    public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {

    }
    @Override
    public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {

    }

    @Override
    public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction) {

    }

    /**
     * Meets the player's menu contract by keeping items in a list, while show and dismiss do
     * nothing.
     */
    class PromotionWebVideoPlayerMenu implements YouTubePlayerMenu {
        private ArrayList<MenuItem> menuItems = new ArrayList<>();
        public PromotionWebVideoPlayerMenu(Context context) {

        }
        @Override
        public void show(View view) {

        }
        @Override
        public void dismiss() {

        }
        @Override
        public YouTubePlayerMenu addItem(MenuItem item) {
            menuItems.add(item);
            return PromotionWebVideoPlayerMenu.this;
        }
        @Override
        public YouTubePlayerMenu removeItem(MenuItem item) {
            // Removes the first equal item; an item not in the list leaves it unchanged.
            menuItems.remove(item);
            return PromotionWebVideoPlayerMenu.this;
        }

        @Override
        public YouTubePlayerMenu removeItem(int position) {
            // Removes by index; an index outside the list makes ArrayList throw
            // IndexOutOfBoundsException.
            menuItems.remove(position);
            return PromotionWebVideoPlayerMenu.this;
        }
    }
}
