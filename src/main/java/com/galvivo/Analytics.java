/*
 * Exposes analytics calls as static methods that hand each request to the single AnalyticsImpl
 * instance from getInstance. Most entry points write a call log through LoggerImpl.apiCalledLog
 * and then delegate. The two sendAnalyticsLog overloads and getRemainAnalyticsLogCount delegate
 * without logging. Tracker is a data model for one tracker's settings, and TrackingType names the
 * tracker kinds that setEnableTracker switches on or off.
 */
package com.galvivo;

import com.galvivo.base.DataModel;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.AnalyticsImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Analytics {
    public static final String TAG = "Analytics";

    /**
     * Holds one tracker's settings. trackerEvents starts as an empty HashMap, so it is non-null
     * even after the no-argument constructor.
     */
    public static class Tracker extends DataModel{
        public TrackingType trackingType;
        public String name;
        public String id;
        public String key;
        public String secretId;
        public String secretInfo1;
        public String secretInfo2;
        public String secretInfo3;
        public String secretInfo4;
        public Map<String, String> trackerEvents = new HashMap<>();

        public Tracker(){
        }

        /**
         * Sets only the type, name, id and key. The secret fields stay null and trackerEvents
         * stays empty.
         */
        public Tracker(TrackingType trackingType, String name, String id, String key) {
            this.trackingType = trackingType;
            this.name = name;
            this.id = id;
            this.key = key;
        }
    }

    /**
     * Each constant carries a display string from getValue, which setEnableTracker writes into its
     * call log.
     */
    public enum TrackingType{
        SINGULAR("Singular"),
        ADJUST("Adjust");

        private String value;
        TrackingType(String value){ this.value = value; }

        public String getValue(){ return value; }
    }

    public static boolean sendAnalyticsLog(Map<String, Object> logData) {
        // The formatted text is built but not logged
        String.format("logData = %s", logData);
        return AnalyticsImpl.getInstance().sendAnalyticsLog(logData);
    }
    public static boolean sendAnalyticsLog(JSONObject logData) {
        // The formatted text is built but not logged
        String.format("logData = %s", logData);
        return AnalyticsImpl.getInstance().sendAnalyticsLog(logData);
    }

    public static void setEnableTracker(TrackingType trackingType, Boolean isEnable) {
        // trackingType must be non-null, because getValue is called on it to build the log text
        // before any delegation.
        LoggerImpl.apiCalledLog(TAG, String.format("trackingType = %s, isEnable = %b", trackingType.getValue(), isEnable));
        AnalyticsImpl.getInstance().setEnableTracker(trackingType, isEnable);
    }

    public static void sendEvent(String event) {
        LoggerImpl.apiCalledLog(TAG, String.format("event = %s", event));
        AnalyticsImpl.getInstance().sendEvent(event);
    }

    public static int getRemainAnalyticsLogCount() {
        return AnalyticsImpl.getInstance().remainAnalyticsLogCount();
    }

    public static void sendTutorialComplete() {
        // Routes through sendEvent rather than AnalyticsImpl directly, so the predefined event
        // string is logged like any other event.
        sendEvent(AnalyticsImpl.AnalyticsDefineEvent.TUTORIAL_COMPLETE.getValue());
    }

    public static void sendUserEntryFunnelsLogs(String funnelName, String funnelData) {
        LoggerImpl.apiCalledLog(TAG, String.format("funnelTrack = %s", funnelName));
        AnalyticsImpl.getInstance().sendUserEntryFunnelsLogs(funnelName, funnelData);
    }
}
