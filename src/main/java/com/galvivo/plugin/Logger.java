/*
 * Answers engine logging requests synchronously: each method returns its reply string directly
 * instead of going through callEngine. isToast and isActivateLogging wrap a flag in createResponse
 * output, with isToast's flag fixed at false. log, d, i, w and e forward tag and msg to
 * com.galvivo.base.Logger with log types L, D, I, W and E respectively, and return "".
 */
package com.galvivo.plugin;

import org.json.JSONObject;

public class Logger {
    private ICallEngine callEngine;
    public Logger(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * The reply carries isToast false whatever jsonParam holds.
     */
    public String isToast(final String targetObject, final JSONObject jsonParam) {
        JSONObject jsonObject = HivePlugin.createResponse(null, jsonParam);
        try {
            jsonObject.put("isToast", false);
        } catch (Exception e) {}
        return jsonObject.toString();
    }

    /**
     * The value is not used, so this call has no effect on isToast.
     */
    public String setIsToast(final String targetObject, final JSONObject jsonParam) {
        return "";
    }

    /**
     * Reads the flag from com.galvivo.base.Logger on every call, so the reply reflects the state
     * at call time, under the key isActivateLogging.
     */
    public String isActivateLogging(final String targetObject, final JSONObject jsonParam) {
        boolean isActivateLogging = com.galvivo.base.Logger.isActivateLogging();
        JSONObject jsonObject = HivePlugin.createResponse(null, jsonParam);
        try {
            jsonObject.put("isActivateLogging", isActivateLogging);
        } catch (Exception e) {}
        return jsonObject.toString();
    }

    /**
     * tag and msg default to empty strings through optString when absent. d, i, w and e do the
     * same and differ only in the log type passed.
     */
    public String log(final String targetObject, final JSONObject jsonParam) {
        String tag = jsonParam.optString("tag");
        String msg = jsonParam.optString("msg");
        com.galvivo.base.Logger.log(com.galvivo.base.Logger.HIVELogType.HIVELogTypeL, tag, msg);
        return "";
    }

    public String d(final String targetObject, final JSONObject jsonParam) {
        String tag = jsonParam.optString("tag");
        String msg = jsonParam.optString("msg");
        com.galvivo.base.Logger.log(com.galvivo.base.Logger.HIVELogType.HIVELogTypeD, tag, msg);
        return "";
    }

    public String i(final String targetObject, final JSONObject jsonParam) {
        String tag = jsonParam.optString("tag");
        String msg = jsonParam.optString("msg");
        com.galvivo.base.Logger.log(com.galvivo.base.Logger.HIVELogType.HIVELogTypeI, tag, msg);
        return "";
    }

    public String w(final String targetObject, final JSONObject jsonParam) {
        String tag = jsonParam.optString("tag");
        String msg = jsonParam.optString("msg");
        com.galvivo.base.Logger.log(com.galvivo.base.Logger.HIVELogType.HIVELogTypeW, tag, msg);
        return "";
    }

    public String e(final String targetObject, final JSONObject jsonParam) {
        String tag = jsonParam.optString("tag");
        String msg = jsonParam.optString("msg");
        com.galvivo.base.Logger.log(com.galvivo.base.Logger.HIVELogType.HIVELogTypeE, tag, msg);
        return "";
    }
}
