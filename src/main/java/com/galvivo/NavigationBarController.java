/*
 * Keeps one view in immersive full-screen mode. create stores the view and hides the navigation
 * and status bars, and a system UI listener notices when the navigation bar comes back. A Handler
 * runnable then hides it again after delay milliseconds if the window still has focus. create must
 * run before setNavigationVisibility or onWindowFocusChanged.
 */
package com.galvivo;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Soft button 설정을 위한 클래스
 *
 */
public class NavigationBarController {

	private static NavigationBarController _instance = new NavigationBarController();
	// Held weakly, so that the singleton does not keep a finished activity alive.
	private WeakReference<View> currentView;

	private int delay = 1000;

	/*Handler*/
	private Handler naviHandler;
	private Runnable naviRunnable;

	private int lastSystemUiVisible;
	private boolean isFocus = false;

	/**
	 * @description
	 * 내부 참조 값 가져오기
	 *
	 * @category Method
	 */
	public static NavigationBarController getInstance(){
		return _instance;
	}


	/**
	 * Writes to the shared _instance whatever the receiver is. parentView must be non-null because
	 * Init dereferences it at once, and the new Handler is bound to the calling thread's Looper.
	 */
	public void create(View parentView){
		_instance.currentView = new WeakReference<View>(parentView);
		_instance.Init();
	}
	/**
	 * @description
	 * Init 함수
	 *
	 * @category Method
	 */
	@SuppressLint("NewApi")
	private void Init(){

		naviHandler = new Handler();
		naviRunnable = new Runnable() {

			@Override
			public void run() {
				if(isFocus)
					setNavigationVisibility(false);
			}
		};

		currentView.get().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// XOR keeps only the bits that changed. For example, last 2 (HIDE_NAVIGATION) and
				// new 0 give diff 2, and because the flag is now clear the bar counts as shown.
				int diff = lastSystemUiVisible ^ visibility;
				lastSystemUiVisible = visibility;

				if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0){
					setNavigationVisibility(true);
				}
			}
		});

		setNavigationVisibility(false);
	}

	@SuppressLint("NewApi")
	public void setNavigationVisibility(boolean show){

		int visibility = !show
				? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE
				: View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		// Showing the bar also schedules the re-hide timer, so the bar does not stay visible.
		if (show)
			startNavigationHandler();

		View view = currentView.get();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && view != null)
			view.setSystemUiVisibility(visibility);
	}

	public void onWindowFocusChanged(boolean hasFocus){
		isFocus = hasFocus;
		if (hasFocus)
			startNavigationHandler();
	}

	private void startNavigationHandler(){
		if (naviHandler != null){
			// Removing the pending runnable first makes repeated calls restart a single countdown
			// instead of stacking runnables.
			naviHandler.removeCallbacks(naviRunnable);
			naviHandler.postDelayed(naviRunnable , delay);
		}
	}
}
