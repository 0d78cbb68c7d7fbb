/*
 * Relays Facebook social requests between the engine and the SDK. executeNative answers isLogin
 * synchronously on the calling thread. Every other known method is posted to the UI thread of the
 * most recent HiveActivity, where its handler starts an SDK call and returns "". Each listener
 * builds a reply with HivePlugin.createResponse from the ResultAPI and the request, adds any list
 * under a fixed key, and sends it to targetObject through callEngine.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Facebook social calls to com.galvivo.SocialFacebook; all but isLogin answer asynchronously
 * through callEngine.
 */
public class SocialFacebook {

    /**
     * Reply sink used by every asynchronous listener below; isLogin does not use it because it
     * returns its answer directly.
     */
    private ICallEngine callEngine;

    public SocialFacebook(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialFacebook.getMyProfile(new com.galvivo.SocialFacebook.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialFacebook.ProfileFacebook> profileFacebookList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                // "profileList" is always added, as an empty array when the SDK passes null, so
                // replies keep the same shape.
                JSONArray jsonArray = new JSONArray();
                if (profileFacebookList != null) {
                    for (com.galvivo.SocialFacebook.ProfileFacebook profile : profileFacebookList) {
                        jsonArray.put(profile.toJSON());
                    }
                }
                try {
                    jsonObject.put("profileList", jsonArray);
                } catch (JSONException ignored) {

                }
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });
        return "";
    }

    public String getFriends(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialFacebook.getFriends(new com.galvivo.SocialFacebook.ProfileListener() {

            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialFacebook.ProfileFacebook> profileList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                // Same reply shape as getMyProfile: the key is "profileList", holding an empty
                // array when the SDK gives no list.
                JSONArray jsonArray = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.SocialFacebook.ProfileFacebook profile : profileList) {
                        jsonArray.put(profile.toJSON());
                    }
                }
                try {
                    jsonObject.put("profileList", jsonArray);
                } catch (JSONException ignored) {

                }
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });
        return "";
    }

    public String sendMessageFacebook(final String targetObject, final JSONObject jsonParam) {
        // The message is read from "messageContents" (plural, unlike SocialHive's
        // "messageContent") and mapped onto an SDK message object with Android.fromJSON.
        com.galvivo.SocialFacebook.SocialFacebookMessage socialFacebookMessage = Android.fromJSON(jsonParam.optJSONObject("messageContents"), com.galvivo.SocialFacebook.SocialFacebookMessage.class);
        com.galvivo.SocialFacebook.sendMessageFacebook(socialFacebookMessage, new com.galvivo.SocialFacebook.SendMessageFacebookListener() {
            @Override
            public void onSendMessageFacebook(ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });
        return "";
    }

    public String showInvitationDialog(final String targetObject, final JSONObject jsonParam) {
        // Invitation content comes from "inviteContents". The reply lists the invited user ids as
        // plain strings under "invitedUserList", empty when the SDK passes null.
        com.galvivo.SocialFacebook.SocialFacebookMessage socialFacebookMessage = Android.fromJSON(jsonParam.optJSONObject("inviteContents"), com.galvivo.SocialFacebook.SocialFacebookMessage.class);
        com.galvivo.SocialFacebook.showInvitationDialog(socialFacebookMessage, new com.galvivo.SocialFacebook.ShowInvitationDialogListener() {
            @Override
            public void onShowInvitationDialog(ResultAPI resultAPI, List<String> invitedUserList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                if (invitedUserList != null) {
                    for (String uid : invitedUserList) {
                        jsonArray.put(uid);
                    }
                }
                try {
                    jsonObject.put("invitedUserList", jsonArray);
                } catch (JSONException ignored) {

                }
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });
        return "";
    }

    public String postFacebookWithContentURL(final String targetObject, final JSONObject jsonParam) {
        // optString gives "" when "contentURL" is missing, so an empty URL is handed to the SDK
        // rather than rejected here.
        String contentURL = jsonParam.optString("contentURL");
        com.galvivo.SocialFacebook.postFacebookWithContentURL(contentURL, new com.galvivo.SocialFacebook.PostFacebookListener() {
            @Override
            public void onPostFacebook(ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });
        return "";
    }

    public String isLogin(final String targetObject, final JSONObject jsonParam) {
        // No SDK listener exists here, so createResponse receives null for the result, and the
        // login flag is added under "isLogin". The returned string is the reply itself, not "".
        JSONObject jsonObject = HivePlugin.createResponse(null, jsonParam);
        try {
            jsonObject.put("isLogin", com.galvivo.SocialFacebook.isLogin());
        } catch (Exception ignored) {

        }
        return jsonObject.toString();
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // isLogin is checked before the activity test, so it still returns a real value when no
        // HiveActivity is available.
        if ("isLogin".equals(method)) {
            return isLogin(targetObject, jsonParam);
        }

        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // Every other method replies only through callEngine; names matching no branch are ignored
        // and "" is still returned.
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("getMyProfile".equals(method)) {
                    getMyProfile(targetObject, jsonParam);
                } else if ("getFriends".equals(method)) {
                    getFriends(targetObject, jsonParam);
                } else if ("sendMessageFacebook".equals(method)) {
                    sendMessageFacebook(targetObject, jsonParam);
                } else if ("showInvitationDialog".equals(method)) {
                    showInvitationDialog(targetObject, jsonParam);
                } else if ("postFacebookWithContentURL".equals(method)) {
                    postFacebookWithContentURL(targetObject, jsonParam);
                }
            }
        });
        return "";
    }

}
