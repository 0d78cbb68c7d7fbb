/*
 * Forwards string-named calls from the engine to the SDK's Google achievement, leaderboard and
 * player-id functions. executeNative runs the four update calls (reveal, unlock, increment, submit
 * score) directly on the calling thread. It posts the other three to the UI thread of the most
 * recent activity. Every method returns an empty string; results, when requested, come back as
 * JSON strings through callEngine to targetObject.
 */
package com.galvivo.plugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class ProviderGoogle {
    /**
     * Receives every asynchronous result string; it is set once in the constructor.
     */
    private ICallEngine callEngine;

    public ProviderGoogle(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * The handler key only selects the overload. When it is missing or empty, the SDK call gets no
     * listener and the engine never hears back. Any non-empty value registers a listener that
     * reports the ResultAPI. A missing achievementId is passed as an empty string.
     */
    public String achievementsReveal(final String targetObject, final JSONObject jsonParam) {
        String achievementId = jsonParam.optString("achievementId");
        if (TextUtils.isEmpty(jsonParam.optString("handler"))) {
            com.galvivo.ProviderGoogle.achievementsReveal(achievementId);
        } else {
            com.galvivo.ProviderGoogle.achievementsReveal(achievementId, new com.galvivo.ProviderGoogle.GoogleAchievementsListener() {
                @Override
                public void onAchievementsResult(ResultAPI result) {
                    String resultJSON = HivePlugin.createResponse(result, jsonParam).toString();
                    callEngine.callEngine(targetObject,resultJSON);
                }
            });
        }

        return "";
    }

    /**
     * Uses the same handler rule as achievementsReveal: an empty or missing handler means no
     * result is reported.
     */
    public String achievementsUnlock(final String targetObject, final JSONObject jsonParam) {
        String achievementId = jsonParam.optString("achievementId");

        if (TextUtils.isEmpty(jsonParam.optString("handler"))) {
            com.galvivo.ProviderGoogle.achievementsUnlock(achievementId);
        } else {
            com.galvivo.ProviderGoogle.achievementsUnlock(achievementId, new com.galvivo.ProviderGoogle.GoogleAchievementsListener() {
                @Override
                public void onAchievementsResult(ResultAPI result) {
                    String resultJSON = HivePlugin.createResponse(result, jsonParam).toString();
                    callEngine.callEngine(targetObject,resultJSON);
                }
            });
        }
        return "";
    }

    /**
     * value comes from optInt, so a missing or non-numeric value becomes 0 and a fractional one is
     * truncated (2.7 gives 2). The handler key decides whether a result is reported, as in
     * achievementsReveal.
     */
    public String achievementsIncrement(final String targetObject, final JSONObject jsonParam) {
        String incrementalAchievementId = jsonParam.optString("incrementalAchievementId");
        int value = jsonParam.optInt("value");

        if (TextUtils.isEmpty(jsonParam.optString("handler"))) {
            com.galvivo.ProviderGoogle.achievementsIncrement(incrementalAchievementId, value);
        } else {
            com.galvivo.ProviderGoogle.achievementsIncrement(incrementalAchievementId, value, new com.galvivo.ProviderGoogle.GoogleAchievementsListener() {
                @Override
                public void onAchievementsResult(ResultAPI result) {
                    String resultJSON = HivePlugin.createResponse(result, jsonParam).toString();
                    callEngine.callEngine(targetObject,resultJSON);
                }
            });
        }
        return "";
    }

    /**
     * A listener is always registered, so the engine gets a response whatever the handler key
     * holds.
     */
    public String showAchievements(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.showAchievements(new com.galvivo.ProviderGoogle.GoogleAchievementsListener() {
            @Override
            public void onAchievementsResult(ResultAPI result) {
                String resultJSON = HivePlugin.createResponse(result, jsonParam).toString();
                callEngine.callEngine(targetObject,resultJSON);
            }
        });
        return "";
    }

    /**
     * score is read with optLong and is 0 when absent; the handler key controls reporting as in
     * the achievement calls.
     */
    public String leaderboardsSubmitScore(final String targetObject, final JSONObject jsonParam) {
            String leaderboardId = jsonParam.optString("leaderboardId");
            long score = jsonParam.optLong("score");

        if (TextUtils.isEmpty(jsonParam.optString("handler"))) {
            com.galvivo.ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score);
            } else {
                com.galvivo.ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, new com.galvivo.ProviderGoogle.GoogleLeaderboardsListener() {
                    @Override
                    public void onLeaderboardsResult(ResultAPI result) {
                        String resultJSON = HivePlugin.createResponse(result, jsonParam).toString();
                        callEngine.callEngine(targetObject,resultJSON);
                    }
                });
            }
        return "";
    }

    /**
     * Like showAchievements, this always reports back, regardless of the handler key.
     */
    public String showLeaderboards(final String targetObject, final JSONObject jsonParam) {
     com.galvivo.ProviderGoogle.showLeaderboards(new com.galvivo.ProviderGoogle.GoogleLeaderboardsListener() {
            @Override
         public void onLeaderboardsResult(ResultAPI result) {
             String resultJSON = HivePlugin.createResponse(result, jsonParam).toString();
             callEngine.callEngine(targetObject, resultJSON);
         }
            });

        return "";
    }

    /**
     * The id and auth code are Base64-encoded before sending. If googlePlayerId is null,
     * getBase64encode throws NullPointerException, and the inner catch absorbs it before either
     * field is added. A null authCode loses only the authCode field.
     */
    public String getGooglePlayerId(final String targetObject, final JSONObject jsonParam){
        try {
            com.galvivo.ProviderGoogle.getGooglePlayerId(new com.galvivo.ProviderGoogle.GooglePlayerIdListener() {
                @Override
                public void onPlayerIdResult(ResultAPI result, String googlePlayerId, String authCode) {
                    JSONObject resultJSON = HivePlugin.createResponse(result, jsonParam);
                    try {
                        resultJSON.put("googlePlayerId", getBase64encode(googlePlayerId));
                        resultJSON.put("authCode", getBase64encode(authCode));

                    }catch (Exception e){}

                    final String stringResult = resultJSON.toString();
                    callEngine.callEngine(targetObject,stringResult);
                }
            });
        }catch (Exception e){}
        return "";
    }

    /**
     * Encodes the UTF-8 bytes as standard Base64 with NO_WRAP, so no line breaks are inserted; for
     * example, abc becomes YWJj. The input must not be null.
     */
    private String getBase64encode(String s){
        String encoded = "";

        try{
            encoded = Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    /**
     * The four update calls run directly on the caller's thread. The rest need a recent activity
     * and are posted to its UI thread. Every path returns an empty string, and a name matching
     * nothing is ignored.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if("achievementsReveal".equals(method)){
            return achievementsReveal(targetObject, jsonParam);
        }else if("achievementsUnlock".equals(method)){
            return achievementsUnlock(targetObject, jsonParam);
        }else if("achievementsIncrement".equals(method)) {
            return achievementsIncrement(targetObject, jsonParam);
        }else if("leaderboardsSubmitScore".equals(method)){
            return leaderboardsSubmitScore(targetObject, jsonParam);
        }

        Activity recentActivity = HiveActivity.getRecentActivity();
        // With no recent activity the request is logged and dropped, so no callback follows.
        if(recentActivity == null){
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        recentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if("showAchievements".equals(method)){
                    showAchievements(targetObject, jsonParam);
                }else if("showLeaderboards".equals(method)){
                    showLeaderboards(targetObject, jsonParam);
                }else if("getGooglePlayerId".equals(method)) {
                    getGooglePlayerId(targetObject, jsonParam);
                }
            }
        });

        return "";
    }
}
