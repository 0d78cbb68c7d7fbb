package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.PushImpl;

@SuppressWarnings({"DefaultFileTemplate", "UnusedDeclaration"})
public class Push {

    public final static String TAG = Push.class.getSimpleName();

    // Setting for whether local and remote pushes are shown while the app is running. Both flags
    // default to false when the no-argument constructor is used.
    public static class PushSetting extends DataModel {

        private boolean mLocalPushEnabledWhileRunning;

        private boolean mRemotePushEnabledWhileRunning;

        public PushSetting() {
        }

        /**
         * Argument order is remote first, then local, the reverse of the field order; swapping
         * them at a call site compiles silently.
         */
        public PushSetting(boolean remotePushEnabledWhileRunning, boolean localPushEnabledWhileRunning) {
            mLocalPushEnabledWhileRunning = localPushEnabledWhileRunning;
            mRemotePushEnabledWhileRunning = remotePushEnabledWhileRunning;
        }

        public boolean isLocalPushEnabledWhileRunning() {
            return mLocalPushEnabledWhileRunning;
        }

        public boolean isRemotePushEnabledWhileRunning() {
            return mRemotePushEnabledWhileRunning;
        }
    }

    // Consent flags for remote push. Defaults are notice on and night off; fields are boxed, so a
    // caller can also set them to null.
    public static class RemotePush extends DataModel {
        public Boolean isAgreeNotice = true;
        public Boolean isAgreeNight = false;

        public RemotePush() {
        }

        public RemotePush(Boolean isAgreeNotice, Boolean isAgreeNight) {
            this.isAgreeNotice = isAgreeNotice;
            this.isAgreeNight = isAgreeNight;
        }
    }

    @SuppressWarnings("unused")
    public static class LocalPush extends DataModel {
        public String title; // 로컬푸시 제목\n
        public String msg; // 로컬푸시 메시지\n
        /**
         * Time at which the push fires, given as System.currentTimeMillis() plus the delay; for
         * example, a push ten seconds from now uses now + 10000.
         */
        public long after; // 로컬푸시 발생하는 시간입니다. System.currentTimeMillis()더해서 등록\n
        public String bigmsg; // Android Noti Bar 확장형\n
        public String ticker; // Android Noti Bar 축약형\n
        public String type; // 로컬푸시 이벤트 타입\n
        public String icon; // Android로컬푸시 아이콘\n
        /**
         * This ID is the key later passed to unregisterLocalPush to cancel the push, so each
         * registration that must be cancelled on its own needs its own value.
         */
        public int noticeID; // 핵심.등록된 로컬푸시 ID값을 이용하여 향후 해제할 수 있습니다.\n
        public String sound; // 로컬푸시 사운드\n
        /**
         * Expected values are default, vibrate, sound or non_sound, as listed in the field
         * comment; this class does not check them.
         */
        public String active; // default(디바이스 기본값): 기기의 진동 무음 설정에 따름, vibrate: 기기 설정에 상관 없이 진동으로 동작합니다. sound:기기 설정에 상관없이 소리로 동작한다. non_sound:기기 설정과 상관 없이 무음 동작\n
        public String broadcastAction; // 특정 로컬푸시만 등록 취소하고 싶습니다. 취소하고 싶은 로컬푸시 등록시 broadcastAction에 종속값을 기입해주세요. 특정 broadcast로컬푸시만으로 세부 필터링하여 조절합니다.\n
        public int buckettype; // 로컬푸시 번들타입\n
        public int bucketsize; // 로컬푸시 번들크기\n
        public String bigpicture; // Android Noti Bar 확장형 프로필거는경우 Url입력\n
        public String icon_color; // Android L 로컬푸시 아이콘 칼라 ARGB (Alpha, Red, Green, Blue) 형식의 값\n

        public LocalPush() {
        }

        public LocalPush(int noticeID, String title, String msg, long after, String bigmsg, String ticker, String type, String icon, String sound, String active, String broadcastAction, int buckettype, int bucketsize, String bigpicture, String icon_color) {
            this.noticeID = noticeID;
            this.title = title;
            this.msg = msg;
            this.after = after;
            this.bigmsg = bigmsg;
            this.ticker = ticker;
            this.type = type;
            this.icon = icon;
            this.sound = sound;
            this.active = active;
            this.broadcastAction = broadcastAction;
            this.buckettype = buckettype;
            this.bucketsize = bucketsize;
            this.bigpicture = bigpicture;
            this.icon_color = icon_color;
        }
    }

    public interface PushSettingListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         * @param pushSetting : com.galvivo.Push.PushSetting
         */
        void onPushSetting(ResultAPI resultAPI, PushSetting pushSetting);
    }

    public interface RemotePushListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         * @param pushToken : 수신동의 정보
         */
        void onPushToken(ResultAPI resultAPI, RemotePush pushToken);
    }

    public interface LocalPushListener {

        /**
         * @param resultAPI : com.galvivo 에서 발생한 에러
         * @param localPush : 로컬푸시이벤트 등록요청 정보
         */
        void onRegisterLocalPush(ResultAPI resultAPI, LocalPush localPush);
    }

    /**
     * ForegroundPush의 설정 값을 가져 옵니다.
     *
     * @param pushSettingListener : 콜백
     */
    public static void getForegroundPush(PushSettingListener pushSettingListener) {

        String requestMsg = String.format("listener = %s", pushSettingListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        // The result comes back through the listener rather than a return value, so the return log
        // only marks that the call was handed off.
        PushImpl.getInstance().getForegroundPush(pushSettingListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * ForegroundPush의 옵션 값을 설정합니다.
     *
     * @param pushSetting : 설정 값
     * @param pushSettingListener : 콜백
     */
    public static void setForegroundPush(PushSetting pushSetting, PushSettingListener pushSettingListener) {

        // The null check keeps logging from throwing when no setting is passed; the null is still
        // forwarded to the implementation.
        String requestMsg = String.format("pushSetting = %s, listener = %s", pushSetting != null ? pushSetting.toString() : null, pushSettingListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        PushImpl.getInstance().setForegroundPush(pushSetting, pushSettingListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Remote Push 수신동의 정보 조회
     * Notice, Night 에 대해 수신동의 여부를 가져옵니다.
     *
     * @param pushTokenListener : 콜백
     */
    public static void getRemotePush(RemotePushListener pushTokenListener) {
        String requestMsg = String.format("listener = %s", pushTokenListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        PushImpl.getInstance().getRemotePush(pushTokenListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Remote Push 수신동의 정보 설정
     * notice, night 에 대한 수신동의 여부를 설정합니다.
     *
     * @param pushToken 설정정보. notice, night
     * @param pushTokenListener : 콜백
     */
    public static void setRemotePush(RemotePush pushToken, RemotePushListener pushTokenListener) {
        String requestMsg = String.format("pushToken = %s, listener = %s", pushToken != null ? pushToken.toString() : null, pushTokenListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        PushImpl.getInstance().setRemotePush(pushToken, pushTokenListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 로컬푸시이벤트 등록
     *
     * @param localPush : 로컬푸시이벤트 등록요청 정보
     * @param localPushListener : 콜백
     */
    public static void registerLocalPush(LocalPush localPush, LocalPushListener localPushListener) {
        // Unlike setForegroundPush and setRemotePush, this calls toString without a null check, so
        // a null localPush throws here before anything is registered.
        String requestMsg = String.format("localPush = %s, listener = %s", localPush.toString(), localPushListener);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        PushImpl.getInstance().registerLocalPush(localPush, localPushListener);

        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * 등록된 로컬푸시를 해제합니다.
     *
     * @param localPushId : 해제할 로컬푸시의 noticeID
     */
    public static void unregisterLocalPush(int localPushId) {
        // The label says localPush, but the value logged is only the int noticeID.
        String requestMsg = String.format("localPush = %s", localPushId);
        LoggerImpl.apiCalledLog(TAG, requestMsg);

        PushImpl.getInstance().unregisterLocalPush(localPushId);

        LoggerImpl.apiReturnLog(TAG, "");
    }
}
