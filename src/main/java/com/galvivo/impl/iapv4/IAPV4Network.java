package com.galvivo.impl.iapv4;

import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network side of IAP v4: requests to the IAP server and the helpers that build their JSON
 * bodies.
 */
public class IAPV4Network {

    /**
     * Answer of requestMarketPidList: the market id (IAPV4Type value) chosen for the app and its
     * one-time and subscription product ids. The lists are never null.
     */
    public interface MarketPidListListener {
        void onMarketPidList(ResultAPI result, int marketId, List<String> marketPidList, List<String> marketSubscriptionPidList);
    }

    /**
     * Value to put into a JSON body: a null value is sent as JSON null instead of dropping the key.
     */
    public static Object checkNull(String value) {
        return value != null ? value : JSONObject.NULL;
    }

    /**
     * Asks the IAP server which market the app sells on and its product ids. The answer arrives on
     * the HTTP thread.
     */
    public static void requestMarketPidList(final MarketPidListListener listener) {
        JSONObject data = new JSONObject();
        // A failing put is only logged, and the request is still sent with the keys written so
        // far.
        try {
            AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
            data.put("appid", checkNull(ConfigurationImpl.getInstance().getAppId()));
            data.put("vid", checkNull(account != null ? account.vid : null));
            data.put("market", checkNull(ConfigurationImpl.getInstance().getMarket()));
            data.put("os", "A");
        } catch (Exception e) {
            LoggerImpl.wB(null, "[HiveIAP] market pid list body exception: " + e.toString());
        }

        new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.IAPV4) + "/market/pid").requestHttp(data, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                // The lists are created before any check, so even failure answers hand over empty
                // lists, never null.
                List<String> pidList = new ArrayList<String>();
                List<String> subscriptionPidList = new ArrayList<String>();
                if (result.isFailure()) {
                    // Failures always answer market id 0.
                    listener.onMarketPidList(new ResultAPI(ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] market pid list network error: " + result.message), 0, pidList, subscriptionPidList);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.content);
                    // A missing code counts as -1, so only an explicit 0 is success.
                    if (json.optInt("code", -1) != 0) {
                        listener.onMarketPidList(new ResultAPI(ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] market pid list error: " + json.optString("message")), 0, pidList, subscriptionPidList);
                        return;
                    }
                    // A missing array leaves its list empty and is not an error.
                    readList(json.optJSONArray("market_pid_list"), pidList);
                    readList(json.optJSONArray("market_subscription_pid_list"), subscriptionPidList);
                    // A missing market_id gives 0, the same id the failure answers carry.
                    listener.onMarketPidList(new ResultAPI(), json.optInt("market_id"), pidList, subscriptionPidList);
                } catch (Exception e) {
                    listener.onMarketPidList(new ResultAPI(ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] market pid list response error: " + e.toString()), 0, pidList, subscriptionPidList);
                }
            }
        });
    }

    /**
     * Elements are appended to list; a non-string element is added as its text, so 1001 becomes
     * "1001".
     */
    private static void readList(JSONArray array, List<String> list) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
    }
}
