/*
 * Bridges engine calls to the static com.galvivo.Analytics API. Each method reads its arguments
 * from jsonParam by key and calls the matching static method synchronously. It then returns either
 * "" or a JSON string made by HivePlugin.createResponse with a null result, carrying the return
 * value under a key named after the method.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

public class Analytics {
    private ICallEngine callEngine;

    public Analytics(ICallEngine callEngine)
    {
        this.callEngine = callEngine;
    }

    public String sendAnalyticsLog(final String targetObject, final JSONObject jsonParam)
    {
        // optJSONObject gives null when "logData" is missing or is not an object, and that null is
        // passed on unchanged.
        org.json.JSONObject logData = jsonParam.optJSONObject("logData");

        boolean returnValue = com.galvivo.Analytics.sendAnalyticsLog(logData);

        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        // A failed put is swallowed, and the response is returned without the "sendAnalyticsLog"
        // key.
        try {
            response.put("sendAnalyticsLog", returnValue);
        }catch(Exception e)
        {
        }
        return response.toString();
    }

    public String setEnableTracker(final String targetObject, final JSONObject jsonParam)
    {
        // A missing key gives "", and valueOf throws IllegalArgumentException for that or any name
        // not matching a constant exactly. Unlike Auth.login, no case conversion is done.
        com.galvivo.Analytics.TrackingType trackingType = com.galvivo.Analytics.TrackingType.valueOf(jsonParam.optString("trackingType"));

        // optBoolean yields false when "isEnable" is absent, so a missing flag disables the
        // tracker.
        boolean isEnable = jsonParam.optBoolean("isEnable");

        com.galvivo.Analytics.setEnableTracker(trackingType,isEnable);

        return "";
    }

    public String sendEvent(final String targetObject, final JSONObject jsonParam)
    {
        // A missing "eventName" is sent as an empty string.
        String eventName = jsonParam.optString("eventName");

        com.galvivo.Analytics.sendEvent(eventName);

        return "";
    }

    public String getRemainAnalyticsLogCount(final String targetObject, final JSONObject jsonParam)
    {
        int returnValue = com.galvivo.Analytics.getRemainAnalyticsLogCount();

        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        try {
            // An int count is stored as a JSON number, for example 3 becomes
            // "getRemainAnalyticsLogCount":3.
            response.put("getRemainAnalyticsLogCount", returnValue);
        }catch(Exception e)
        {
        }
        return response.toString();
    }

    public String sendUserEntryFunnelsLogs(final String targetObject, final JSONObject jsonParam)
    {
        // A missing key gives an empty string for either argument.
        String funnelTrack = jsonParam.optString("funnelTrack");

        String optionTag = jsonParam.optString("optionTag");

        com.galvivo.Analytics.sendUserEntryFunnelsLogs(funnelTrack,optionTag);

        return "";
    }

}
