/*
 * Keeps one process-wide instance that sends app analytics to two attribution SDKs, Adjust and
 * Singular, and to an internal log queue owned by AnalyticsLogTransfer. initialize() sets every
 * tracking type to disabled, starts the log transfer and works out whether this launch is an
 * install, an update or a plain open. initializeTrackers() then reads the configured trackers,
 * starts each SDK whose key and class are present, stores its event-name map and turns its flag
 * on. Every send method checks isEnableTrackers and trackerEvents before calling an SDK. onResume
 * and onPause pass lifecycle calls to Adjust and reload or save the queued logs.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.galvivo.Analytics;
import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.base.AnalyticsID;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.analytics.AnalyticsLogTransfer;
import com.galvivo.impl.push.PushManager;
import com.galvivo.impl.push.ThirdPartyPush;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularInstallReceiver;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl {

    private static final AnalyticsImpl analyticsImpl = new AnalyticsImpl();

    // 트래커 On/Off 관련 (Key : TrackingType)
    private Map<String,Boolean> isEnableTrackers = new HashMap<>();

    /**
     * Keyed by TrackingType.getValue(), each entry maps an internal event name such as "Install"
     * to the name that tracker expects. It is filled only by initializeTrackers, from the
     * configured tracker's map, and the stored map may be null.
     */
    private Map<String,Map<String,String>> trackerEvents = new HashMap<>();
    /**
     * Holds the section ids already sent by sendUserEntryFunnelsLogs, so each funnel step is
     * logged at most once per process. It lives only in memory, so the set starts empty on every
     * launch.
     */
    private HashSet<String> usedFunnelStrings = new HashSet<>();
    private List<AnalyticsRevenue> analyticsRevenues;


    /**
     *  FunnelsTrack Values (sectionId of hive_user_entry_log)
     */
    public enum FunnelsTrack {
        /**
         * Each value is the numeric sectionId written into the entry-funnel log. For example,
         * sendUserEntryFunnelsLogs(LOGIN) sends the text "900", which is parsed back to the number
         * 900.
         */
        CREATE_ANALYTICS_ID(400),
        PERMISSION_POPUP(410),
        NOTICE_POPUP(420),
        AGREEMENT_POPUP(430),
        SELECT_SERVER(500),
        SERVER_MAINTENANCE_POPUP(600),
        ADDITIONAL_DOWNLOAD(700),
        ADDITIONAL_DOWNLOAD_COMPLETE(800),
        LOGIN(900),
        PROMOTION_BANNER(1000),
        ;
        private int value;

        FunnelsTrack(int v) {
            this.value = v;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The constructor fetches the AnalyticsLogTransfer singleton, so it is created when this class
     * is first loaded, before any log is sent through it.
     */
    private AnalyticsImpl() {
        AnalyticsLogTransfer.getInstance();
    }

    public static AnalyticsImpl getInstance() {
        return analyticsImpl;
    }

    /**
     * Call this before initializeTrackers(). It writes false for every TrackingType, which would
     * switch off any flags that initializeTrackers had already set to true.
     */
    public void initialize() {
        for ( Analytics.TrackingType trackingType : Analytics.TrackingType.values() )
            isEnableTrackers.put( trackingType.getValue(), false );

        AnalyticsLogTransfer.getInstance().initialize();
        // At this point every tracker flag is false. The install, update and open events sent from
        // here reach no external SDK; only Install and Update produce an internal log entry.
        sendInstallOrUpdate();
    }


    /**
     * initializeTrackers
     *  외부 트래커(Adjust, Singular 등) 초기화
     */
    protected void initializeTrackers() {
        // config from file
        Context context = Configuration.getContext();
        Configuration.ZoneType zone  = Configuration.getZone();
        Boolean useLog = Configuration.getUseLog();
        // The context, zone, log switch and tracker list all come from the shared Configuration,
        // so it must already be loaded.
        List<Analytics.Tracker> trackers = Configuration.getTrackers();

        // A null or empty tracker list leaves every tracker disabled.
        if( trackers != null && !trackers.isEmpty() ) {
            for (Analytics.Tracker tracker : trackers) {
                Analytics.TrackingType trackingType = tracker.trackingType;

                if( trackingType == Analytics.TrackingType.ADJUST ) {
                    // A tracker skipped with continue never reaches the flag update at the bottom
                    // of the loop, so it stays disabled.
                    if( tracker.key == null || tracker.key.equals("") )
                        continue;

                    // Checks at runtime that the Adjust library is on the classpath before any
                    // Adjust type is used. If it is absent, the tracker is skipped.
                    if( !isExistClass( "com.adjust.sdk.AdjustConfig" ) )
                        continue;

                    Map<String,String> trackerEvents = tracker.trackerEvents;
                    // If this map is null, sendEvent later finds no mapping and sends nothing to
                    // Adjust.
                    this.trackerEvents.put( Analytics.TrackingType.ADJUST.getValue(), trackerEvents );

                    // Only the REAL zone reports to Adjust production; every other zone uses the
                    // sandbox environment.
                    String environment = zone == Configuration.ZoneType.REAL ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
                    AdjustConfig adjustConfig = new AdjustConfig(context, tracker.key, environment);
                    // The app secret is set only if all five values are non-empty; otherwise
                    // Adjust starts without one. Each value must be decimal text, because
                    // Long.parseLong throws on anything else and nothing here catches it.
                    if (TextUtils.isEmpty(tracker.secretId) || TextUtils.isEmpty(tracker.secretInfo1) || TextUtils.isEmpty(tracker.secretInfo2) || TextUtils.isEmpty(tracker.secretInfo3)
                            || TextUtils.isEmpty(tracker.secretInfo4) ) {
                        Log.i("HIVE", "<Adjust> more than one of setAppSecret value is empty.");
                    } else {
                        adjustConfig.setAppSecret(Long.parseLong(tracker.secretId), Long.parseLong(tracker.secretInfo1),
                                Long.parseLong(tracker.secretInfo2), Long.parseLong(tracker.secretInfo3),
                                Long.parseLong(tracker.secretInfo4));
                        Log.i("HIVE", "<Adjust> setAppSecret value set.");
                    }

                    // Adjust is started before the push token is passed to it.
                    Adjust.onCreate(adjustConfig);

                    // 푸시 토큰 설정
                    if( PushManager.getInstance() != null )
                        Adjust.setPushToken( PushManager.getInstance().getRegisterdId(ThirdPartyPush.Type.None), context );
                }
                else if( trackingType == Analytics.TrackingType.SINGULAR ) {
                    // Singular needs both an id and a key; if either is null or empty, the tracker
                    // is skipped.
                    if( tracker.id == null || tracker.id.equals("") )
                        continue;
                    if( tracker.key == null || tracker.key.equals("") )
                        continue;

                    // 클래스 존재 여부 체크
                    if( !isExistClass("com.singular.sdk.SingularConfig") )
                        continue;

                    Map<String,String> trackerEvents = tracker.trackerEvents;
                    this.trackerEvents.put( Analytics.TrackingType.SINGULAR.getValue(), trackerEvents );

                    SingularConfig singularConfig = new SingularConfig(tracker.id, tracker.key);
                    // Singular's own SDK logging follows the configuration's log switch.
                    singularConfig.enableLogging = useLog;
                    Singular.init(context, singularConfig);

                    // 푸시 토큰 설정
                    if( PushManager.getInstance() != null )
                        Singular.setFCMDeviceToken( PushManager.getInstance().getRegisterdId(ThirdPartyPush.Type.None) );
                }

                // 연동을 위해 사용된 트래커만 true 로 설정된다(연동이 안된 것은 false 상태 유지)
                this.isEnableTrackers.put( trackingType.getValue(), true );
            }
        }
    }


    /**
     * sendAnalyticsLog
     * : logTransfer 의 sendAnalyticsLog로 위임
     */
    public boolean sendAnalyticsLog( Map<String,Object> uploadData ) {
        // Both overloads pass the payload straight to the log transfer and return its boolean
        // result unchanged.
        return AnalyticsLogTransfer.getInstance().sendAnalyticsLog( uploadData );
    }
    // 로그 전송 API 오버로딩 : JSONObject
    public boolean sendAnalyticsLog( JSONObject jsonObject ) {
        return AnalyticsLogTransfer.getInstance().sendAnalyticsLog( jsonObject );
    }


    /**
     * setAgeGateU13
     *  3rd AgeGate 트래커에 대한 설정
     *  (Singular) 법적 보호 아동 정책 지원
     */
    protected void setAgeGateU13() {
        // Acts only when Singular is enabled. A missing entry, before initialize() has run, counts
        // as disabled.
        Boolean useTracker = isEnableTrackers.get( Analytics.TrackingType.SINGULAR.getValue() );
        if( useTracker != null && useTracker ) {
            Singular.trackingUnder13();
        }
    }

    // HIVE 로그 전송
    public boolean sendAnalyticsHiveLog(JSONObject logValue) {
        return AnalyticsLogTransfer.getInstance().sendAnalyticsHiveLog( logValue );
    }


    /**
     * setEnableTracker
     *  설정한 트래커에 따라서 키값에 대한 On/Off 값 설정
     */
    public void setEnableTracker( Analytics.TrackingType trackingType, Boolean isEnable ) {
        if ( isEnableTrackers != null ) {
            // Overrides the flag set by initializeTrackers. The send, lifecycle and user-id
            // methods check only this flag, plus the event map where they use one.
            isEnableTrackers.put( trackingType.getValue(), isEnable );
        }
        else {
            LoggerImpl.dB( null, "isEnableTrackers was null" );
        }
    }


    /**
     * sendEvent
     *  External Social tracker 에 이벤트(core event) 전송
     *  ( 적용 가능한 트래커 : Adjust, Singular )
     */
    public void sendEvent( String eventName ) {
        Auth.getAccount();
        AuthV4.getPlayerInfo();

        String trackerType = "";
        Boolean isActiveTracker = null;
        Map<String,String> trackerEvents = null;
        String toTrackerEventName = "";


        // Adjust tracker
        trackerType = Analytics.TrackingType.ADJUST.getValue();
        // A tracker fires only if its flag is true and its map has an entry for eventName. An
        // event with no mapping is skipped for that tracker without any message.
        isActiveTracker = isEnableTrackers.get(trackerType);

        if ( isActiveTracker != null && isActiveTracker ) {
            trackerEvents = this.trackerEvents.get(trackerType);
            if ( trackerEvents != null ) {
                // For example, if the Adjust map is {"Install" -> "install_token"},
                // sendEvent("Install") tracks an AdjustEvent with the token "install_token".
                toTrackerEventName = trackerEvents.get(eventName);

                if ( toTrackerEventName != null ) {
                    AdjustEvent trackerEvent = new AdjustEvent(toTrackerEventName);
                    Adjust.trackEvent( trackerEvent );
                }
            }
        }

        // Singular tracker
        trackerType = Analytics.TrackingType.SINGULAR.getValue();
        isActiveTracker = isEnableTrackers.get( trackerType );
        if ( isActiveTracker != null && isActiveTracker ) {
            trackerEvents = this.trackerEvents.get(trackerType);
            if ( trackerEvents != null ) {
                toTrackerEventName = trackerEvents.get(eventName);

                if ( toTrackerEventName != null ) {
                    Singular.event( toTrackerEventName );
                }
            }
        }

        // 최초설치/업데이트 이벤트에 한해서 HIVE 전용 로그 전송
        String installType = null;
        // After the trackers, only Install and Update go on to the internal log; Open and every
        // other event return here.
        if ( eventName.equals( AnalyticsDefineEvent.INSTALL.getValue() ) ) {
            installType = "install";
        }
        else if ( eventName.equals( AnalyticsDefineEvent.UPDATE.getValue() ) ) {
            installType = "update";
        }
        else {
            return;
        }

        JSONObject logValue = new JSONObject();
        try
        {
            // 로그 공통 파라미터 수집
            if( !Property.getInstance().isLoaded() )
                Property.getInstance().loadProperties( Configuration.getContext() );

            // The shared properties are loaded first because the referrer value is read from them.
            logValue.put("category", "hive_first_open");
            logValue.put("referrer", Property.getInstance().getValue("auth.referrer"));
            logValue.put("adid", Android.getAdvertisingId());
            logValue.put("installType", installType);
        }
        catch (JSONException e) {
            // If a JSONException occurs, the fields already put are kept, and the partial object
            // is still sent below.
            e.printStackTrace();
        }
        sendAnalyticsHiveLog( logValue );
    }



    /**
     * sendUserEntryFunnelsLogs
     *  HIVE ClientLog for User Entry (hive_user_entry_log)
     */
    public static void sendUserEntryFunnelsLogs(FunnelsTrack track) {

        // For example, PERMISSION_POPUP gives sectionId 410, which is passed as "410" with no tag.
        int sectionId = track.getValue();
        getInstance().sendUserEntryFunnelsLogs(sectionId+"", null);
    }

    public void sendUserEntryFunnelsLogs(String sectionId, String tag) {
        // A null or empty sectionId turns the funnel log off for that call.
        if( TextUtils.isEmpty( sectionId) ) {
            // disable
            return;
        }
        // Repeats are dropped by exact string match, so "410" and "0410" count as different ids.
        if( usedFunnelStrings.contains( sectionId ) ) {
            // 이미 전송한 sectionId
            return;
        }

        try {
            JSONObject logValue = new JSONObject();

            // 로그 공통 파라미터 수집
            if( !Property.getInstance().isLoaded() )
                Property.getInstance().loadProperties( Configuration.getContext() );

            logValue.put("category", "hive_user_entry_log");
            // Integer.valueOf throws NumberFormatException for non-numeric text. That is caught
            // below: nothing is sent and the id is not recorded, so a later call can try it again.
            logValue.put("sectionId", Integer.valueOf(sectionId) );
            // tag3 is added only when a tag is given; the static FunnelsTrack overload never
            // passes one.
            if( !TextUtils.isEmpty(tag) ) logValue.put("tag3", tag);

            sendAnalyticsHiveLog( logValue );

            // The id is recorded after the send call whatever boolean it returned, so a send that
            // the queue refused is not retried either.
            usedFunnelStrings.add( sectionId );

        } catch (JSONException e) {
            // Both exception types are printed only when configuration logging is on.
            if( Configuration.getUseLog() )
                e.printStackTrace();
        } catch (NumberFormatException e) {
            if( Configuration.getUseLog() )
                e.printStackTrace();
        }
    }



    /**
     * AnalyticsRevenue
     *  인 앱 구매 이벤트 전송을 위한 정보 클래스
     */
    public static class AnalyticsRevenue {
        public String refId;    // 결과값 ID
        public String pid;      // 아이템 ID
        public String price;    // 금액
        public String currency; // 화폐 코드(국제 화폐 코드)
        public long amountMicros; // number of costs for the unit. the unit is 1/1000000 (1 means 0.000001)
        public String formattedString;    // "3.99 USD"
        public String title;    // The displayed name of the inventory item by Google Play billing.
        public String description;
        public int itemCount = 1;
        /**
         * Tries price text first, then amountMicros, then the digits of formattedString, and
         * returns 0 if none is set. For example, with price null and amountMicros 3990000 the
         * result is 3.99; with only "3.99 USD" set, the text is stripped to "3.99".
         */
        public float getPriceFloat() {
            float val = 0f;
            if( price == null) {
                if( amountMicros != 0 )
                    val = amountMicros / 1000000f;
                else if( formattedString != null )
                    val = Float.valueOf( formattedString.replaceAll("[^0-9.]","") );
            }
            else {
                try {
                    // Parses with the default-locale NumberFormat, so in a US locale "1,234.5"
                    // becomes 1234.5. If parsing throws, every character except digits and dots is
                    // removed and the rest is parsed.
                    val = NumberFormat.getInstance().parse(price).floatValue();
                }
                catch( Exception e ) {
                    val = Float.valueOf( price.replaceAll("[^0-9.]","") );
                }
            }
            return val;
        }
        /**
         * Uses the same source order and parsing as getPriceFloat, in double precision. Both
         * trackers receive their revenue from this method.
         */
        public double getPriceDouble() {
            double val = 0;
            if( price == null) {
                if( amountMicros != 0 )
                    val = amountMicros / 1000000d;
                else if( formattedString != null )
                    val = Double.valueOf( formattedString.replaceAll("[^0-9.]","") );
            }
            else {
                try {
                    val = NumberFormat.getInstance().parse(price).doubleValue();
                }
                catch( Exception e ) {
                    val = Double.valueOf( price.replaceAll("[^0-9.]","") );
                }
            }
            return val;
        }
    }


    // 결제/구매 트래킹 이벤트 전송
    public void sendRevenueEvent( AnalyticsRevenue revenue ) {
        // The event name is "Purchase", which is looked up in the Adjust event map.
        sendRevenueEvent( AnalyticsDefineEvent.PURCHASE.getValue(), revenue );
    }

    public void sendRevenueEvent( String eventName, AnalyticsRevenue revenue ) {
        // The account is read here, and its vid is used only in the Singular branch.
        Auth.Account account = Auth.getAccount();
        AuthV4.getPlayerInfo();

        String trackerType = "";
        Boolean isActiveTracker = null;
        Map<String,String> trackerEvents = null;
        String toTrackerEventName = "";


        // Adjust tracker
        trackerType = Analytics.TrackingType.ADJUST.getValue();
        isActiveTracker = isEnableTrackers.get( trackerType );
        if ( isActiveTracker != null && isActiveTracker ) {
            trackerEvents = this.trackerEvents.get(trackerType);
            if ( trackerEvents != null ) {
                toTrackerEventName = trackerEvents.get(eventName);
                AdjustEvent trackerEvent = new AdjustEvent( toTrackerEventName );
                // The revenue is the parsed price in revenue.currency, and refId becomes the
                // Adjust order id.
                trackerEvent.setRevenue( revenue.getPriceDouble(), revenue.currency );
                trackerEvent.setOrderId( revenue.refId );
                Adjust.trackEvent( trackerEvent );
            }
        }

        // Singular tracker
        trackerType = Analytics.TrackingType.SINGULAR.getValue();
        isActiveTracker = isEnableTrackers.get( trackerType );
        // Singular does not use the event map or eventName: whenever Singular is enabled, a fixed
        // "__iap__" event is sent with alternating key and value arguments.
        if ( isActiveTracker != null && isActiveTracker ) {
            String serverId = Configuration.getServerId();
            String refId = revenue.refId;
            String pid = revenue.pid;
            String vid = account.vid;
            String analyticsId = AnalyticsID.getInstance().toString();
            // Null fields become empty strings so that the text "null" never appears in the string
            // that is hashed.
            if (serverId == null) serverId = "";
            if( refId == null) refId = "";
            if( pid == null) pid = "";
            if( vid == null) vid = "";
            if( analyticsId == null) analyticsId = "";

            // android market
            String platform = "google";
            // For example, with server "1", refId "r9", pid "p1", vid "42" and analyticsId "a",
            // the string is "google1r9p142a". Empty fields simply drop out, and nothing marks
            // where one field ends and the next begins.
            String str = String.format("%s%s%s%s%s%s",  platform, serverId, refId, pid, vid, analyticsId);
            // The concatenated string is hashed with SHA1 through Crypto.createHash, using the
            // platform default charset for getBytes(), and the result is sent under the hashsha1
            // key.
            String hashstr = Crypto.createHash(Crypto.CryptoHashType.SHA1, str.getBytes() );
            // send revenue event to Singular
            Singular.event("__iap__", "pcc", revenue.currency, "r", revenue.getPriceDouble(), "pk", refId, "pn", revenue.title, "pc", "Inapp_Item", "pq", 1, "pp", revenue.getPriceDouble(), "market", platform, "server", serverId, "psku", pid, "pvid", vid, "haid", analyticsId, "hashsha1", hashstr);
        }
    }



    // install or update
    private void sendInstallOrUpdate() {

        // Prev data
        Property property = new Property( this.getClass().getSimpleName() );
        // Uses a separate property store named after this class's simple name, not the shared
        // Property instance.
        property.loadProperties();

        // App version
        AnalyticsDefineEvent event = AnalyticsDefineEvent.OPEN;
        // No stored appVer means INSTALL; a stored version different from the current one means
        // UPDATE; the same version stays OPEN. For example, a stored "1.2.0" with a current
        // "1.3.0" gives UPDATE.
        String prevVersion = property.getValue("appVer", "");
        if ( prevVersion.length() == 0 ) {
            event = AnalyticsDefineEvent.INSTALL;
        }
        else if ( !TextUtils.equals(prevVersion, Android.getAppVersion(Configuration.getContext())) ) {
            event = AnalyticsDefineEvent.UPDATE;
        }

        // install/update event
        if ( event != AnalyticsDefineEvent.OPEN ) {
            // The event is sent before the new version is written. If the write never happens, the
            // next launch detects the same install or update again.
            sendEvent( event.getValue() );

            // Store sent time
            String sentTime = "";
            {
                // Records the time of sending as text in the form yyyy-MM-dd HH:mm:ss.SSS.
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
                sentTime = dateformat.format(calendar.getTime());
            }

            // Store and write recent action type, sent time
            property.setValue( "appVer", Android.getAppVersion(Configuration.getContext()) );
            property.setValue( "recentlySentType", event.getValue() );
            property.setValue( "sentTime", sentTime );
            // Writes all three keys together; appVer is the value the next launch compares
            // against. An OPEN event follows on every launch, whether or not this block ran.
            property.writeProperties();

        }

        // open event
        sendEvent( AnalyticsDefineEvent.OPEN.getValue() );
    }


    /**
     * sendReviewClick
     */
    public void sendReviewClick( String key) {
        JSONObject logValue = new JSONObject();
        int nOrientation;
        try
        {
            logValue.put("category", "hive_review_click");
            // key must be non-null. It is lower-cased with the US locale so the value does not
            // depend on the device language.
            logValue.put("buttontype", key.toLowerCase(Locale.US));
            nOrientation = Configuration.getContext().getResources().getConfiguration().orientation;

            // Portrait is logged as "1"; landscape and undefined orientation are both logged as
            // "2".
            if ( nOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
                logValue.put("orient", "1");
            else
                logValue.put("orient", "2");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        sendAnalyticsHiveLog( logValue );
    }


    /**
     * sendSessionTimespan
     */
    public void sendSessionTimespan(long nSessionStart, long nSessionLength) {
        JSONObject logValue = new JSONObject();
        try
        {
            logValue.put("category", "hive_session_timespan");

            // Both values are passed through unchanged; the caller decides their units.
            logValue.put("session_start", nSessionStart);
            logValue.put("session_length", nSessionLength);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        sendAnalyticsHiveLog( logValue );
    }

    /**
     * sendLoginServerSelectLog
     *  서버 선택 로그 전송
     */
    public void sendLoginServerSelectLog() {
        JSONObject logValue = new JSONObject();
        try
        {
            // The log carries only its category field.
            logValue.put("category", "hive_login_server_select_log");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        sendAnalyticsHiveLog( logValue );
    }

    /**
     * sendClientEmulatorBaseDataLog
     *  - 에뮬레이터 베이스 정보 수집용 로그
     */
    public void sendClientEmulatorBaseDataLog(String emulator, String baseData) {
        JSONObject logValue = new JSONObject();
        try
        {
            logValue.put("category", "hive_client_emulator_base_data_log");
            // Both strings are stored as given; a null value leaves that key out of the JSON
            // object.
            logValue.put("emulator", emulator);
            logValue.put("baseData", baseData);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        sendAnalyticsHiveLog( logValue );
    }

    public void setCustomUserID( String userId ) {
        String trackerType = Analytics.TrackingType.SINGULAR.getValue();
        Boolean isActiveTracker = isEnableTrackers.get( trackerType );
        if( isActiveTracker != null && isActiveTracker ) {
            // A non-empty id sets Singular's custom user id, and null or empty clears it. Nothing
            // happens unless Singular is enabled.
            if( !TextUtils.isEmpty(userId) ) {
                Singular.setCustomUserId( userId );
            }
            else {
                Singular.unsetCustomUserId();
            }
        }
    }

    /**
     * remainAnalyticsLogCount
     *  AnalyticsLogTransfer에 남아있는 로그 개수를 가져온다.
     */
    public int remainAnalyticsLogCount() {
        // Asks the log transfer for the number of logs it still holds.
        return AnalyticsLogTransfer.getInstance().remainLogCount();
    }

    // Adjust.onResume
    public void onResume( Activity activity ) {
        String trackerType = Analytics.TrackingType.ADJUST.getValue();
        Boolean isActiveTracker = isEnableTrackers.get( trackerType );
        if( isActiveTracker != null && isActiveTracker ) {
            // The call reaches Adjust only when it is enabled, but the saved log queue is reloaded
            // in every case.
            Adjust.onResume();
        }

        // 로그전송큐 로드
        AnalyticsLogTransfer.getInstance().loadSavedLog();
    }

    public void onPause( Activity activity ) {
        String trackerType = Analytics.TrackingType.ADJUST.getValue();
        Boolean isActiveTracker = isEnableTrackers.get( trackerType );
        if( isActiveTracker != null && isActiveTracker ) {
            // Works as the pair of onResume: the queue is saved and cleared from memory on pause,
            // then read back on resume.
            Adjust.onPause();
        }

        // 로그전송큐 저장
        AnalyticsLogTransfer.getInstance().saveAndClearLog();
    }

    // ---------------------------------------------------------------------------------------------

    private boolean isExistClass( String className ) {
        boolean bExist = false;
        try {
            // Class.forName loads the named class; an Exception while loading it, such as
            // ClassNotFoundException, counts as the class being absent.
            Class.forName( className );
            bExist = true;
        }
        catch( Exception e )
        {
            bExist = false;
        }
        return bExist;
    }

    /**
     * onReferrerReceive
     *  (GooglePlay Install Referrer)
     */
    public void onReferrerReceive(Context context, Intent intent) {

        // [컨피규레이션 파일에서 tracker 리스트 로드]
        ConfigurationImpl configurationImpl = new ConfigurationImpl();
        // Parses the configuration file into a new ConfigurationImpl instead of reading the shared
        // Configuration, so this path does not depend on initializeTrackers or the enabled flags.
        configurationImpl.parseXmlConfigurationFile();
        List<Analytics.Tracker> trackers = configurationImpl.getTrackers();

        if( trackers != null && !trackers.isEmpty() ) {
            for (Analytics.Tracker tracker : trackers) {
                Analytics.TrackingType trackingType = tracker.trackingType;

                // Passes the intent to each configured SDK's own install receiver. Unlike
                // initializeTrackers, it needs no key or id, only the SDK class.
                if( trackingType == Analytics.TrackingType.ADJUST ) {
                    if( !isExistClass( "com.adjust.sdk.AdjustConfig" ) )
                        continue;

                    new AdjustReferrerReceiver().onReceive( context, intent );
                }
                else if( trackingType == Analytics.TrackingType.SINGULAR ) {
                    if( !isExistClass( "com.singular.sdk.SingularConfig" ) )
                        continue;

                    new SingularInstallReceiver().onReceive( context, intent );
                }
            }
        }
    }


    public enum AnalyticsDefineEvent {
        /**
         * These values are the internal event names; sendEvent compares against them and uses them
         * as keys into each tracker's event map.
         */
        OPEN("Open"),
        LOGIN("Login"),
        INSTALL("Install"),
        UPDATE("Update"),
        PURCHASE("Purchase"),
        TUTORIAL_COMPLETE("TutorialComplete");

        private String value;

        AnalyticsDefineEvent(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
