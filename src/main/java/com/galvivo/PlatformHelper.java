package com.galvivo;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.PlatformHelperImpl;
import com.galvivo.impl.platformhelper.PlatformShare;

/**
 *
 * SNS SDK 관련 유틸리티 API 클래스
 *
 */
public class PlatformHelper {
	public static final String TAG = PlatformHelper.class.getSimpleName();

	/**
	 * share reports success or failure through onShare as a Boolean.
	 */
	public interface PlatformHelperListener {
		/**
		 *
		 * 공유 결과 콜백
		 * @param result 공유 결과
		 */
		void onShare(final Boolean result);
	}

	/**
	 * Platform SDK 공유 Share 함수
	 *
	 * @param platformShare Share platform 정보 Object
	 * @param listener 결과 전달 리스너
	 * @category Method
	 */
	public static void share(final PlatformShare platformShare, final PlatformHelperListener listener) {
		// No arguments are logged; the share request goes straight to the PlatformHelperImpl
		// singleton.
		LoggerImpl.apiCalledLog(TAG, "");
		PlatformHelperImpl.getInstance().share(platformShare, listener);
		LoggerImpl.apiReturnLog(TAG, "");
	}
}
