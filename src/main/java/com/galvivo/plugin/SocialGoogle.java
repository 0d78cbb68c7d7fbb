/*
 * Fetches the signed-in Google profile through the SDK and relays it to the engine. executeNative
 * needs a recent HiveActivity and posts to its UI thread. For "getMyProfile" it starts the SDK
 * call, and the listener turns the returned profiles into a "profileList" array and sends the
 * reply to targetObject via callEngine.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Google profile lookup to com.galvivo.SocialGoogle, answering through callEngine.
 */
public class SocialGoogle {

    private ICallEngine callEngine;

    public SocialGoogle(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialGoogle.getMyProfile(new com.galvivo.SocialGoogle.SocialProfileGoogleListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, ArrayList<com.galvivo.SocialGoogle.ProfileGoogle> profileGoogleList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                try {
                    // Null lists and null elements are both skipped, so the reply always holds an
                    // array, possibly empty; a list of two profiles where the second is null
                    // yields one entry.
                    if (profileGoogleList != null) {
                        for (com.galvivo.SocialGoogle.ProfileGoogle profileGoogle : profileGoogleList) {
                            if (profileGoogle != null) {
                                jsonArray.put(profileGoogle.toJSON());
                            }
                        }
                    }
                    jsonObject.put("profileList", jsonArray);
                } catch (JSONException ignored) {
                }
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });
        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // A missing activity, or any method name other than "getMyProfile", produces no reply to
        // targetObject.
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("getMyProfile".equals(method)) {
                    getMyProfile(targetObject, jsonParam);
                }
            }
        });
        return "";
    }

}
