package com.galvivo;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.Provider.ProviderGoogleImpl;

/**
 * Google Play Games 연동을 위한 기능 제공 클래스입니다.
 */
public class ProviderGoogle {

    /**
     * Google Play 계정 ID 조회요청에 대한 콜백 리스너
     *
     */
    public interface GooglePlayerIdListener {
        /**
         * 계정 ID 조회 요청에 대한 콜백 리스너
         *
         * @param result 전달받은 결과 코드 ({@link ResultAPI})
         * @param playerId 계정 ID
         * @param status 내부 처리 완료 상태
         */
        void onPlayerIdResult(ResultAPI result, String playerId, String status);
    }

    /**
     * Google Play 업적 제어 결과를 전달하기 위한 callback interface입니다.
     *
     */
    public interface GoogleAchievementsListener {
        /**
         * Google Play 업적 제어 결과를 콜백을 통해 전달합니다.
         *
         * @param result 전달받은 결과 코드 ({@link ResultAPI})
         */
        public void onAchievementsResult(ResultAPI result);
    }

    /**
     * Google Play 리더보드 제어 결과를 전달하기 위한 callback interface입니다.
     *
     */
    public interface GoogleLeaderboardsListener {
        /**
         * Google Play 리더보드 제어 결과를 콜백을 통해 전달합니다.
         *
         * @param result 전달받은 결과 코드 ({@link ResultAPI})
         */
        public void onLeaderboardsResult(ResultAPI result);
    }

    /**
     * 업적을 공개 상태로 전환합니다.
     *
     * @param achievementId 공개할 Achievement id
     */
    public static void achievementsReveal(String achievementId) {

        // Each wrapper logs its arguments, delegates to the ProviderGoogleImpl singleton, then
        // logs the return. The return log marks the end of the call, not of the operation; results
        // come later through the listener.
        String strLog = "achievementId = " + achievementId;
        LoggerImpl.apiCalledLog(TAG, strLog);

        // This overload has no listener, so the caller receives no result for the reveal.
        ProviderGoogleImpl.getInstance().achievementsReveal(achievementId);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 업적을 공개 상태로 전환합니다.
     *
     * @param achievementId 공개할 Achievement id
     * @param listener (optional) 업적 공개 결과를 전하기 위한 콜백 리스너
     */
    public static void achievementsReveal(String achievementId, GoogleAchievementsListener listener) {

        String strLog = "achievementId = " + achievementId;
        LoggerImpl.apiCalledLog(TAG, strLog);

        ProviderGoogleImpl.getInstance().achievementsReveal(achievementId, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 업적을 달성 상태로 전환합니다.
     *
     * @param achievementId 달성할 Achievement id
     */
    public static void achievementsUnlock(String achievementId) {

        String strLog = "achievementId = " + achievementId;
        LoggerImpl.apiCalledLog(TAG, strLog);

        // This overload has no listener, so the caller receives no result for the unlock.
        ProviderGoogleImpl.getInstance().achievementsUnlock(achievementId);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 업적을 달성 상태로 전환합니다.
     *
     * @param achievementId 달성할 Achievement id
     * @param listener (optional) 업적 달성 결과를 전하기 위한 콜백 리스너
     */
    public static void achievementsUnlock(String achievementId, GoogleAchievementsListener listener) {

        String strLog = "achievementId = " + achievementId;
        LoggerImpl.apiCalledLog(TAG, strLog);

        ProviderGoogleImpl.getInstance().achievementsUnlock(achievementId, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 인크리멘탈 업적의 달성률을 갱신합니다.
     *
     * @param incrementalAchievementId 업적 달성할 Achievement id
     * @param value 업적 달성률 갱신할 값
     */
    public static void achievementsIncrement(String incrementalAchievementId, int value) {

        // Both the id and the increment are logged. The increment value is passed on unchanged,
        // with no range check here.
        String strLog = "incrementalAchievementId = " + incrementalAchievementId + ", value = " + value;
        LoggerImpl.apiCalledLog(TAG, strLog);

        ProviderGoogleImpl.getInstance().achievementsIncrement(incrementalAchievementId, value);

        LoggerImpl.apiReturnLog(TAG, "");
    }
    
    /**
     * 인크리멘탈 업적의 달성률을 갱신합니다.
     *
     * @param incrementalAchievementId 업적 달성할 Achievement id
     * @param value 업적 달성률 갱신할 값
     * @param listener (optional) 업적 달성 결과를 전하기 위한 콜백 리스너
     */
    public static void achievementsIncrement(String incrementalAchievementId, int value, GoogleAchievementsListener listener) {

        String strLog = "incrementalAchievementId = " + incrementalAchievementId + ", value = " + value;
        LoggerImpl.apiCalledLog(TAG, strLog);

        ProviderGoogleImpl.getInstance().achievementsIncrement(incrementalAchievementId, value, listener);

        LoggerImpl.apiReturnLog(TAG, "");

    }

    /**
     * 업적 목록을 엽니다.
     *
     * @param listener (optional) 업적 UI 표시 결과를 전하기 위한 콜백 리스너
     */
    public static void showAchievements(GoogleAchievementsListener listener ) {

        String strLog = String.format("listener = %s", listener );
        LoggerImpl.apiCalledLog(TAG, strLog);

        ProviderGoogleImpl.getInstance().showAchievements( listener );

        LoggerImpl.apiReturnLog(TAG, "");

    }

    /**
     * 점수를 리더보드에 제출합니다.
     *
     * @param leaderboardId 점수를 리더보드에 제출할 Leaderboard
     * @param score 리더보드에 제출할 점수
     */
    public static void leaderboardsSubmitScore(String leaderboardId, long score) {

        // The score is a long and is passed to the implementation unchanged, with no range check
        // here.
        String strLog = "leaderboardId = " + leaderboardId + ", score = " + score;
        LoggerImpl.apiCalledLog(TAG, strLog);

        // This overload has no listener, so the caller receives no result for the submission.
        ProviderGoogleImpl.getInstance().leaderboardsSubmitScore(leaderboardId, score);
        
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 점수를 리더보드에 제출합니다.
     *
     * @param leaderboardId 점수를 리더보드에 제출할 Leaderboard
     * @param score 리더보드에 제출할 점수
     * @param listener (optional) 리더보드 점수 갱신 결과를 전하기 위한 콜백 리스너
     */
    public static void leaderboardsSubmitScore(String leaderboardId, long score, GoogleLeaderboardsListener listener) {

        String strLog = "leaderboardId = " + leaderboardId + ", score = " + score;
        LoggerImpl.apiCalledLog(TAG, strLog);

        ProviderGoogleImpl.getInstance().leaderboardsSubmitScore(leaderboardId, score, listener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 리더보드를 엽니다.
     * 
     * @param listener (optional) 리더보드 UI 표시 결과를 전하기 위한 콜백 리스너
     */
    public static void showLeaderboards(final GoogleLeaderboardsListener listener ) {
        
        String strLog = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, strLog);

        ProviderGoogleImpl.getInstance().showLeaderboards( listener );

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Google Play 계정 id를 요청합니다.
     * 
     * @param listener (optional) Google Play 계정 ID 조회 요청에 대한 리스너
     */
    public static void getGooglePlayerId(final GooglePlayerIdListener listener) {
        
        String strLog = String.format("listener = %s", listener);
        LoggerImpl.apiCalledLog(TAG, strLog);

        ProviderGoogleImpl.getInstance().getGooglePlayerId( listener );

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Google Play Game 서비스 연결 상태를 반환합니다. 
     * 
     * @return Google Play Game 서비스가 연결되었는지 여부
     */
    public static boolean isConnected() {

        // Logs the call with an empty string, then logs the boolean it returns.
        LoggerImpl.apiCalledLog(TAG, "");

        // This is a synchronous query: the answer comes from the implementation's current state,
        // not from a callback.
        boolean isConnected = ProviderGoogleImpl.getInstance().isConnected();
        
        LoggerImpl.apiReturnLog(TAG, "isConnected : " + isConnected);
        
        return isConnected;
    }

    /**
     * Tag passed to every apiCalledLog and apiReturnLog call in this class.
     */
    public static final String TAG = "ProviderGoogle";
}
