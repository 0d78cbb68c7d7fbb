/*
 * Relays Hive social requests between the engine and the SDK: profiles, friends, messages, dialogs
 * and badge information. executeNative checks for a recent HiveActivity and posts a dispatch by
 * method name to its UI thread. Each handler decodes jsonParam into SDK arguments, starts the SDK
 * call and returns "". Its listener builds the reply with HivePlugin.createResponse, adds the
 * payload under a fixed key and sends it to targetObject through callEngine. getFriends and
 * showHiveDialog differ in one case: a bad enum name is answered at once with an invalid-parameter
 * result and no SDK call.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Hive social calls to com.galvivo.SocialHive; each method returns "" and later sends its
 * result to targetObject through callEngine.
 */
public class SocialHive {

    /**
     * Reply sink for all handlers and listeners here, including the immediate error replies of
     * getFriends and showHiveDialog.
     */
    private ICallEngine callEngine;

    public SocialHive(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.getMyProfile(new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialHive.ProfileHive> profileHiveList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                // All four profile handlers share this shape: "profileList" is always present, as
                // an empty array when the SDK passes null.
                JSONArray jsonArray = new JSONArray();
                if (profileHiveList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profileHive : profileHiveList) {
                        jsonArray.put(profileHive.toJSON());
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

    public String setMyProfile(final String targetObject, final JSONObject jsonParam) {
        // optString turns a missing "comment" into "", which is passed to setMyProfile as is.
        String comment = jsonParam.optString("comment");

        com.galvivo.SocialHive.setMyProfile(comment, new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialHive.ProfileHive> profileHiveList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                if (profileHiveList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profileHive : profileHiveList) {
                        jsonArray.put(profileHive.toJSON());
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

    public String getProfiles(final String targetObject, final JSONObject jsonParam) {
        // This placeholder only survives if getJSONArray throws; otherwise it is replaced by the
        // parsed "vidList".
        JSONArray jsonArray = new JSONArray();
        String[] list = null;
        // If "vidList" is absent or not an array, list stays null and the SDK receives null
        // instead of an empty array.
        try {
            jsonArray = jsonParam.getJSONArray("vidList");
            list = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                list[i] = jsonArray.getString(i);
            }
        } catch (JSONException ignored) {

        }

        com.galvivo.SocialHive.getProfiles(list, new com.galvivo.SocialHive.ProfileListener() {

            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialHive.ProfileHive> profileHiveList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                // This jsonArray shadows the one above; the reply is built from the SDK's
                // profiles, not from the requested vidList.
                JSONArray jsonArray = new JSONArray();
                if (profileHiveList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profileHive : profileHiveList) {
                        jsonArray.put(profileHive.toJSON());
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
        // An empty or unknown "friendType", e.g. "" or "abc", answers an invalid-parameter result
        // before any SDK call. The value is upper-cased with Locale.US so "in_game"-style input
        // matches constant names regardless of device locale.
        com.galvivo.SocialHive.FriendType friendType;
        try {
            friendType = com.galvivo.SocialHive.FriendType.valueOf(jsonParam.optString("friendType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            // The error reply is sent synchronously, from whatever thread runs this method, before
            // the early return; the request never reaches the SDK.
            callEngine.callEngine(targetObject, HivePlugin.createResponse(new ResultAPI(ResultAPI.INVALID_PARAMETER, ResultAPI.Code.CommonInvalidParameter, "unknown friendType: " + jsonParam.optString("friendType")), jsonParam).toString());
            return "";
        }
        com.galvivo.SocialHive.getFriends(friendType, new com.galvivo.SocialHive.ProfileListener() {

            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialHive.ProfileHive> profileHiveList) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray jsonArray = new JSONArray();
                if (profileHiveList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profileHive : profileHiveList) {
                        jsonArray.put(profileHive.toJSON());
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

    public String sendMessage(final String targetObject, final JSONObject jsonParam) {
        // A missing "messageContent" leaves null, which sendMessage then receives. The reply
        // carries only the result, with no payload.
        com.galvivo.SocialHive.MessageContent messageContent = null;
        JSONObject messageContentJson = jsonParam.optJSONObject("messageContent");
        if (messageContentJson != null) {
            messageContent = Android.fromJSON(messageContentJson, com.galvivo.SocialHive.MessageContent.class);
        }
        com.galvivo.SocialHive.sendMessage(messageContent, new com.galvivo.SocialHive.SendMessageListener() {
            @Override
            public void onSendMessage(ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });
        return "";
    }

    public String sendInvitationMessage(final String targetObject, final JSONObject jsonParam) {
        // Reads "inviteContents" into the same MessageContent type that sendMessage uses, and
        // sends the same result-only reply.
        com.galvivo.SocialHive.MessageContent messageContent = null;
        JSONObject inviteContentsJson = jsonParam.optJSONObject("inviteContents");
        if (inviteContentsJson != null) {
            messageContent = Android.fromJSON(inviteContentsJson, com.galvivo.SocialHive.MessageContent.class);
        }
        com.galvivo.SocialHive.sendInvitationMessage(messageContent, new com.galvivo.SocialHive.SendMessageListener() {
            @Override
            public void onSendMessage(ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });

        return "";
    }

    public String showHiveDialog(final String targetObject, final JSONObject jsonParam) {
        // Same strictness as friendType: an absent or unknown "hiveDialogType" answers an
        // invalid-parameter result, and showHiveDialog is never called.
        com.galvivo.SocialHive.HiveDialogType hiveDialogType;
        try {
            hiveDialogType = com.galvivo.SocialHive.HiveDialogType.valueOf(jsonParam.optString("hiveDialogType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            callEngine.callEngine(targetObject, HivePlugin.createResponse(new ResultAPI(ResultAPI.INVALID_PARAMETER, ResultAPI.Code.CommonInvalidParameter, "unknown hiveDialogType: " + jsonParam.optString("hiveDialogType")), jsonParam).toString());
            return "";
        }
        // optString makes a missing "vid" an empty string, which is passed on unchanged together
        // with the dialog type.
        String vid = jsonParam.optString("vid");
        com.galvivo.SocialHive.showHiveDialog(hiveDialogType, vid, new com.galvivo.SocialHive.ShowHiveDialogListener() {
            @Override
            public void onShowHiveDialog(ResultAPI resultAPI) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }

        });

        return "";
    }

    public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.getBadgeInfo(new com.galvivo.SocialHive.SocialBadgeListener() {
            @Override
            public void onSocialBadge(ResultAPI resultAPI, com.galvivo.SocialHive.SocialBadge socialBadge) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                // Unlike the profile methods, a null badge leaves "socialBadge" out of the reply
                // entirely.
                if (socialBadge != null) {
                    try {
                        jsonObject.put("socialBadge", socialBadge.toJSON());
                    } catch (JSONException ignored) {

                    }
                }
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });

        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {

        // No activity means no UI thread to post to: the request is logged, dropped, and never
        // answered.
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // Dispatch happens later on the UI thread, so this method has already returned "" by then.
        // Names matching no branch do nothing and get no reply.
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("getMyProfile".equals(method)) {
                    getMyProfile(targetObject, jsonParam);
                } else if ("setMyProfile".equals(method)) {
                    setMyProfile(targetObject, jsonParam);
                } else if ("getProfiles".equals(method)) {
                    getProfiles(targetObject, jsonParam);
                } else if ("getFriends".equals(method)) {
                    getFriends(targetObject, jsonParam);
                } else if ("sendMessage".equals(method)) {
                    sendMessage(targetObject, jsonParam);
                } else if ("sendInvitationMessage".equals(method)) {
                    sendInvitationMessage(targetObject, jsonParam);
                } else if ("showHiveDialog".equals(method)) {
                    showHiveDialog(targetObject, jsonParam);
                } else if ("getBadgeInfo".equals(method)) {
                    getBadgeInfo(targetObject, jsonParam);
                }
            }
        });
        return "";
    }

}
