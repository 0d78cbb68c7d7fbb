/*
 * Turns string-keyed JSON requests into calls on the static com.galvivo.Configuration API, and
 * turns its answers back into JSON text. The getters share one pattern. Each builds a base object
 * with HivePlugin.createResponse(null, request), adds the library value under the method's own
 * name inside a try, and returns the text, so any failure leaves only the base object. The setters
 * read the value stored in the request under the method's own name, using org.json opt* readers
 * that give a default ("", false, 0 or NaN) when the key is missing, and pass it straight to the
 * library. No state is kept between calls, so calls may come in any order.
 */
package com.galvivo.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin-side bridge onto com.galvivo.Configuration. Every getter answers with a JSON string built on
 * HivePlugin.createResponse, under a key equal to the method name. Every setter returns an empty
 * string and reports nothing back, except that setPermissions answers a failure when its value
 * cannot be read.
 */
public class Configuration {
    private ICallEngine callEngine;
    public Configuration(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Builds one snapshot from the map returned by com.galvivo.Configuration.getConfiguration(). Any
     * exception inside the try is swallowed, so the caller may receive the base response without a
     * "getConfiguration" key.
     */
    public String getConfiguration(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            JSONObject configuration = new JSONObject();
            Map<String, Object> sc = com.galvivo.Configuration.getConfiguration();
            // The SDK version comes from its own library call, not from the map, so it is present
            // even when the map lacks the other settings.
            configuration.put("hiveSDKVersion", com.galvivo.Configuration.getHiveSDKVersion());
            // A key absent from the map yields null, and org.json's put with a null value removes
            // the key instead of storing null. Settings the map does not hold therefore simply do
            // not appear in the snapshot.
            configuration.put("appId", sc.get("appId"));
            configuration.put("serverId", sc.get("serverId"));
            configuration.put("zone", sc.get("zone"));
            configuration.put("useLog", sc.get("useLog"));
            // The output key is useAgeGateU13 while the map key is ageGateU13, so callers reading
            // the snapshot must use the first name.
            configuration.put("useAgeGateU13", sc.get("ageGateU13"));
            configuration.put("gameLanguage", sc.get("gameLanguage"));
            configuration.put("permissions", sc.get("permissions"));
            configuration.put("company", sc.get("company"));
            configuration.put("channel", sc.get("channel"));
            configuration.put("market", sc.get("market"));
            configuration.put("httpConnectTimeout", sc.get("httpConnectTimeout"));
            configuration.put("httpReadTimeout", sc.get("httpReadTimeout"));
            configuration.put("maxGameLogSize", sc.get("maxGameLogSize"));
            configuration.put("trackers", sc.get("trackers"));
            configuration.put("systemUI", sc.get("systemUI"));


            // The snapshot is attached only after every field is filled, so an exception anywhere
            // above leaves the response without it rather than with half of it.
            ret.put("getConfiguration", configuration);
        } catch (Exception e) {
        }
        return ret.toString();
    }

    public String getHiveSDKVersion(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            String sdkVersion = com.galvivo.Configuration.getHiveSDKVersion();
            ret.put("getHiveSDKVersion", sdkVersion);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String getReferenceSDKVersion(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            String referenceSDKVersion = com.galvivo.Configuration.getReferenceSDKVersion();
            ret.put("getReferenceSDKVersion", referenceSDKVersion);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String getAppId(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            String appId = com.galvivo.Configuration.getAppId();
            ret.put("getAppId", appId);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setAppId(String callback, JSONObject jsonObject) {
        // optString gives "" when the key is missing, so a request without a value still calls
        // setAppId, with an empty string; the same holds for serverId and company below.
        String appId = jsonObject.optString("setAppId");
        com.galvivo.Configuration.setAppId(appId);
        return "";
    }


    public String getZone(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            // name() returns the enum constant's declared name, which is the form setZone feeds
            // back to valueOf. A null zone throws here and the getZone key is left out.
            String zone = com.galvivo.Configuration.getZone().name();
            ret.put("getZone", zone);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setZone(String callback, JSONObject jsonObject) {
        // Upper-casing with Locale.US keeps the mapping fixed: under a Turkish default locale "i"
        // would become a dotted capital İ, and valueOf would match no constant. A missing key
        // gives "", and valueOf then throws IllegalArgumentException, which nothing here catches.
        com.galvivo.Configuration.setZone(com.galvivo.Configuration.ZoneType.valueOf(jsonObject.optString("setZone").toUpperCase(Locale.US)));
        return "";
    }


    public String getServerId(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            String serverId = com.galvivo.Configuration.getServerId();
            ret.put("getServerId", serverId);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setServerId(String callback, JSONObject jsonObject) {
        String serverId = jsonObject.optString("setServerId");
        com.galvivo.Configuration.setServerId(serverId);
        return "";
    }


    /**
     * Unlike the getters, the reply is a bare JSONObject without the createResponse envelope. It
     * carries only the String returned by setGameLanguage.
     */
    public String setGameLanguage(String callback, JSONObject jsonObject) {
        String gameLanguage = jsonObject.optString("setGameLanguage");
        JSONObject ret = new JSONObject();
        try {
            String language = com.galvivo.Configuration.setGameLanguage(gameLanguage);
            // If setGameLanguage returns null, put removes the key and the reply is "{}".
            ret.put("setGameLanguage", language);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String getUseLog(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            boolean useLog = com.galvivo.Configuration.getUseLog();
            ret.put("getUseLog", useLog);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setUseLog(String callback, JSONObject jsonObject) {
        // optBoolean reads false for a missing key and also accepts the strings "true" or "false"
        // in any case, so {"setUseLog":"TRUE"} turns logging on.
        boolean useLog = jsonObject.optBoolean("setUseLog");
        com.galvivo.Configuration.setUseLog(useLog);
        return "";
    }


    public String getAgeGateU13(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            boolean ageGateU13 = com.galvivo.Configuration.getAgeGateU13();
            ret.put("getAgeGateU13", ageGateU13);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setAgeGateU13(String callback, JSONObject jsonObject) {
        // A missing key switches the gate off, because optBoolean defaults to false.
        boolean ageGateU13 = jsonObject.optBoolean("setAgeGateU13");
        com.galvivo.Configuration.setAgeGateU13(ageGateU13);
        return "";
    }


    public String getPermissions(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            Map<com.galvivo.Configuration.HIVEPermissionType, Object> permissions = com.galvivo.Configuration.getPermissions();
            JSONObject permissionsJson = new JSONObject();
            // Each enum key is written as its toString() text. setPermissions reads keys back with
            // valueOf, which matches only constant names.
            for (com.galvivo.Configuration.HIVEPermissionType type : permissions.keySet()) {
                // A value that is not a Boolean throws ClassCastException, which the catch
                // absorbs, so the whole getPermissions key is dropped rather than just one entry.
                Boolean requested = (Boolean) permissions.get(type);
                permissionsJson.put(type.toString(), requested);
            }
            ret.put("getPermissions", permissionsJson);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setPermissions(String callback, JSONObject jsonObject) {
        // Entries collect here and reach the library only after the loop finishes, so the early
        // return on a JSONException discards any entries already read.
        Map<com.galvivo.Configuration.HIVEPermissionType, Object> permissions = new HashMap<com.galvivo.Configuration.HIVEPermissionType, Object>();
        try {
            // The permission map travels as JSON text inside a string value, e.g.
            // {"setPermissions":"{\"KEY\":true}"}, and is parsed a second time here. A missing key
            // makes getString throw JSONException, which ends in the invalid-parameter reply.
            JSONObject permissionsJson = new JSONObject(jsonObject.getString("setPermissions"));
            Iterator<?> keys = permissionsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                // A JSONException (a value that does not parse or is not boolean) is caught below
                // and answers an invalid-parameter result; no permissions are set. An unknown key
                // makes valueOf throw IllegalArgumentException, which is not caught.
                boolean requested = permissionsJson.getBoolean(key);
                permissions.put(com.galvivo.Configuration.HIVEPermissionType.valueOf(key), requested);
            }
        } catch (JSONException e) {
            // This failure path is the only one here that wraps a ResultAPI error in the
            // createResponse envelope; the exception's text becomes the message.
            return HivePlugin.createResponse(new com.galvivo.ResultAPI(com.galvivo.ResultAPI.INVALID_PARAMETER, com.galvivo.ResultAPI.Code.CommonInvalidParameter, String.valueOf(e)), jsonObject).toString();
        }
        // A successful call returns "" with no confirmation, so the caller cannot tell success
        // from a silent library-side rejection.
        com.galvivo.Configuration.setPermissions(permissions);
        return "";
    }


    public String getCompany(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            String company = com.galvivo.Configuration.getCompany();
            ret.put("getCompany", company);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setCompany(String callback, JSONObject jsonObject) {
        String company = jsonObject.optString("setCompany");
        com.galvivo.Configuration.setCompnay(company);
        return "";
    }


    public String getChannel(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            String channel = com.galvivo.Configuration.getChannel();
            ret.put("getChannel", channel);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String getHttpConnectTimeout(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            int timeout = com.galvivo.Configuration.getHttpConnectTimeout();
            ret.put("getHttpConnectTimeout", timeout);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setHttpConnectTimeout(String callback, JSONObject jsonObject) {
        // optInt gives 0 for a missing or unreadable value, and that 0 goes to the library
        // unchecked. A numeric string such as "30" is read as 30.
        int timeout = jsonObject.optInt("setHttpConnectTimeout");
        com.galvivo.Configuration.setHttpConnectTimeout(timeout);
        return "";
    }


    public String getHttpReadTimeout(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            int timeout = com.galvivo.Configuration.getHttpReadTimeout();
            ret.put("getHttpReadTimeout", timeout);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setHttpReadTimeout(String callback, JSONObject jsonObject) {
        int timeout = jsonObject.optInt("setHttpReadTimeout");
        com.galvivo.Configuration.setHttpReadTimeout(timeout);
        return "";
    }


    public String getMaxGameLogSize(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            long maxGameLogSize = com.galvivo.Configuration.getMaxGameLogSize();
            ret.put("getMaxGameLogSize", maxGameLogSize);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setMaxGameLogSize(String callback, JSONObject jsonObject) {
        int maxGameLogSize = jsonObject.optInt("setMaxGameLogSize");
        com.galvivo.Configuration.setMaxGameLogSize(maxGameLogSize);
        return "";
    }


    public String getMarket(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            String market = com.galvivo.Configuration.getMarket();
            ret.put("getMarket", market);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String getHiveCountry(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            String hiveCountry = com.galvivo.Configuration.getHiveCountry();
            ret.put("getHiveCountry", hiveCountry);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String getTrackers(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            List<com.galvivo.Analytics.Tracker> trackerList = com.galvivo.Configuration.getTrackers();
            // Tracker objects go into the array as they are, not field by field the way
            // setTrackers reads them. Their output form is whatever the JSON library writes for a
            // non-JSON value.
            JSONArray trackers = new JSONArray();
            // A null list throws inside the try and drops the getTrackers key, while an empty list
            // gives [].
            for (com.galvivo.Analytics.Tracker tracker : trackerList) {
                trackers.put(tracker);
            }
            ret.put("getTrackers", trackers);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    /**
     * Each element of "setTrackers" is an object with trackingType (the constant name, e.g.
     * "ADJUST"), name, id and key. A JSONException stops the loop and setTrackers still gets the
     * trackers read so far; a missing key sets an empty list. An unknown trackingType makes valueOf
     * throw IllegalArgumentException, which is not caught, and nothing is set.
     */
    public String setTrackers(String callback, JSONObject jsonObject) {
        List<com.galvivo.Analytics.Tracker> trackers = new ArrayList<com.galvivo.Analytics.Tracker>();
        try {
            JSONArray arr = jsonObject.getJSONArray("setTrackers");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject trackerJson = arr.getJSONObject(i);
                // getString makes trackingType required. name, id and key fall back to "" when
                // absent.
                trackers.add(new com.galvivo.Analytics.Tracker(com.galvivo.Analytics.TrackingType.valueOf(trackerJson.getString("trackingType")),
                        trackerJson.optString("name"), trackerJson.optString("id"), trackerJson.optString("key")));
            }
        } catch (JSONException e) {
        }
        com.galvivo.Configuration.setTrackers(trackers);
        return "";
    }


    public String getQQAppId(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            String qqAppId = com.galvivo.Configuration.getQQAppId();
            ret.put("getQQAppId", qqAppId);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String getSystemUI(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            int systemUI = com.galvivo.Configuration.getSystemUI();
            ret.put("getSystemUI", systemUI);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setSystemUI(String callback, JSONObject jsonObject) {
        // A missing value is read as 0 and passed on, as with the other int setters below.
        int systemUI = jsonObject.optInt("setSystemUI");
        com.galvivo.Configuration.setSystemUI(systemUI);
        return "";
    }


    public String getAnalyticsSendLimit(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            int limit = com.galvivo.Configuration.getAnalyticsSendLimit();
            ret.put("getAnalyticsSendLimit", limit);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setAnalyticsSendLimit(String callback, JSONObject jsonObject) {
        int limit = jsonObject.optInt("setAnalyticsSendLimit");
        com.galvivo.Configuration.setAnalyticsSendLimit(limit);
        return "";
    }


    public String getAnalyticsQueueLimit(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            int limit = com.galvivo.Configuration.getAnalyticsQueueLimit();
            ret.put("getAnalyticsQueueLimit", limit);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setAnalyticsQueueLimit(String callback, JSONObject jsonObject) {
        int limit = jsonObject.optInt("setAnalyticsQueueLimit");
        com.galvivo.Configuration.setAnalyticsQueueLimit(limit);
        return "";
    }


    public String getAnalyticsSendCycleSeconds(String callback, JSONObject jsonObject) {
        JSONObject ret = HivePlugin.createResponse(null, jsonObject);
        try {
            float seconds = com.galvivo.Configuration.getAnalyticsSendCycleSeconds();
            // The float widens to double when stored, so a cycle of 0.1f is written as
            // 0.10000000149011612.
            ret.put("getAnalyticsSendCycleSeconds", seconds);
        } catch (Exception e) {
        }
        return ret.toString();
    }


    public String setAnalyticsSendCycleSeconds(String callback, JSONObject jsonObject) {
        // optDouble returns NaN for a missing key and the float cast keeps NaN, so an absent value
        // sends NaN to the library. A value of 2.5 arrives as 2.5f.
        double seconds = jsonObject.optDouble("setAnalyticsSendCycleSeconds");
        com.galvivo.Configuration.setAnalyticsSendCycleSeconds((float) seconds);
        return "";
    }


}
