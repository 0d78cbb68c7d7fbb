/*
 * Carries a share request from the engine to com.galvivo.PlatformHelper. executeNative checks for
 * a recent HiveActivity and runs share on its UI thread. share copies type, subject, text and
 * media from jsonParam into a PlatformShare. When the listener fires, it sends isSuccess and a
 * ResultAPI derived from it to targetObject.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.platformhelper.PlatformShare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges share requests to com.galvivo.PlatformHelper. The result is delivered later through
 * callEngine as JSON.
 */
public class PlatformHelper {
    private ICallEngine callEngine;

    public PlatformHelper(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String share(final String targetObject, final JSONObject jsonParam) {
        // shareType defaults to 0, and subject and text default to empty strings, when their keys
        // are absent.
        int shareType = jsonParam.optInt("shareType");
        String subject = jsonParam.optString("shareSubject");
        String text = jsonParam.optString("shareText");
        String[] media = null;
        JSONArray arr = new JSONArray();
        try {
            // media stays null if shareMedia is missing or not an array. Otherwise it holds one
            // string per element in order, so ["a.png","b.png"] gives length 2. If a read fails
            // part way, the remaining slots stay null.
            arr = jsonParam.getJSONArray("shareMedia");
            media = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                media[i] = arr.getString(i);
            }
        } catch (JSONException e) {
        }

        PlatformShare share = new PlatformShare();
        share.setShareType(shareType);
        share.setSubject(subject);
        share.setText(text);
        share.setMedia(media);

        com.galvivo.PlatformHelper.share(share, new com.galvivo.PlatformHelper.PlatformHelperListener() {
            @Override
            public void onShare(final Boolean isComplete) {
                // A non-complete share is mapped to a generic failure with INTERNAL_ERROR and
                // CommonUnknown. A null isComplete would throw when it is unboxed here.
                ResultAPI ret = isComplete ? new ResultAPI() : new ResultAPI(ResultAPI.INTERNAL_ERROR, ResultAPI.Code.CommonUnknown, "");

                JSONObject jsonObject = HivePlugin.createResponse(ret, jsonParam);
                try {
                    jsonObject.put("isSuccess", isComplete);
                } catch (Exception e) {
                }
                String response = jsonObject.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * Only the method name share is handled. Any other name, or a missing activity, produces no
     * reply to targetObject.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("share".equals(method)) {
                    share(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
