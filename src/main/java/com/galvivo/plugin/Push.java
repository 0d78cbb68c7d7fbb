/*
 * Turns engine calls into push-notification SDK requests and relays each SDK answer back as a JSON
 * string. executeNative is the entry point: it posts to the UI thread of the most recent
 * HiveActivity and dispatches by method name to one handler. That handler parses jsonParam into
 * SDK objects, starts the SDK call and returns "" at once. Each listener builds its reply with
 * HivePlugin.createResponse from the ResultAPI and the original jsonParam, adds the returned
 * object under the same key the request used, and hands the text to callEngine for targetObject.
 * unregisterLocalPush starts no listener, so it sends no reply.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges push requests from the engine side to com.galvivo.Push; each public method starts the SDK
 * call and returns "" at once, and the real answer is sent later through callEngine to
 * targetObject.
 */
public class Push {

    /**
     * Reply sink shared by every listener in this class; it is set once in the constructor and
     * used for each asynchronous answer.
     */
    private ICallEngine callEngine;

    public Push(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String registerLocalPush(final String targetObject, final JSONObject jsonParam) {
        // A LocalPush is built even when "localPush" is absent, so the SDK is always called, with
        // a default-valued object in that case.
        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();
        JSONObject localPushJson = jsonParam.optJSONObject("localPush");
        if (localPushJson != null) {
            // Keys are read in order with strict getters. The first missing or mistyped key
            // throws, the catch swallows it, and that field plus every later one keep their
            // defaults while the partly filled object is still registered. For example, a payload
            // lacking "ticker" sets noticeID through bigmsg and nothing after.
            try {
                localPush.noticeID = localPushJson.getInt("noticeID");
                localPush.title = localPushJson.getString("title");
                localPush.msg = localPushJson.getString("msg");
                localPush.after = localPushJson.getLong("after");
                localPush.bigmsg = localPushJson.getString("bigmsg");
                localPush.ticker = localPushJson.getString("ticker");
                localPush.type = localPushJson.getString("type");
                localPush.icon = localPushJson.getString("icon");
                localPush.sound = localPushJson.getString("sound");
                localPush.active = localPushJson.getString("active");
                localPush.broadcastAction = localPushJson.getString("broadcastAction");
                localPush.buckettype = localPushJson.getInt("buckettype");
                localPush.bucketsize = localPushJson.getInt("bucketsize");
                localPush.bigpicture = localPushJson.getString("bigpicture");
                localPush.icon_color = localPushJson.getString("icon_color");
            } catch (Exception ignored) {

            }
        }

        com.galvivo.Push.registerLocalPush(localPush, new com.galvivo.Push.LocalPushListener() {
            @Override
            public void onRegisterLocalPush(ResultAPI resultAPI, com.galvivo.Push.LocalPush localPush) {
                // The reply combines the SDK result with the original request, and the SDK's
                // LocalPush, when non-null, is added under "localPush".
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                if (localPush != null) {
                    try {
                        jsonObject.put("localPush", localPush.toJSON());
                    } catch (JSONException ignored) {

                    }
                }
                String resp = jsonObject.toString();
                // This is the only path by which the engine learns the outcome; the "" returned
                // below carries no result.
                callEngine.callEngine(targetObject, resp);
            }
        });

        return "";
    }

    public String unregisterLocalPush(final String targetObject, final JSONObject jsonParam) {
        // optInt yields 0 when "noticeID" is absent or not numeric, so 0 is passed in that case.
        // No listener is involved, so targetObject gets no reply for this method.
        com.galvivo.Push.unregisterLocalPush(jsonParam.optInt("noticeID"));
        return "";
    }

    public String getRemotePush(final String targetObject, final JSONObject jsonParam) {
        // jsonParam supplies no SDK argument here and is used only to build the reply; a non-null
        // RemotePush goes back under "remotePush".
        com.galvivo.Push.getRemotePush(new com.galvivo.Push.RemotePushListener() {
            @Override
            public void onPushToken(ResultAPI resultAPI, com.galvivo.Push.RemotePush remotePush) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                if (remotePush != null) {
                    try {
                        jsonObject.put("remotePush", remotePush.toJSON());
                    } catch (JSONException ignored) {

                    }
                }
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });

        return "";
    }

    public String setRemotePush(final String targetObject, final JSONObject jsonParam) {
        // null stays in place when "remotePush" is absent, and the SDK receives that null;
        // otherwise Android.fromJSON maps the object onto a RemotePush.
        com.galvivo.Push.RemotePush remotePush = null;
        JSONObject remotePushJson = jsonParam.optJSONObject("remotePush");
        if (remotePushJson != null) {
            remotePush = Android.fromJSON(remotePushJson, com.galvivo.Push.RemotePush.class);
        }

        com.galvivo.Push.setRemotePush(remotePush, new com.galvivo.Push.RemotePushListener() {
            @Override
            public void onPushToken(ResultAPI resultAPI, com.galvivo.Push.RemotePush remotePush) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                if (remotePush != null) {
                    try {
                        jsonObject.put("remotePush", remotePush.toJSON());
                    } catch (JSONException ignored) {

                    }
                }
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });
        return "";
    }

    public String setForegroundPush(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.PushSetting pushSetting = null;
        JSONObject pushSettingJson = jsonParam.optJSONObject("pushSetting");
        if (pushSettingJson != null) {
            // Both flags must be present and readable as booleans (getBoolean also accepts the
            // strings "true" and "false"). If either fails, pushSetting is reset to null rather
            // than half-built, so the SDK gets null.
            try {
                boolean useForegroundRemotePush = pushSettingJson.getBoolean("useForegroundRemotePush");
                boolean useForegroundLocalPush = pushSettingJson.getBoolean("useForegroundLocalPush");
                pushSetting = new com.galvivo.Push.PushSetting(useForegroundRemotePush, useForegroundLocalPush);
            } catch (JSONException e) {
                pushSetting = null;
            }
        }

        com.galvivo.Push.setForegroundPush(pushSetting, new com.galvivo.Push.PushSettingListener() {
            @Override
            public void onPushSetting(ResultAPI resultAPI, com.galvivo.Push.PushSetting pushSetting) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                // When the SDK returns no setting, the reply has no "pushSetting" key at all,
                // unlike getForegroundPush.
                if (pushSetting != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("useForegroundRemotePush", pushSetting.isRemotePushEnabledWhileRunning());
                        json.put("useForegroundLocalPush", pushSetting.isLocalPushEnabledWhileRunning());
                        jsonObject.put("pushSetting", json);
                    } catch (JSONException ignored) {

                    }
                }
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });
        return "";
    }

    public String getForegroundPush(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.getForegroundPush(new com.galvivo.Push.PushSettingListener() {
            @Override
            public void onPushSetting(ResultAPI resultAPI, com.galvivo.Push.PushSetting pushSetting) {
                JSONObject jsonObject = HivePlugin.createResponse(resultAPI, jsonParam);
                // The "pushSetting" object is always added, and it is empty when the SDK returns
                // null, so the engine can rely on the key being present.
                JSONObject json = new JSONObject();
                try {
                    if (pushSetting != null) {
                        json.put("useForegroundRemotePush", pushSetting.isRemotePushEnabledWhileRunning());
                        json.put("useForegroundLocalPush", pushSetting.isLocalPushEnabledWhileRunning());
                    }
                    jsonObject.put("pushSetting", json);
                } catch (JSONException ignored) {

                }
                String resp = jsonObject.toString();
                callEngine.callEngine(targetObject, resp);
            }
        });
        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {

        // Without a recent activity there is no UI thread to post to, so the call is logged and
        // dropped, and targetObject never receives a reply.
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        // Handlers run later on the UI thread, so this method returns "" before any SDK call
        // starts. A method name matching none of the branches falls through the chain and does
        // nothing.
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("registerLocalPush".equals(method)) {
                    registerLocalPush(targetObject, jsonParam);
                } else if ("unregisterLocalPush".equals(method)) {
                    unregisterLocalPush(targetObject, jsonParam);
                } else if ("getRemotePush".equals(method)) {
                    getRemotePush(targetObject, jsonParam);
                } else if ("setRemotePush".equals(method)) {
                    setRemotePush(targetObject, jsonParam);
                } else if ("setForegroundPush".equals(method)) {
                    setForegroundPush(targetObject, jsonParam);
                } else if ("getForegroundPush".equals(method)) {
                    getForegroundPush(targetObject, jsonParam);
                }
            }
        });
        return "";
    }

}
