package com.galvivo;

import android.app.Activity;
import android.content.Context;

import com.galvivo.impl.ConfigurationImpl;

import java.util.List;
import java.util.Map;

/**
 * HIVE 설정과 관련한 클래스
 */
public class Configuration {

    // CustomUI

    /**
     * 기본 제공 계정 시스템을 확장하여, 커스텀 UI를 출력하기 위한 옵션
     */
    public enum HIVECustomUIType {
        SIGN_IN("signIn"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount");

        private String value;

        HIVECustomUIType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum HIVEPermissionType {
        SDWRITE ("sdwrite");

        private String value;

        HIVEPermissionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 접속할 장소<br/>
     * <b>SANDBOX</b><br/>
     * <b>TEST</b><br/>
     * <b>REAL</b><br/>
     *
     * @see #getZone
     * @see #setZone
     */
    public enum ZoneType {
        SANDBOX("sandbox"),
        TEST("test"),
        REAL("real");


        private String value;

        ZoneType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * 일치하는 값이 없으면 REAL을 반환한다.
         */
        public static ZoneType getEnum(String value) {

            for (ZoneType e : ZoneType.values()) {
                // A null value throws NullPointerException here because equals is called on it;
                // any unmatched string, empty ones included, falls through to REAL.
                if (value.equals(e.getValue())) {
                    return e;
                }
            }
            // Unknown zone strings resolve to the production zone rather than failing, so a typo
            // in configuration silently targets REAL.
            return REAL;
        }
    }

    /**
     * @return 참조하는 SDK 버전
     */
    public static String getReferenceSDKVersion() {
        return ConfigurationImpl.getInstance().getReferenceSDKVersion();
    }

    private static Context context = null;
    private static Activity activityContext = null;

    /**
     * @return 프로젝트에서 전역으로 사용하는 Context (Activity가 설정되어 있으면 Activity를 우선 반환)
     */
    public static Context getContext() {
        // An Activity set through setContext always wins over the plain Context, even when the
        // plain one was set later.
        if (activityContext != null) {
            return activityContext;
        } else if (context != null) {
            return context;
        } else {
            return null;
        }
    }

    public static Activity getActivityContext() {
        return activityContext;
    }

    /**
     * @param ctx 전역으로 사용할 Context
     */
    public static void setContext(final Context ctx) {
        // Activities and other Contexts go to separate fields, so setting one never clears the
        // other. A null ctx matches neither branch and changes nothing.
        if (ctx instanceof Activity) {
            activityContext = (Activity) ctx;
        } else if (ctx instanceof Context) {
            context = ctx;
        }

    }

    /**
     * HIVE Application Id를 반환한다.
     *
     * @return the HIVE Application Id
     * @see #setAppId
     */
    public static String getAppId() {
        return ConfigurationImpl.getInstance().getAppId();
    }

    /**
     * HIVE에서 사용하는 Application Id를 설정한다.
     *
     * @param appId the HIVE Application Id
     */
    public static void setAppId(final String appId) {
        ConfigurationImpl.getInstance().setAppId(appId);
    }

    /**
     * HIVE zone을 반환한다.
     *
     * @return the HIVE zone
     * @see #setZone
     */
    public static ZoneType getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    /**
     * HIVE zone을 설정한다.
     *
     * @param zone the HIVE zone
     */
    public static void setZone(final ZoneType zone) {
        ConfigurationImpl.getInstance().setZone(zone);
    }

    /**
     * HIVE에서 사용하는 sever id를 반환한다.
     *
     * @return the HIVE server id
     * @see #setServerId
     */
    public static String getServerId() {
        return ConfigurationImpl.getInstance().getServerId();
    }

    /**
     * HIVE에서 사용하는 server id 설정한다.
     *
     * @param serverId the HIVE server id
     */
    public static void setServerId(final String serverId) {
        ConfigurationImpl.getInstance().setServerId(serverId);
    }

    /**
     * HIVE에서 사용하는 language를 설정한다.
     *
     * @param language 사용할 언어 코드
     */
    public static String setGameLanguage(final String language) {
        // Unlike the other setters this returns the result of the implementation call; the true
        // flag is passed on to setHiveLanguage unchanged.
        return ConfigurationImpl.getInstance().setHiveLanguage(language, true);
    }

    /**
     * @return true  : LogCat에 로그를 출력<br/>
     * false : LogCat에 로그를 출력하지 않음
     * @see #setUseLog
     */
    public static Boolean getUseLog() {
        return ConfigurationImpl.getInstance().getUseLog();
    }

    /**
     * 로그 출력 여부를 설정한다.
     *
     * @param useLog 로그 표출 여부
     */
    public static void setUseLog(final Boolean useLog) {
        ConfigurationImpl.getInstance().setUseLog(useLog);
    }

    /**
     * 계정 생성시 U13 체크 기능 on/off
     *
     * @return false  : U13 체크 기능 off
     * true : U13 체크 기능 on
     * @see #setAgeGateU13
     */
    public static boolean getAgeGateU13() {
        return ConfigurationImpl.getInstance().getAgeGateU13();
    }

    /**
     * 계정 생성시 U13 체크 기능 on/off
     *
     * @param ageGateU13 U13 체크 기능 on/off
     */
    public static void setAgeGateU13(final boolean ageGateU13) {
        ConfigurationImpl.getInstance().setAgeGateU13(ageGateU13);
    }

    /**
     * 자유 가입 시 체크할 Permission을 가져온다.
     *
     * @return requestPermission
     * @see #setPermissions
     */
    public static Map<HIVEPermissionType, Object> getPermissions() {
        return ConfigurationImpl.getInstance().getPermissions();
    }

    /**
     * 자유 가입 시 체크할 Permission을 설정한다.
     *
     * @param requestPermission 자유 가입 시 체크할 Permission들
     */
    public static void setPermissions(final Map<HIVEPermissionType, Object> requestPermission) {
        ConfigurationImpl.getInstance().setPermissions(requestPermission);
    }

    /**
     * 에이전시 값을 반환한다.
     *
     * @return 회사명
     * @see #setCompnay
     */
    public static String getCompany() {
        return ConfigurationImpl.getInstance().getCompany();
    }

    /**
     * 에이전시 값을 설정한다.
     *
     * @param company 회사명
     */
    public static void setCompnay(final String company) {
        ConfigurationImpl.getInstance().setCompany(company);
    }

    /**
     * @return 회사 인덱스값
     * @see #setCompnayIndex
     */
    public static int getCompanyIndex() {
        return ConfigurationImpl.getInstance().getCompanyIndex();
    }

    /**
     * @param companyIndex 회사인덱스값을 설정
     * @see #setCompnay
     */
    public static void setCompnayIndex(final int companyIndex) {
        ConfigurationImpl.getInstance().setCompanyIndex(companyIndex);
    }

    /**
     * @return 채널명
     */
    public static String getChannel() {
        return ConfigurationImpl.getInstance().getChannel();
    }

    /**
     * @return 마켓명
     */
    public static String getMarket() {
        return ConfigurationImpl.getInstance().getMarket();
    }

    /**
     * @return 국가 코드
     */
    public static String getHiveCountry() {
        return ConfigurationImpl.getInstance().getHiveCountry();
    }

    /**
     * @return HTTP connection timeout
     */
    public static int getHttpConnectTimeout() {
        return ConfigurationImpl.getInstance().getHttpConnectTimeout();
    }

    /**
     * 네트워크 연결 시도에 대한 시간 제한 설정 (Network Connection Timeout).
     *
     * @param httpConnectTimeout the HTTP connection timeout
     * @see #getHttpConnectTimeout
     */
    public static void setHttpConnectTimeout(final int httpConnectTimeout) {
        ConfigurationImpl.getInstance().setHttpConnectTimeout(httpConnectTimeout);
    }

    /**
     * @return HTTP read timeout
     */
    public static int getHttpReadTimeout() {
        return ConfigurationImpl.getInstance().getHttpReadTimeout();
    }

    /**
     * 네트워크 연결 후 데이터 읽을 때 발생하는 시간제한 설정(Net Read Timeout).
     *
     * @param httpReadTimeout 읽기에 대한 설정한 시간
     */
    public static void setHttpReadTimeout(final int httpReadTimeout) {
        ConfigurationImpl.getInstance().setHttpReadTimeout(httpReadTimeout);
    }

    /**
     * @return game 의 최대 로그 사이즈 값
     */
    public static int getMaxGameLogSize() {
        return ConfigurationImpl.getInstance().getMaxGameLogSize();
    }

    /**
     * 로그 데이터를 서버로 전송하기위한 최대 로그 사이즈값을 설정한다.
     *
     * @param maxGameLogSize 서버로 전송하기위한  최대 로그 사이즈값
     */
    public static void setMaxGameLogSize(final int maxGameLogSize) {
        ConfigurationImpl.getInstance().setMaxGameLogSize(maxGameLogSize);
    }

    /**
     * 설정된 Tracker와 관련한 정보를 가져온다.
     *
     * @return List of CPA tracker
     */
    public static List<Analytics.Tracker> getTrackers() {
        return ConfigurationImpl.getInstance().getTrackers();
    }

    /**
     * Tracker 설정 처리
     *
     * @param trackerList 설정할 Tracker 목록
     */
    public static void setTrackers(final List<Analytics.Tracker> trackerList) {
        ConfigurationImpl.getInstance().setTrackers(trackerList);
    }

    /**
     * @return 설정 파일을 파싱한 결과, 파싱에 실패하면 null
     */
    public static Map<String, Object> getConfiguration() {
        // Builds a fresh instance instead of using the shared singleton, so parsing the file here
        // neither reads nor changes the live settings.
        ConfigurationImpl configurationImpl = new ConfigurationImpl();
        Map<String, Object> res = null;
        // Returns null rather than an empty map when parsing fails, so callers must check for
        // null.
        if (configurationImpl.parseXmlConfigurationFile()) {
            res = configurationImpl.toMap();
        }

        return res;
    }
    
    
	/**
	 * Read-only here; no matching setter is exposed on this class.
	 */
	public static String getQQAppId() {
		return ConfigurationImpl.getInstance().getQQAppId();
	}

    public static String getVKAppId() {
        return ConfigurationImpl.getInstance().getVKAppId();
    }

    public static void setVKAppId(String vkAppId) {
        ConfigurationImpl.getInstance().setVKAppId(vkAppId);
    }

	/**
	 * Read-only here, as are the secret and payment key below.
	 */
	public static String getWechatAppId(){
	    return ConfigurationImpl.getInstance().getWechatAppId();
    }

	public static String getWechatAppSecret(){
	    return ConfigurationImpl.getInstance().getWechatAppSecret();
    }

    public static String getWechatPaymentKey(){
        return ConfigurationImpl.getInstance().getWechatPaymentKey();
    }
    
    /**
     * @see #setSystemUI
     */
    public static int getSystemUI() {
        return ConfigurationImpl.getInstance().getSystemUI();
    }
    
    /**
     * 몰입형 모드에서 사용할 systemUI
     * @param systemUI the systemUI
     */
    public static void setSystemUI(int systemUI) {
        ConfigurationImpl.getInstance().setSystemUI(systemUI);
    }

    /**
     * @return ExitEvent Enable
     */
    public static boolean getExitEventEnabled() {
        return ConfigurationImpl.getInstance().getExitEventEnabled();
    }

    public static List<String> getFacebookPermissions() {
        return ConfigurationImpl.getInstance().getFacebookPermissions();
    }

    public static void setFacebookPermissions(final List<String> permissions) {
        ConfigurationImpl.getInstance().setFacebookPermissions(permissions);
    }

    public static int getAnalyticsSendLimit() {
        return ConfigurationImpl.getInstance().getAnalyticsSendLimit();
    }

    public static void setAnalyticsSendLimit(final int sendLimit) {
        ConfigurationImpl.getInstance().setAnalyticsSendLimit(sendLimit);
    }

    public static int getAnalyticsQueueLimit() {
        return ConfigurationImpl.getInstance().getAnalyticsQueueLimit();
    }

    public static void setAnalyticsQueueLimit(final int queueLimit) {
        ConfigurationImpl.getInstance().setAnalyticsQueueLimit(queueLimit);
    }

    public static float getAnalyticsSendCycleSeconds() {
        return ConfigurationImpl.getInstance().getAnalyticsSendCycleSeconds();
    }

    public static void setAnalyticsSendCycleSeconds(final float sendCycleSeconds) {
        ConfigurationImpl.getInstance().setAnalyticsSendCycleSeconds(sendCycleSeconds);
    }

    /**
     * Reads the compile-time constant in Const, not the value held by the implementation, unlike
     * getReferenceSDKVersion.
     */
    public static String getHiveSDKVersion() {
        return Const.HIVE_SDK_VERSION;
    }
}
