/*
 * Builds the JSON bodies for the auth and provisioning server calls and turns the replies into
 * typed result objects. Each request method gathers values from the Property store (device id,
 * saved player JSON, stored agreement array), ConfigurationImpl, Android and AuthV4Verifier. It
 * fills a JSONObjectCI with checkNull-wrapped values and hands the string to a new HttpClient,
 * together with the SHA256 hash type and the caller's listener. The nested Response class maps the
 * server's result_code to a ResultAPI. Each subclass parses its data section only when that
 * mapping succeeded, and turns the result into an error when parsing fails. Several reply parsers
 * also persist the age-gate flag through setAgeGateU13, and provisionIntegration and provisionSet
 * build and send their request on a new thread.
 */
package com.galvivo.impl.authv4;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.Const;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.auth.MaintenanceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthV4Network
{
    /**
     * Eagerly created single instance. The private constructor keeps callers on getInstance, and
     * the class has no instance fields, so every request method depends only on its arguments and
     * on the shared stores it reads.
     */
    private static AuthV4Network authV4Network= new AuthV4Network();
    private AuthV4Network() {}
    public static AuthV4Network getInstance()
    {
        return authV4Network;
    }

    /**
     * Turns a null or empty string into JSONObject.NULL so the key still appears in the body with
     * an explicit JSON null. Putting a plain null into an org.json object removes the key instead.
     * Example: an empty device id yields "did": null, while "abc" passes through unchanged.
     * Non-empty strings are returned as the same String object, so the JSON value type stays a
     * string.
     */
    public static Object checkNull(String value)
    {
        if(TextUtils.isEmpty(value))
        {
            return JSONObject.NULL;
        }
        return value;
    }

    /**
     * Synchronized on the class so that two reply parsers on different threads cannot interleave
     * the set and the write. The flag is stored as the text "true" or "false" and written to disk
     * before ConfigurationImpl is updated. A reader of ConfigurationImpl therefore sees the new
     * value only after it has been persisted.
     */
    protected static synchronized void setAgeGateU13(boolean value) {
        Property.getInstance().setValue("authv4.age_gate_u13", String.valueOf(value));
        Property.getInstance().writeProperties();
        ConfigurationImpl.getInstance().setAgeGateU13(value);
    }

    //AuthV4 SignIn
    public void authSignIn(HttpClient.HttpRequestListener httpListener)
    {
        // Sends the first-step sign-in request: device and app context plus any stored agreement
        // array, with no player id and no Authorization header. The reply is meant for
        // ResponseAuthSignIn, which takes the new player token from the reply's Authorization
        // header.
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        Property property = Property.getInstance();
        String deviceID = Property.getInstance().getValue("authv4.did");
        String agreement = property.getValue("authv4.agreement_agreed_data");
        // The stored agreement must be a JSON array string. Empty or missing text leaves this
        // null, and malformed text is only logged; both cases send "agreement": null rather than
        // omitting the key.
        JSONArray agreementData = null;
        try {
            if(!TextUtils.isEmpty(agreement)) {
                agreementData = new JSONArray(agreement);
            }
        }
        catch (Exception e)
        {
            LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }

        JSONObject data= new JSONObjectCI();
        // All puts share one try block. If one put throws, the keys after it are skipped, and the
        // body built up to that point is still serialized and sent below.
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceID));
            data.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
            data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            // os_api_level is put as returned, without checkNull, so its JSON type follows
            // whatever Android.getOSVersionCode returns.
            data.put("os_api_level", Android.getOSVersionCode());
            // The os field is the fixed literal "A", the same value used by every request in this
            // class that sends an os field.
            data.put("os", "A");
            data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));
            if(agreementData != null)
                data.put("agreement", agreementData);
            else
                data.put("agreement", JSONObject.NULL);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString= data.toString();

        // The endpoint is the base URL registered in UrlManager under the AUTHV4 key plus a fixed
        // path. The same pattern, with the PROVISION key, is used for the provisioning calls.
        new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signin").requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }

    //AuthV4 SignInPlayer
    public void authSignInPlayer(HttpClient.HttpRequestListener httpListener)
    {
        // Signs in again as the previously saved player. Unlike authSignIn, the player comes from
        // the JSON stored under "authv4.player_info_json", not from AuthV4Impl's in-memory state.
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        Property property = Property.getInstance();
        String deviceID = property.getValue("authv4.did");
        // A missing or undecodable saved player is treated as corrupt state. The property is
        // blanked and written, so later calls do not retry the same data.
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(property.getValue("authv4.player_info_json"));
        if(playerInfo == null)
        {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();

            // The failure is reported synchronously on the calling thread, with code value -1 and
            // a null response object, and no request is made. Listeners must therefore accept a
            // null second argument.
            httpListener.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null);
            return;
        }

        String agreement = property.getValue("authv4.agreement_agreed_data");
        JSONArray agreementData = null;
        try {
            if(!TextUtils.isEmpty(agreement)) {
                agreementData = new JSONArray(agreement);
            }
        }
        catch (Exception e)
        {
            LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }


        JSONObject data= new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceID));
            data.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
            data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            data.put("os_api_level", Android.getOSVersionCode());
            data.put("os", "A");
            data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));
            // player_id is sent as the raw number from the saved player, not through checkNull.
            data.put("player_id", playerInfo.playerId);
            if(agreementData != null)
                data.put("agreement", agreementData);
            else
                data.put("agreement", JSONObject.NULL);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString= data.toString();

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signinplayer");
        // The saved player token authorizes this call. The server identifies the player by both
        // this header and the player_id in the body.
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }

    /**
     * Signs in through an external identity provider. The provider user id and an optional
     * provider app id come from the caller, and the provider token comes from the ProviderImpl
     * registered for the type.
     */
    public void authSignInIDP(AuthV4.ProviderType providerType, String providerUserId, String idpAppId, HttpClient.HttpRequestListener httpListener)
    {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        Property property = Property.getInstance();
        String deviceID = property.getValue("authv4.did");
        // When no ProviderImpl exists for the type, providerToken stays null and is sent as
        // "idp_token": null. The request is still made.
        ProviderImpl providerImpl = ProviderImpl.getInstance(providerType);
        String providerToken = null;

        if(providerImpl != null) {
            providerToken = providerImpl.getUserToken();
        }

        String agreement = property.getValue("authv4.agreement_agreed_data");
        JSONArray agreementData = null;
        try {
            if(!TextUtils.isEmpty(agreement)) {
                agreementData = new JSONArray(agreement);
            }
        }
        catch (Exception e)
        {
            LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }

        JSONObject data= new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceID));
            data.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
            data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            data.put("os_api_level", Android.getOSVersionCode());
            data.put("os", "A");
            data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));
            // providerType must not be null, since getValue is called on it directly. Its value is
            // what the server receives as idp_id.
            data.put("idp_id", AuthV4Network.checkNull(providerType.getValue()));
            data.put("idp_user_id", AuthV4Network.checkNull(providerUserId));
            data.put("idp_token", AuthV4Network.checkNull(providerToken));
            data.put("idp_appid", AuthV4Network.checkNull(idpAppId));
            if(agreementData != null)
                data.put("agreement", agreementData);
            else
                data.put("agreement", JSONObject.NULL);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString= data.toString();

        // No Authorization header is added, because this is a sign-in that produces a new player
        // token. The reply is meant for ResponseAuthSignInIDP.
        new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signinidp").requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }


    public void idp(HttpClient.HttpRequestListener httpListener)
    {
        // Asks for the identity providers available to this device and app. The body matches
        // authSignIn field for field and is posted to /idp; ResponseIDP reads the reply.
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        Property property = Property.getInstance();
        String deviceID = property.getValue("authv4.did");
        String agreement = property.getValue("authv4.agreement_agreed_data");
        JSONArray agreementData = null;
        try {
            if(!TextUtils.isEmpty(agreement)) {
                agreementData = new JSONArray(agreement);
            }
        }
        catch (Exception e)
        {
            LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }

        JSONObject data= new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceID));
            data.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
            data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            data.put("os_api_level", Android.getOSVersionCode());
            data.put("os", "A");
            data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));
            if(agreementData != null)
                data.put("agreement", agreementData);
            else
                data.put("agreement", JSONObject.NULL);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString= data.toString();

        new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/idp").requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }

    /**
     * Convenience overload: a null idpAppId is sent as "idp_appid": null through checkNull.
     */
    public void authConnect(AuthV4.ProviderType providerType, String providerUserId, HttpClient.HttpRequestListener httpListener)
    {
        authConnect(providerType, providerUserId, null, httpListener);
    }

    /**
     * Links a provider account to the current player. The player comes from AuthV4Impl's in-memory
     * state, not from the saved JSON. The provider token is fetched the same way as in
     * authSignInIDP.
     */
    public void authConnect(AuthV4.ProviderType providerType, String providerUserId, String idpAppId, HttpClient.HttpRequestListener httpListener)
    {
        ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();
        String deviceId= Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo= AuthV4Impl.getInstance().getPlayerInfo();
        ProviderImpl providerImpl= ProviderImpl.getInstance(providerType);
        String providerToken= null;

        if(providerImpl != null)
            providerToken= providerImpl.getUserToken();

        JSONObject data= new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceId));
            data.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
            data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            data.put("os_api_level", Android.getOSVersionCode());
            data.put("os", "A");
            data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));
            data.put("idp_id", AuthV4Network.checkNull(providerType.getValue()));
            data.put("idp_user_id", AuthV4Network.checkNull(providerUserId));
            data.put("idp_token", AuthV4Network.checkNull(providerToken));

            // With no current player, player_id is omitted entirely, not sent as null, and the
            // Authorization header below is also skipped.
            if(playerInfo != null)
                data.put("player_id", playerInfo.playerId);
            data.put("idp_appid", AuthV4Network.checkNull(idpAppId));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString = data.toString();

        // A conflict reply to this call, result_code 1002, is decoded by ResponseAuthConnect into
        // the player that already owns the provider account.
        HttpClient httpClient= new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/connect");
        if(playerInfo != null)
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }

    public void authDisconnect(AuthV4.ProviderType providerType, String providerUserId, HttpClient.HttpRequestListener httpListener)
    {
        authDisconnect(providerType, providerUserId, null, httpListener);
    }

    /**
     * Unlinks a provider account from the current player. The fields match authConnect except that
     * no provider token is read or sent.
     */
    public void authDisconnect(AuthV4.ProviderType providerType, String providerUserId, String idpAppId, HttpClient.HttpRequestListener httpListener)
    {
        ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();
        String deviceId= Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo= AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject data= new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceId));
            data.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
            data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            data.put("os_api_level", Android.getOSVersionCode());
            data.put("os", "A");
            data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));
            data.put("idp_id", AuthV4Network.checkNull(providerType.getValue()));
            data.put("idp_user_id", AuthV4Network.checkNull(providerUserId));
            if(playerInfo != null)
                data.put("player_id", playerInfo.playerId);
            data.put("idp_appid", AuthV4Network.checkNull(idpAppId));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString = data.toString();

        HttpClient httpClient= new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/disconnect");
        if(playerInfo != null)
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }

    //IDP 선택
    public void authSelectIDP(AuthV4.ProviderType providerType, String providerUserId, long playerId, HttpClient.HttpRequestListener httpListener)
    {
        // Resolves a provider conflict by naming which player should keep the provider account.
        // The top-level player_id is the current player from AuthV4Impl, while the nested player
        // object carries the playerId argument. Example: current player 100 choosing player 200
        // sends player_id 100 and player.player_id 200, with the same idp_id and idp_user_id in
        // both places.
        ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();
        String deviceId= Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo= AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject data= new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceId));
            data.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
            data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            data.put("os_api_level", Android.getOSVersionCode());
            data.put("os", "A");
            data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));
            data.put("idp_id", AuthV4Network.checkNull(providerType.getValue()));
            data.put("idp_user_id", AuthV4Network.checkNull(providerUserId));

            if(playerInfo != null)
                data.put("player_id", playerInfo.playerId);

            //IDP 정보
            JSONObject player= new JSONObject();
            // The nested object is a plain JSONObject, not JSONObjectCI, and playerId is a
            // primitive long, so it is always present even when 0.
            player.put("player_id", playerId);
            player.put("idp_id", AuthV4Network.checkNull(providerType.getValue()));
            player.put("idp_user_id", AuthV4Network.checkNull(providerUserId));

            data.put("player", player);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString = data.toString();

        // The Authorization header uses the current player's token when one exists; otherwise the
        // request is sent without it.
        HttpClient httpClient= new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/selectidp");
        if(playerInfo != null)
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }

    /**
     * Checks whether the current device or player is blocked. The reply goes to ResponseBlacklist,
     * whose block fields feed showBlacklistDialog.
     */
    public void blacklist(HttpClient.HttpRequestListener httpListener)
    {
        ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();
        String deviceId= Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo= AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject data= new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceId));
            data.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
            data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            data.put("os_api_level", Android.getOSVersionCode());
            data.put("os", "A");
            data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));

            if(playerInfo != null)
                data.put("player_id", playerInfo.playerId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString = data.toString();

        HttpClient httpClient= new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/blacklist");
        if(playerInfo != null)
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }


    /**
     * Asks which countries are blocked and whether maintenance applies, sending only the app id
     * and the device's clock. No device id or player is sent.
     */
    public void provisionBlockedCountry(HttpClient.HttpRequestListener httpListener)
    {
        ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();

        // timestamp is local wall-clock seconds, not UTC epoch seconds. Example: at UTC+9 the
        // offset is 32,400,000 ms. Epoch ms 1,700,000,000,000 then gives timestamp 1,700,032,400
        // and timezone_offset 32,400. getOffset is evaluated for the current instant, so daylight
        // saving time in effect now is included.
        long gmtTimeMillis= System.currentTimeMillis();
        int timeOffset= TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long localTimeMillis= gmtTimeMillis + timeOffset;

        JSONObject data= new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("timestamp", localTimeMillis / 1000L);
            data.put("timezone_offset", timeOffset / 1000);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString = data.toString();

        // Uses the PROVISION base URL. The reply is meant for ResponseProvisionBlockedCountry.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/get-blocked-country");
        httpClient.requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }

    /**
     * Fetches the agreement documents to show, along with the stored agreed array and phone-number
     * context. ResponseProvisionGetAgreement reads the reply.
     */
    public void provisionGetAgreement(HttpClient.HttpRequestListener httpListener)
    {
        Context context= Configuration.getContext();
        ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();
        String deviceId= Property.getInstance().getValue("authv4.did");
        String agreement = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray agreementData = null;
        try {
            if(!TextUtils.isEmpty(agreement)) {
                agreementData = new JSONArray(agreement);
            }
        }
        catch (Exception e)
        {
            LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }

        JSONObject data= new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceId));
            // is_exist_mdn is true only when internalGetMobileDeviceNumber returns a non-empty
            // string. The mdn value itself comes from the separate getMobileDeviceNumber call
            // below, so the two fields are derived independently.
            data.put("is_exist_mdn", !TextUtils.isEmpty(Android.internalGetMobileDeviceNumber(context)));
            data.put("mdn", AuthV4Network.checkNull(Android.getMobileDeviceNumber(context)));
            if(agreementData != null)
                data.put("agreement", agreementData);
            else
                data.put("agreement", JSONObject.NULL);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString = data.toString();

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/get-agreement");
        httpClient.requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }
    /**
     * Reply to provisionBlockedCountry: the base result plus a list of maintenance notices taken
     * from data.maintenance.
     */
    public static class ResponseProvisionBlockedCountry extends Response
    {
        // maintenance list
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList;

        public ResponseProvisionBlockedCountry(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        /**
         * The list is created only when the base result succeeded, so it stays null for any server
         * or network error. On success it is non-null, even when empty.
         */
        public ResponseProvisionBlockedCountry(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);

            if(isSuccess())
            {
                maintenanceInfoList= new ArrayList<AuthV4.AuthV4MaintenanceInfo>();

                try
                {
                    // getJSONObject throws when data is missing or is not an object. The outer
                    // catch then replaces the successful result with value -8 and
                    // AuthV4InvalidResponseData, and the list is left empty. The maintenance key
                    // itself is optional.
                    JSONObject dataJO= jsonObject.getJSONObject("data");
                    JSONArray maintenanceJA= dataJO.optJSONArray("maintenance");
                    if(maintenanceJA != null)
                    {
                        for(int i= 0; i < maintenanceJA.length(); i++)
                        {
                            // Array elements that are not objects are skipped silently.
                            JSONObject maintenanceJO= maintenanceJA.optJSONObject(i);
                            if(maintenanceJO == null)
                                continue;

                            // Each notice has its own try block, so a malformed notice is logged
                            // and dropped while the rest are still collected.
                            try
                            {
                                String title= maintenanceJO.optString("title");
                                String message= maintenanceJO.optString("message");

                                String button = maintenanceJO.optString("button");
                                int actionValue= maintenanceJO.optInt("action");
                                // A missing action reads as 0 through optInt and goes through the
                                // same lookup. Any code findValue does not recognize becomes DONE,
                                // so every notice has a usable action.
                                AuthV4.AuthV4MaintenanceActionType actionType= AuthV4.AuthV4MaintenanceActionType.findValue(actionValue);
                                if(actionType == null)
                                    actionType= AuthV4.AuthV4MaintenanceActionType.DONE;
                                String actionUrl= maintenanceJO.optString("url");
                                int remainingTime= maintenanceJO.optInt("remaining_time");

                                String startDate= maintenanceJO.optString("start_date");
                                String endDate= maintenanceJO.optString("end_date");

                                JSONArray buttonListJA;
                                // Without a button_list key, with an explicit JSON null, or with
                                // an empty array, the notice uses the constructor without extra
                                // buttons. A non-array value makes getJSONArray throw, and that
                                // whole notice is dropped by the per-notice catch.
                                if(!maintenanceJO.isNull("button_list") && (buttonListJA= maintenanceJO.getJSONArray("button_list")) != null && buttonListJA.length() >= 1)
                                {
                                    List<AuthV4.AuthV4MaintenanceExtraButton> extraButtonList= new ArrayList<AuthV4.AuthV4MaintenanceExtraButton>();
                                    for(int j= 0; j< buttonListJA.length(); j++)
                                    {
                                        // getJSONObject throws for a non-object element. Because
                                        // the catch is outside this loop, one bad button drops the
                                        // entire notice, not only that button.
                                        JSONObject buttonJO= buttonListJA.getJSONObject(j);
                                        if(buttonJO == null)
                                            continue;

                                        int buttonActionValue= buttonJO.optInt("action");
                                        AuthV4.AuthV4MaintenanceActionType buttonActionType= AuthV4.AuthV4MaintenanceActionType.findValue(buttonActionValue);
                                        if(buttonActionType == null)
                                            buttonActionType= AuthV4.AuthV4MaintenanceActionType.DONE;
                                        String buttonUrl= buttonJO.optString("url");
                                        String buttonText= buttonJO.optString("button");

                                        extraButtonList.add(new AuthV4.AuthV4MaintenanceExtraButton(buttonActionType, buttonUrl, buttonText));
                                    }

                                    // The extra-button list keeps the server's order. Buttons with
                                    // unknown actions are included with action DONE.
                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, actionType, actionUrl, remainingTime, startDate, endDate, extraButtonList));
                                }
                                else
                                {
                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, actionType, actionUrl, remainingTime, startDate, endDate));
                                }
                            }
                            catch (Exception ex)
                            {
                                LoggerImpl.wB(null, "ResponseProvisionBlockedCountry maintenance data exception: " + ex.toString());
                            }
                        }
                    }

                }
                catch (Exception ex)
                {
                    // The log line includes this.toString(), which dumps the parsed JSON for
                    // diagnosis. The replacement result makes isSuccess false for callers.
                    String invalidErrorMsg= "ResponseProvisionBlockedCountry Exception: " + ex.toString() + ", \n" + this.toString();
                    LoggerImpl.w(invalidErrorMsg);
                    LoggerImpl.wR(null, "ResponseProvisionGet Exception: " + ex.toString());

                    this.result= new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invaild ResponseProvisionBlockedCountry data: " + invalidErrorMsg);
                }

            }
        }
    }
    /**
     * Reply to provisionGetAgreement: the server-side country and company info, the agreement
     * list, any maintenance notices, an optional timezone, and the review URL for the terms
     * agreement.
     */
    public static class ResponseProvisionGetAgreement extends Response
    {
        /**
         * Marker meaning no company. The parser below does not apply it: a missing company_index
         * reads as 0 through optInt.
         */
        public final static int COMPANY_INDEX_NONE = -1;

        public String hiveCountry;
        public int company_index;
        public String company;
        /**
         * Set only from an agreement of type "terms" with a non-empty review_url; otherwise it
         * stays null.
         */
        public String reviewUrl;

        // agreement list
        public ArrayList<AuthV4Impl.Agreement> agreementList;
        // maintenance list
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList;

        // Timezone
        public ConfigurationImpl.HiveTimeZone timezone= null;

        public ResponseProvisionGetAgreement(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        /**
         * Both lists are created only on a successful base result, so they are null after any
         * error and non-null, possibly empty, on success.
         */
        public ResponseProvisionGetAgreement(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);

            if(isSuccess())
            {
                agreementList= new ArrayList<AuthV4Impl.Agreement>();
                maintenanceInfoList= new ArrayList<AuthV4.AuthV4MaintenanceInfo>();

                try
                {
                    JSONObject dataJO= jsonObject.getJSONObject("data");
                    // hiveCountry is read before the agreement loop because each Agreement object
                    // is built with it.
                    hiveCountry= dataJO.optString("hive_country");
                    company_index = dataJO.optInt("company_index");
                    company = dataJO.optString("company");

                    // agreement
                    JSONArray agreementJA= dataJO.optJSONArray("agreement");
                    if(agreementJA != null)
                    {
                        for(int i= 0; i < agreementJA.length(); i++)
                        {
                            JSONObject agreementJO= agreementJA.optJSONObject(i);
                            // OPTION is the fallback view mode, used when view_mode is missing or
                            // not recognised by getViewMode.
                            AuthV4Impl.Agreement.ViewMode defaultViewMode = AuthV4Impl.Agreement.ViewMode.OPTION;
                            if(agreementJO == null)
                                continue;
                            try
                            {

                                boolean show= agreementJO.optBoolean("show");
                                String vm = agreementJO.optString("view_mode");
                                AuthV4Impl.Agreement.ViewMode viewMode = AuthV4Impl.Agreement.ViewMode.getViewMode(vm);
                                if (viewMode == null)
                                {
                                    viewMode = defaultViewMode;
                                }
                                String type= agreementJO.optString("type");
                                // An agreement without a type is rejected by throwing. The
                                // per-entry catch logs it and the entry is left out of
                                // agreementList.
                                if(TextUtils.isEmpty(type))
                                    throw new Exception("invalid agreement type: " + type);
                                String url= agreementJO.optString("url");
                                String group_code= agreementJO.optString("group_code");
                                // The version defaults to -1 when it is missing or not numeric, so
                                // a real version can be told apart from an absent one.
                                int version= agreementJO.optInt("version", -1);
                                String review_url= agreementJO.optString("review_url");
                                String scheme= agreementJO.optString("scheme");
                                // With several "terms" entries the last one with a review URL
                                // wins. Example: review URLs "a" then "b" on two terms entries
                                // leave reviewUrl as "b". An entry of another type with a review
                                // URL does not change reviewUrl.
                                if(TextUtils.equals(type, "terms") && !TextUtils.isEmpty(review_url))
                                {
                                    reviewUrl = review_url;
                                }
                                // The first constructor argument is always the empty string here,
                                // and the country is the value read from data before the loop.
                                AuthV4Impl.Agreement agreement = new AuthV4Impl.Agreement("", hiveCountry, show, viewMode, type, url, group_code, version, review_url, scheme);

                                agreementList.add(agreement);

                            }
                            catch (Exception ex)
                            {
                                LoggerImpl.wB(null, "ResponseProvisionGetAgreement agreement data exception: " + ex.toString());
                            }
                        }
                    }

                    // maintenance
                    JSONArray maintenanceJA= dataJO.optJSONArray("maintenance");
                    // Same maintenance decoding as ResponseProvisionBlockedCountry: bad notices
                    // are dropped one by one, unknown actions become DONE, and button_list is
                    // optional.
                    if(maintenanceJA != null)
                    {
                        for(int i= 0; i < maintenanceJA.length(); i++)
                        {
                            JSONObject maintenanceJO= maintenanceJA.optJSONObject(i);
                            if(maintenanceJO == null)
                                continue;

                            try
                            {
                                String title= maintenanceJO.optString("title");
                                String message= maintenanceJO.optString("message");
                                String button= maintenanceJO.optString("button");
                                int actionValue= maintenanceJO.optInt("action");

                                AuthV4.AuthV4MaintenanceActionType actionType= AuthV4.AuthV4MaintenanceActionType.findValue(actionValue);
                                if(actionType == null)
                                    actionType= AuthV4.AuthV4MaintenanceActionType.DONE;
                                String actionUrl= maintenanceJO.optString("url");
                                int remainingTime= maintenanceJO.optInt("remaining_time");
                                String startDate= maintenanceJO.optString("start_date");
                                String endDate= maintenanceJO.optString("end_date");
                                JSONArray buttonListJA;
                                if(!maintenanceJO.isNull("button_list") && (buttonListJA= maintenanceJO.getJSONArray("button_list")) != null && buttonListJA.length() >= 1)
                                {
                                    List<AuthV4.AuthV4MaintenanceExtraButton> extraButtonList= new ArrayList<AuthV4.AuthV4MaintenanceExtraButton>();
                                    for(int j= 0; j< buttonListJA.length(); j++)
                                    {
                                        JSONObject buttonJO= buttonListJA.getJSONObject(j);
                                        if(buttonJO == null)
                                            continue;

                                        int buttonActionValue= buttonJO.optInt("action");
                                        AuthV4.AuthV4MaintenanceActionType buttonActionType= AuthV4.AuthV4MaintenanceActionType.findValue(buttonActionValue);
                                        if(buttonActionType == null)
                                            buttonActionType= AuthV4.AuthV4MaintenanceActionType.DONE;
                                        String buttonUrl= buttonJO.optString("url");
                                        String buttonText= buttonJO.optString("button");

                                        extraButtonList.add(new AuthV4.AuthV4MaintenanceExtraButton(buttonActionType, buttonUrl, buttonText));
                                    }

                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, actionType, actionUrl, remainingTime, startDate, endDate, extraButtonList));
                                }
                                else
                                {
                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, actionType, actionUrl, remainingTime, startDate, endDate));
                                }
                            }
                            catch (Exception ex)
                            {
                                LoggerImpl.wB(null, "ResponseProvisionGetAgreement maintenance data exception: " + ex.toString());
                            }
                        }
                    }

                    // Timezone
                    JSONObject timeZoneJO= dataJO.optJSONObject("timezone");
                    // timezone stays null when the reply has no timezone object. Any exception
                    // from the HiveTimeZone constructor reaches the outer catch and turns the
                    // whole reply into an invalid-data error.
                    if(timeZoneJO != null)
                    {
                        timezone= new ConfigurationImpl.HiveTimeZone(timeZoneJO);
                    }

                }
                catch (Exception ex)
                {
                    // This catch is reached mainly when data is missing or not an object, because
                    // the agreement and maintenance entries each catch their own errors.
                    String invalidErrorMsg= "ResponseProvisionGetAgreement Exception: " + ex.toString() + ", \n" + this.toString();
                    LoggerImpl.w(invalidErrorMsg);
                    LoggerImpl.wR(null, "ResponseProvisionGetAgreement Exception: " + ex.toString());

                    this.result= new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invaild ResponseProvisionGetAgreement data: " + invalidErrorMsg);
                }
            }
        }

        /**
         * Adds two blank lines after the base dump, with no agreement fields, so logs of this
         * reply show only the result and the raw JSON.
         */
        public String toString()
        {
            return super.toString() + "\n\n";
        }
    }

    /**
     * Reply to provisionIntegration: the server-assigned device id and country, maintenance
     * notices, a raw mirror-domain object and an optional timezone.
     */
    public static class ResponseProvisionIntegration extends Response
    {
        public String did;
        public String hiveCountry;
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList; // 점검 정보
        // mirror domain
        public JSONObject mirrorDomain;

        // Timezone
        public ConfigurationImpl.HiveTimeZone timezone= null;

        public ResponseProvisionIntegration(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseProvisionIntegration(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);

            if(isSuccess())
            {
                // As in the other provisioning replies, the list exists only when the base result
                // succeeded.
                maintenanceInfoList= new ArrayList<AuthV4.AuthV4MaintenanceInfo>();

                try
                {
                    JSONObject dataJO= jsonObject.getJSONObject("data");
                    // did and hiveCountry become empty strings, not null, when their keys are
                    // missing, because optString is used.
                    did= dataJO.optString("did");
                    hiveCountry= dataJO.optString("hive_country");

                    // maintenance
                    JSONArray maintenanceJA= dataJO.optJSONArray("maintenance");
                    if(maintenanceJA != null)
                    {
                        for(int i= 0; i < maintenanceJA.length(); i++)
                        {
                            JSONObject maintenanceJO= maintenanceJA.optJSONObject(i);
                            if(maintenanceJO == null)
                                continue;

                            try
                            {
                                String title= maintenanceJO.optString("title");
                                String message= maintenanceJO.optString("message");
                                String button= maintenanceJO.optString("button");
                                int actionValue= maintenanceJO.optInt("action");

                                AuthV4.AuthV4MaintenanceActionType actionType= AuthV4.AuthV4MaintenanceActionType.findValue(actionValue);
                                if(actionType == null)
                                    actionType= AuthV4.AuthV4MaintenanceActionType.DONE;
                                String actionUrl= maintenanceJO.optString("url");
                                int remainingTime= maintenanceJO.optInt("remaining_time");
                                String startDate= maintenanceJO.optString("start_date");
                                String endDate= maintenanceJO.optString("end_date");
                                JSONArray buttonListJA;
                                if(!maintenanceJO.isNull("button_list") && (buttonListJA= maintenanceJO.getJSONArray("button_list")) != null && buttonListJA.length() >= 1)
                                {
                                    List<AuthV4.AuthV4MaintenanceExtraButton> extraButtonList= new ArrayList<AuthV4.AuthV4MaintenanceExtraButton>();
                                    for(int j= 0; j< buttonListJA.length(); j++)
                                    {
                                        JSONObject buttonJO= buttonListJA.getJSONObject(j);
                                        if(buttonJO == null)
                                            continue;

                                        int buttonActionValue= buttonJO.optInt("action");
                                        AuthV4.AuthV4MaintenanceActionType buttonActionType= AuthV4.AuthV4MaintenanceActionType.findValue(buttonActionValue);
                                        if(buttonActionType == null)
                                            buttonActionType= AuthV4.AuthV4MaintenanceActionType.DONE;
                                        String buttonUrl= buttonJO.optString("url");
                                        String buttonText= buttonJO.optString("button");

                                        extraButtonList.add(new AuthV4.AuthV4MaintenanceExtraButton(buttonActionType, buttonUrl, buttonText));
                                    }

                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, actionType, actionUrl, remainingTime, startDate, endDate, extraButtonList));
                                }
                                else
                                {
                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, actionType, actionUrl, remainingTime, startDate, endDate));
                                }
                            }
                            catch (Exception ex)
                            {
                                LoggerImpl.wB(null, "ResponseProvisionIntegration maintenance data exception: " + ex.toString());
                            }
                        }
                    }

                    // mirror domain
                    JSONObject mirrorJO= dataJO.optJSONObject("mirror");
                    if(mirrorJO != null)
                    {
                        // The mirror object is kept as the parsed JSONObject without validation,
                        // and stays null when absent or not an object.
                        mirrorDomain = mirrorJO;
                    }

                    // Timezone
                    JSONObject timeZoneJO= dataJO.optJSONObject("timezone");
                    // Same optional timezone handling as ResponseProvisionGetAgreement; a
                    // constructor failure turns the reply into an invalid-data error through the
                    // outer catch.
                    if(timeZoneJO != null)
                    {
                        timezone= new ConfigurationImpl.HiveTimeZone(timeZoneJO);
                    }
                }
                catch (Exception ex)
                {
                    String invalidErrorMsg= "ResponseProvisionIntegration Exception: " + ex.toString() + ", \n" + this.toString();
                    LoggerImpl.w(invalidErrorMsg);
                    LoggerImpl.wR(null, "ResponseProvisionIntegration Exception: " + ex.toString());

                    this.result= new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invaild ProvisionGet data: " + invalidErrorMsg);
                }
            }
        }

        /**
         * Only the base dump plus blank lines; the parsed fields are not printed.
         */
        public String toString() {
            return super.toString() + "\n\n";
        }
    }


    /**
     * Runs on a new thread for every call, so this method returns at once. The listener is handed
     * to HttpClient from that background thread, and the caller cannot assume the request is built
     * or sent when the method returns.
     */
    public void provisionIntegration(HttpClient.HttpRequestListener httpListener)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                Context context= Configuration.getContext();
                ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();
                Property property= Property.getInstance();
                String deviceId= Property.getInstance().getValue("authv4.did");

                // timezone_offset is the raw offset in seconds for the current instant. Example:
                // UTC-5 gives -18,000,000 ms, which becomes -18000.
                int timeOffset= TimeZone.getDefault().getOffset(System.currentTimeMillis());

                int osVersionCode= 0;
                try
                {
                    // The code is converted to text and parsed back into an int. Any failure
                    // leaves 0, which is sent as os_api_level null below, not as 0.
                    osVersionCode= Integer.parseInt(String.valueOf(Android.getOSVersionCode()));
                }
                catch (Exception ex)
                {}

                // The agreement array is attached only until
                // "authv4.agreement_is_sent_before_login" holds "true". Boolean.valueOf ignores
                // case, so "TRUE" also counts as sent, while a missing key uses the default
                // "false" and makes this the first init.
                boolean isFirstInit= !Boolean.valueOf(property.getValue("authv4.agreement_is_sent_before_login", "false"));

                //load local agreed table
                JSONArray agreementData = null;
                if(isFirstInit)
                {
                    String agreement = property.getValue("authv4.agreement_agreed_data");
                    try {
                        if(!TextUtils.isEmpty(agreement)) {
                            agreementData = new JSONArray(agreement);
                        }
                    }
                    catch (Exception e)
                    {
                        LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString());
                    }
                }

                //referrer
                if(!Property.getInstance().isLoaded())
                    Property.getInstance().loadProperties(context);
                // The property store is loaded on demand before the referrer is read, because this
                // runs on its own thread and may start before the store has been loaded elsewhere.
                String referrer= Property.getInstance().getValue("auth.referrer");

                JSONObject download= null;

                // The download block is built only when AuthV4Verifier.checkDownload(false)
                // reports true; otherwise "download" is sent as JSON null. A failure while
                // building the block leaves download null, which gives the same null result.
                if (AuthV4Verifier.checkDownload(false) == true) {
                    try {
                        JSONObject item = new JSONObject();
                        item.put("referrer", AuthV4Network.checkNull(referrer));
                        item.put("is_hack", AuthV4Network.checkNull(AuthV4Verifier.getIsRooting()));
                        item.put("emulator", AuthV4Network.checkNull(AuthV4Verifier.getEmulator()));

                        // module_version is a nested object with a single key holding the SDK
                        // version constant.
                        JSONObject module = new JSONObject();
                        module.put("hivev4", Const.HIVE_SDK_VERSION);
                        item.put("module_version", module);

                        download = item;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                JSONObject data= new JSONObjectCI();
                try
                {
                    data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
                    data.put("did", AuthV4Network.checkNull(deviceId));
                    data.put("app_version", AuthV4Network.checkNull(Android.getAppVersion(context)));
                    data.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
                    data.put("os", "A");
                    data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
                    // An unparsable API level is sent as JSON null, not 0.
                    data.put("os_api_level", (osVersionCode == 0) ? JSONObject.NULL : osVersionCode);
                    data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
                    // Advertising id, IMEI, Android id, MDN and MCC are each checkNull-wrapped, so
                    // a value the device cannot supply goes out as JSON null instead of being
                    // omitted.
                    data.put("advertising_id", AuthV4Network.checkNull(Android.getSyncAdvertisingID(context)));
                    data.put("imei", AuthV4Network.checkNull(Android.getDeviceID(context)));
                    data.put("android_id", AuthV4Network.checkNull(Android.getAndroidId(context)));
                    data.put("mdn", AuthV4Network.checkNull(Android.getMobileDeviceNumber(context)));
                    data.put("mcc", AuthV4Network.checkNull(Android.getMobileCountryCode(context)));
                    data.put("timezone_offset", timeOffset / 1000);
                    if(agreementData != null)
                        data.put("agreement", agreementData);
                    else
                        data.put("agreement", JSONObject.NULL);
                    if(download != null)
                        data.put("download", download);
                    else
                        data.put("download", JSONObject.NULL);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                String jsonString= data.toString();

                // The reply is meant for ResponseProvisionIntegration.
                new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/integration").requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
            }
        }).start();
    }

    //Provisioning Add
    public void provisionDownload(HttpClient.HttpRequestListener httpListener)
    {
        // Reports an app download to the provisioning server. It runs on the calling thread and
        // has no verifier-dependent condition, unlike provisionIntegration.
        Context context= Configuration.getContext();

        ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();
        String deviceId = Property.getInstance().getValue("authv4.did");

        // The store is loaded before reading the referrer. The device id read just above happens
        // before this check.
        if(!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(context);
        String referrer= Property.getInstance().getValue("auth.referrer");

        JSONObject data = new JSONObjectCI();

        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceId));
            data.put("app_version", AuthV4Network.checkNull(Android.getAppVersion(context)));
            data.put("os", "A");
            data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            data.put("os_api_level", Android.getOSVersionCode());
            data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("language", AuthV4Network.checkNull(Android.getLanguage()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));
            // The referrer is the value stored under "auth.referrer"; an empty or missing value is
            // sent as null.
            data.put("referrer", AuthV4Network.checkNull(referrer));
            JSONObject module = new JSONObject();
            module.put("hivev4", Const.HIVE_SDK_VERSION);
            data.put("module_version", module);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString = data.toString();

        HttpClient httpClient= new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/add-download");
        // Retries are turned off for this request only; other requests keep HttpClient's default.
        httpClient.setRetry(false);
        httpClient.requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }

    /**
     * Reply to provisionDownload. Only the base result_code mapping applies, and no data section
     * is parsed.
     */
    public static class ResponseProvisionDownload extends Response
    {
        public ResponseProvisionDownload(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseProvisionDownload(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);
        }
    }

    //Provisioning Add
    public void provisionSet(final boolean finishLogined, final HttpClient.HttpRequestListener httpListener)
    {
        // Runs on a new thread. finishLogined selects between the post-login form, which carries
        // player_id and the agreement, and the pre-login form, which can also carry device and
        // download snapshots taken from AuthV4Verifier. The reply is meant for
        // ResponseProvisionSet.
        new Thread(new Runnable() {
          @Override
          public void run() {
              ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();
              String deviceId = Property.getInstance().getValue("authv4.did");
              // Without a current player, playerId stays 0. The sent-player lookup below then
              // looks for the key "0".
              AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
              long playerId = 0;
              if(playerInfo != null)
              {
                  playerId = playerInfo.playerId;
              }

              boolean isChanged = AuthV4Verifier.checkDeviceChanged();
              boolean isDownload = AuthV4Verifier.checkDownload(false);
              boolean isFinishAgreement;
              // Post-login uses "authv4.agreement_is_sent", defaulting to "false", so the
              // agreement is sent unless marked. Pre-login uses
              // "authv4.agreement_is_sent_before_login", defaulting to "true", so it is sent only
              // when that flag is explicitly "false".
              if(finishLogined)
                  isFinishAgreement = Boolean.valueOf(Property.getInstance().getValue("authv4.agreement_is_sent", "false"));
              else
                  isFinishAgreement = Boolean.valueOf(Property.getInstance().getValue("authv4.agreement_is_sent_before_login", "true"));

              // The device and download snapshots are only ever sent in the pre-login form. A
              // post-login call sends both keys as JSON null whatever the verifier reports.
              boolean isDevice=(isChanged && !finishLogined);
              boolean isDownloadAPI=(isDownload && !finishLogined);

              // The stored list is a JSON object whose keys are player ids as strings. An empty or
              // malformed value becomes an empty object, so no player counts as already sent.
              String sent_player_list = Property.getInstance().getValue("authv4.agreement_sent_player_list");
              JSONObject sent_players;
              try {
                  if (TextUtils.isEmpty(sent_player_list))
                      sent_players = new JSONObject();
                  else
                      sent_players = new JSONObject(sent_player_list);
              } catch (Exception e) {
                  sent_players = new JSONObject();
              }

              // agreement was already sent for this player
              String playerIdStr;
              // Keys are compared as decimal text. Example: playerId 12345 with stored keys
              // {"777", "12345"} matches the second key and marks the agreement as sent, even when
              // the property flag above said otherwise.
              Iterator<String> itr = sent_players.keys();
              while (itr.hasNext())
              {
                  playerIdStr = itr.next();
                  if (TextUtils.equals(playerIdStr, String.valueOf(playerId)))
                  {
                      isFinishAgreement = true;
                      break;
                  }
              }

              // isAgreement is true only when neither the property flag nor the sent-player list
              // marks the agreement as sent.
              boolean isAgreement=(!isFinishAgreement);

              int osVersionCode= 0;
              try
              {
                  // The API level comes from the verifier as text. A parse failure leaves 0, which
                  // is sent as JSON null in both snapshots.
                  osVersionCode= Integer.parseInt(AuthV4Verifier.getOsApiLevel());
              }
              catch (Exception ex)
              {}

              JSONObject download= null;

              String referrer= Property.getInstance().getValue("auth.referrer");

              //load local agreed table
              JSONArray agreementData = null;
              // The agreed array is parsed for every call, but it is attached only when
              // isAgreement is true.
              String agreement = Property.getInstance().getValue("authv4.agreement_agreed_data");
              try {
                  if(!TextUtils.isEmpty(agreement)) {
                      agreementData = new JSONArray(agreement);
                  }
              }
              catch (Exception e)
              {
                  LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString());
              }

              JSONObject data = new JSONObjectCI();

              try
              {
                  data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
                  data.put("did", AuthV4Network.checkNull(deviceId));
                  // player_id is a number only in the post-login form with a current player. In
                  // every other case it is explicit JSON null.
                  if(finishLogined && playerInfo != null)
                  {
                      data.put("player_id",playerInfo.playerId);
                  }
                  else
                  {
                      data.put("player_id", JSONObject.NULL);
                  }
                  // The device snapshot reads stored values from AuthV4Verifier, not live Android
                  // values, including the verifier's own did and zone.
                  if(isDevice)
                  {
                      download= new JSONObject();
                      download.put("app_version", AuthV4Network.checkNull(AuthV4Verifier.getCurVersion()));
                      download.put("country", AuthV4Network.checkNull(AuthV4Verifier.getCountry()));
                      download.put("language", AuthV4Network.checkNull(AuthV4Verifier.getLanguage()));
                      download.put("game_language", AuthV4Network.checkNull(AuthV4Verifier.getGameLanguage()));
                      download.put("device_model", AuthV4Network.checkNull(AuthV4Verifier.getDeviceModel()));
                      download.put("os_version", AuthV4Network.checkNull(AuthV4Verifier.getOsVersion()));
                      download.put("os_api_level", (osVersionCode == 0) ? JSONObject.NULL : osVersionCode);
                      download.put("is_hack", AuthV4Network.checkNull(AuthV4Verifier.getIsRooting()));
                      download.put("emulator", AuthV4Network.checkNull(AuthV4Verifier.getEmulator()));
                      download.put("advertising_id", AuthV4Network.checkNull(AuthV4Verifier.getAdvertisingId()));
                      download.put("imei", AuthV4Network.checkNull(AuthV4Verifier.getDeviceId()));
                      download.put("android_id", AuthV4Network.checkNull(AuthV4Verifier.getAndroidId()));
                      download.put("mdn", AuthV4Network.checkNull(AuthV4Verifier.getMdn()));
                      download.put("zone", AuthV4Network.checkNull(AuthV4Verifier.getZone()));
                      download.put("did", AuthV4Network.checkNull(AuthV4Verifier.getDid()));
                      data.put("device", download);
                  }
                  else
                  {
                      data.put("device", JSONObject.NULL);
                  }
                  // The download variable is reused, so the device block above must already be in
                  // data before this branch builds a new object. vendor_id and device_token are
                  // always sent as null here.
                  if(isDownloadAPI)
                  {
                      download= new JSONObject();
                      download.put("app_version", AuthV4Network.checkNull(AuthV4Verifier.getCurVersion()));
                      download.put("os", "A");
                      download.put("os_version", AuthV4Network.checkNull(AuthV4Verifier.getOsVersion()));
                      download.put("os_api_level", (osVersionCode == 0) ? JSONObject.NULL : osVersionCode);
                      download.put("device_model", AuthV4Network.checkNull(AuthV4Verifier.getDeviceModel()));
                      download.put("country", AuthV4Network.checkNull(AuthV4Verifier.getCountry()));
                      // country and device_country both carry the verifier's country value.
                      download.put("device_country", AuthV4Network.checkNull(AuthV4Verifier.getCountry()));
                      download.put("language", AuthV4Network.checkNull(AuthV4Verifier.getLanguage()));
                      download.put("game_language", AuthV4Network.checkNull(AuthV4Verifier.getGameLanguage()));
                      download.put("referrer", AuthV4Network.checkNull(referrer));
                      download.put("advertising_id", AuthV4Network.checkNull(AuthV4Verifier.getAdvertisingId()));
                      download.put("imei", AuthV4Network.checkNull(AuthV4Verifier.getDeviceId()));
                      download.put("android_id", AuthV4Network.checkNull(AuthV4Verifier.getAndroidId()));
                      download.put("mdn", AuthV4Network.checkNull(AuthV4Verifier.getMdn()));
                      download.put("vendor_id", JSONObject.NULL);
                      download.put("device_token", JSONObject.NULL);
                      download.put("is_hack", AuthV4Network.checkNull(AuthV4Verifier.getIsRooting()));
                      download.put("emulator", AuthV4Network.checkNull(AuthV4Verifier.getEmulator()));
                      JSONObject module = new JSONObject();
                      module.put("hivev4", Const.HIVE_SDK_VERSION);
                      download.put("module_version", module);
                      data.put("download", download);
                  }
                  else
                  {
                      data.put("download", JSONObject.NULL);
                  }
                  // When the agreement is not needed, or nothing is stored, the agreement key is
                  // left out entirely rather than sent as null.
                  if(isAgreement && agreementData != null)
                  {
                      data.put("agreement", agreementData);
                  }

              }
              catch (Exception ex)
              {
                  ex.printStackTrace();
              }

              String jsonString = data.toString();

              new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/addset-info").requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
          }}).start();
    }


    /**
     * Reply to provisionSet. Only the base result_code mapping applies.
     */
    public static class ResponseProvisionSet extends Response
    {
        public ResponseProvisionSet(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseProvisionSet(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);
        }
    }


    /**
     * Reply to provisionMaintenance. Unlike the other provisioning replies, the list is created at
     * construction, so it is non-null even after a network or server error.
     */
    public static class ResponseProvisionMaintenance extends Response
    {
        // maintenance list
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList= new ArrayList<AuthV4.AuthV4MaintenanceInfo>();

        public ResponseProvisionMaintenance(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        /**
         * The notices are decoded the same way as in the other provisioning replies, and a missing
         * or non-object data section turns the result into an invalid-data error.
         */
        public ResponseProvisionMaintenance(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);

            if(isSuccess())
            {
                try
                {
                    JSONObject dataJO= jsonObject.getJSONObject("data");
                    JSONArray maintenanceJA= dataJO.optJSONArray("maintenance");
                    if(maintenanceJA != null)
                    {
                        for(int i= 0; i < maintenanceJA.length(); i++)
                        {
                            JSONObject maintenanceJO= maintenanceJA.optJSONObject(i);
                            if(maintenanceJO == null)
                                continue;

                            try
                            {
                                String title= maintenanceJO.optString("title");
                                String message= maintenanceJO.optString("message");
                                String button= maintenanceJO.optString("button");
                                int actionValue= maintenanceJO.optInt("action");

                                AuthV4.AuthV4MaintenanceActionType actionType= AuthV4.AuthV4MaintenanceActionType.findValue(actionValue);
                                if(actionType == null)
                                    actionType= AuthV4.AuthV4MaintenanceActionType.DONE;
                                String actionUrl= maintenanceJO.optString("url");
                                int remainingTime= maintenanceJO.optInt("remaining_time");
                                String startDate= maintenanceJO.optString("start_date");
                                String endDate= maintenanceJO.optString("end_date");
                                JSONArray buttonListJA;
                                if(!maintenanceJO.isNull("button_list") && (buttonListJA= maintenanceJO.getJSONArray("button_list")) != null && buttonListJA.length() >= 1)
                                {
                                    List<AuthV4.AuthV4MaintenanceExtraButton> extraButtonList= new ArrayList<AuthV4.AuthV4MaintenanceExtraButton>();
                                    for(int j= 0; j< buttonListJA.length(); j++)
                                    {
                                        JSONObject buttonJO= buttonListJA.getJSONObject(j);
                                        if(buttonJO == null)
                                            continue;

                                        int buttonActionValue= buttonJO.optInt("action");
                                        AuthV4.AuthV4MaintenanceActionType buttonActionType= AuthV4.AuthV4MaintenanceActionType.findValue(buttonActionValue);
                                        if(buttonActionType == null)
                                            buttonActionType= AuthV4.AuthV4MaintenanceActionType.DONE;
                                        String buttonUrl= buttonJO.optString("url");
                                        String buttonText= buttonJO.optString("button");

                                        extraButtonList.add(new AuthV4.AuthV4MaintenanceExtraButton(buttonActionType, buttonUrl, buttonText));
                                    }

                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, actionType, actionUrl, remainingTime, startDate, endDate, extraButtonList));
                                }
                                else
                                {
                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, actionType, actionUrl, remainingTime, startDate, endDate));
                                }
                            }
                            catch (Exception ex)
                            {
                                LoggerImpl.wB(null, "ResponseProvisionMaintenance data exception: " + ex.toString());
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    String invalidErrorMsg= "ResponseProvisionMaintenance Exception: " + ex.toString() + ", \n" + this.toString();
                    LoggerImpl.w(invalidErrorMsg);
                    LoggerImpl.wR(null, "ResponseProvisionMaintenance Exception: " + ex.toString());

                    this.result= new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invaild Maintenance data: " + invalidErrorMsg);
                }
            }
        }

        /**
         * Prints the base dump followed by each notice on its own line. An empty list prints only
         * the header text.
         */
        public String toString()
        {
            StringBuilder builder= new StringBuilder();

            builder.append(super.toString() + "\n");
            builder.append("Maintenance Info List: ");

            if(maintenanceInfoList != null)
            {
                for (AuthV4.AuthV4MaintenanceInfo info : maintenanceInfoList)
                {
                    builder.append("\n");
                    builder.append(info);
                }
            }
            else
            {
                builder.append("null\n");
            }

            return builder.toString();
        }
    }

    /**
     * Asks whether maintenance applies to this app, server and locale. The configured server id is
     * added, and the local-time timestamp and offset are computed as in provisionBlockedCountry.
     */
    public void provisionMaintenance(HttpClient.HttpRequestListener httpListener)
    {
        Context context= Configuration.getContext();

        ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();
        String deviceId = Property.getInstance().getValue("authv4.did");

        long gmtTimeMillis= System.currentTimeMillis();
        int timeOffset= TimeZone.getDefault().getOffset(System.currentTimeMillis());
        long localTimeMillis= gmtTimeMillis + timeOffset;

        JSONObject data = new JSONObjectCI();

        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("app_version", AuthV4Network.checkNull(Android.getAppVersion(context)));
            data.put("did", AuthV4Network.checkNull(deviceId));
            data.put("server_id", AuthV4Network.checkNull(configurationImpl.getServerId()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("language", AuthV4Network.checkNull(Android.getLanguage()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));
            // Example: local time 10:00 at UTC+2 sends a timestamp two hours ahead of UTC epoch
            // seconds and timezone_offset 7200.
            data.put("timestamp", localTimeMillis / 1000L);
            data.put("timezone_offset", timeOffset / 1000);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString = data.toString();

        // The reply is meant for ResponseProvisionMaintenance.
        new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/get-maintenance").requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }


    /**
     * Decodes a data array of {idp_user_id, player_id} objects into a map from provider user id to
     * player id.
     */
    public static class ResponseProviderFriendsList extends Response
    {
        /**
         * Created in both constructors, so it is non-null even on failure. A duplicate idp_user_id
         * keeps the player id of the last matching entry.
         */
        public HashMap<String, Long> mapIdpFromProviderUid;

        public static CountDownLatch loopLatch;

        public ResponseProviderFriendsList(ResultAPI resultAPI)
        {
            super(resultAPI);
            mapIdpFromProviderUid = new HashMap<String, Long>();
        }
        public ResponseProviderFriendsList(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);
            mapIdpFromProviderUid = new HashMap<String, Long>();


            if(isSuccess())
            {
                try
                {

                    LoggerImpl.wB(null, "ResponseProviderFriendsList  Enter isSuccess");

                    // data is read as an array here, unlike most replies, and a missing array only
                    // logs and leaves the map empty with the result unchanged.
                    JSONArray  dataJA = jsonObject.optJSONArray("data");
                    if(dataJA != null)
                    {
                        String idp_user_id ="";
                        for(int i= 0; i < dataJA.length(); i++)
                        {

                            try {
                                // getJSONObject, getString and getLong throw for a non-object
                                // element or a missing key. Such an entry is logged and skipped
                                // while the loop continues.
                                JSONObject json = dataJA.getJSONObject(i);
                                LoggerImpl.wB(AuthV4.TAG, "Put Before Map<String, Long> UID-PID . : " + json.toString());
                                idp_user_id = json.getString("idp_user_id");
                                // getLong also accepts a numeric string, so "42" and 42 both map
                                // to 42.
                                Long player_id	= json.getLong("player_id");

                                mapIdpFromProviderUid.put(idp_user_id,player_id);
                            } catch (Exception ex) {
                                LoggerImpl.wB(AuthV4.TAG, "Fail?? Put Map<String, Long> UID-PID . : " + dataJA);
                                LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + ex.toString());

                            }



                        }

                    }
                    else
                    {
                        LoggerImpl.wB(null, "ResponseProviderFriendsList  data NULL ......");
                    }


                }
                catch (Exception ex)
                {
                    String invalidErrorMsg= "ResponseProviderFriendsList Exception: " + ex.toString() + ", \n" + this.toString();
                    LoggerImpl.w(invalidErrorMsg);
                    LoggerImpl.wR(null, "ResponseProviderFriendsList Exception: " + ex.toString());

                    this.result= new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invaild ProviderFriendsList data: " + invalidErrorMsg);
                }finally
                {
                    // Runs on every successful result, whether or not parsing threw, so the log
                    // always shows the final map.
                    LoggerImpl.wB(AuthV4.TAG, "mapIdpFromProviderUid finally Result ::::: " + mapIdpFromProviderUid.toString());
                }
            }
        }

    }


    /**
     * Looks up the player id behind a provider user id. A current player must exist in AuthV4Impl,
     * because its id and token are read without a null check.
     */
    public void playerGetIdpUid(AuthV4.ProviderType providerType, String providerUserId, HttpClient.HttpRequestListener httpListener)
    {
        ConfigurationImpl configurationImpl= ConfigurationImpl.getInstance();
        String deviceId= Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo= AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject data= new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("did", AuthV4Network.checkNull(deviceId));
            data.put("sdk_version", AuthV4Network.checkNull(Const.HIVE_SDK_VERSION));
            data.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            data.put("os", "A");
            data.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            data.put("country", AuthV4Network.checkNull(Android.getCountry()));
            data.put("game_language", AuthV4Network.checkNull(configurationImpl.getHiveLanguage()));
            // The current player's id is sent, not the id being looked up; the provider user id
            // identifies the target.
            data.put("player_id", playerInfo.playerId);
            data.put("idp_id", AuthV4Network.checkNull(providerType.getValue()));
            data.put("idp_user_id", AuthV4Network.checkNull(providerUserId));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString = data.toString();

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/player/get-idpuid");
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);
    }

    /**
     * Reply to getPolicy: whether a policy applies, its URL, and the ids echoed from data.
     */
    public static class ResponseGetPolicy extends Response
    {
        public boolean isPolicy;
        public String url;
        /**
         * player_id is read as text through optString, so a numeric id arrives as its decimal
         * string.
         */
        public String playerId;
        public String idpUserId;

        public ResponseGetPolicy(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        /**
         * On success without a data object, every field keeps its Java default: false and nulls.
         */
        public ResponseGetPolicy(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);


            if(isSuccess())
            {
                // optJSONObject is used, so a missing data object is not turned into an error; the
                // result stays successful.
                JSONObject dataJO = jsonObject.optJSONObject("data");
                if(dataJO != null)
                {
                    playerId = dataJO.optString("player_id");
                    idpUserId = dataJO.optString("idp_user_id");
                    isPolicy = dataJO.optBoolean("is_policy");
                    url = dataJO.optString("url");
                }

            }
            else
            {
                isPolicy = false;
                url = null;
            }
        }

        /**
         * Adds isPolicy and url to the base dump for logging.
         */
        public String toString()
        {
            String msg = super.toString() + "\n";
            msg += "isPolicy : " + isPolicy;
            msg += "url : " + url;
            msg += "\n";
            return msg;
        }
    }

    /**
     * Queries a policy of the given type for the saved player, using the same saved-player check
     * and early failure as authSignInPlayer.
     */
    public void getPolicy(HttpClient.HttpRequestListener httpListener, String policyType)
    {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        if (playerInfo == null) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
            // Reported synchronously with a null response, and no request is sent.
            httpListener.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null);
            return;
        }

        JSONObject data = new JSONObjectCI();
        try {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("player_id", playerInfo.playerId);
            data.put("policy_type", AuthV4Network.checkNull(policyType));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String jsonString = data.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/player/get-policy");
        // The saved player's token authorizes the request.
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(jsonString, Crypto.CryptoHashType.SHA256, httpListener);

    }

    /**
     * Verifies a provisioning token for remote logging. provisioningToken must not be null, since
     * isEmpty is called on it directly.
     */
    public void verifyRemoteLogging(String provisioningToken, HttpClient.HttpRequestListener httpListener) {
        ConfigurationImpl configurationImpl = ConfigurationImpl.getInstance();
        String deviceId = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        // A missing saved player is cleared from storage, but the request still goes ahead,
        // without player_id and without an Authorization header.
        if (playerInfo == null) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
        }
        // An empty token fails synchronously with AuthV4HIVEInvalidParam and a null response.
        if (provisioningToken.isEmpty()) {
            httpListener.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4HIVEInvalidParam, "invalid param (not exist Provisioning token."), null);
            return;
        }

        JSONObject data = new JSONObjectCI();
        try
        {
            data.put("appid", AuthV4Network.checkNull(configurationImpl.getAppId()));
            data.put("token", provisioningToken);
            data.put("did", AuthV4Network.checkNull(deviceId));
            if (playerInfo != null) {
                data.put("player_id", playerInfo.playerId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String param = data.toString();

        // Uses the PROVISION base URL with a configuration path.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/configuration/verifyRemoteLogging");
        if (playerInfo != null)
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(param, Crypto.CryptoHashType.SHA256, httpListener);
    }

    /**
     * Base reply. Each constructor sets result on every path, so subclasses and callers can read
     * result without a null check. jsonObject stays null when the body was empty or could not be
     * parsed.
     */
    public static class Response
    {
        /**
         * Set only after the body parses as JSON. Subclasses call getJSONObject on it only after
         * isSuccess, which requires a parsed result_code.
         */
        public JSONObject jsonObject;
        public String originalJsonString;
        public ResultAPI result;

        /**
         * The block fields and blacklistInfo are filled only by setBlacklistData, which
         * ResponseBlacklist and showBlacklistDialog call.
         */
        public int blockAction;
        public String blockUrl;
        public String blockTitle;
        public String blockMsg;
        public String blockHTMLMsg;
        public String blockButton;
        public String blockCustomerButton;
        public String blockCustomerLink;
        public int remainingTime= 0;
        public String remainingTimeMsg = null;

        public AuthV4Impl.AuthV4MaintenanceInfoInternal blacklistInfo= null;

        /**
         * Builds an error-only reply. The content of the given ResultAPI is not copied: null gives
         * AuthV4InvalidResponseData with "bad response content", and anything else gives
         * AuthV4NetworkError with an empty message, both with value -5.
         */
        public Response(ResultAPI resultAPI)
        {
            if(resultAPI == null)
            {
                this.result= new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidResponseData, "bad response content");
            }
            else
            {
                this.result= new ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "");
            }
        }


        /**
         * Maps the server's result_code to a ResultAPI. Examples traced through the switch: 0
         * gives 0 and Success, 1001 gives 20 and AuthV4AlreadyAuthorized, 1002 gives -11 and
         * AuthV4ConflictPlayer, 2001 gives -12 and AuthV4UserInBlacklist, 7004 gives -9 and
         * AuthV4InvalidSession. Any other code, such as 3000, gives -8 and
         * AuthV4ServerResponseError.
         */
        public Response(HttpClient.HttpClientResponse httpClientResponse)
        {
            if(httpClientResponse == null)
            {
                this.result= new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidResponseData, "bad httpClientResponse");
                return;
            }

            // The raw body is kept before parsing, so toString can still show it when it is not
            // valid JSON.
            this.originalJsonString= httpClientResponse.content;

            try
            {
                // An empty body is reported as a network failure with value -5. No parsing is
                // attempted and jsonObject stays null.
                if(TextUtils.isEmpty(originalJsonString))
                {
                    this.result= new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidResponseData, "request network failed");
                }
                else
                {
                    jsonObject= new JSONObject(originalJsonString);
                    // getInt throws when result_code is missing or not numeric. The catch then
                    // sets -5 and AuthV4InvalidResponseData, and jsonObject stays set, so the dump
                    // shows the parsed body.
                    int result_code= jsonObject.getInt("result_code");
                    int codeValue;
                    ResultAPI.Code code;

                    switch (result_code)
                    {
                        case 0:
                            codeValue= 0;
                            code= ResultAPI.Code.Success;
                            break;

                        case 1001:
                            codeValue= 20;
                            code= ResultAPI.Code.AuthV4AlreadyAuthorized;
                            break;
                        case 1002:
                            codeValue= -11;
                            code= ResultAPI.Code.AuthV4ConflictPlayer;
                            break;
                        case 2001:
                            codeValue= -12;
                            code= ResultAPI.Code.AuthV4UserInBlacklist;
                            break;
                        // All ten codes from 7000 through 7009 collapse to the same
                        // invalid-session result.
                        case 7000:
                        case 7001:
                        case 7002:
                        case 7003:
                        case 7004:
                        case 7005:
                        case 7006:
                        case 7007:
                        case 7008:
                        case 7009:
                            codeValue= -9;
                            code= ResultAPI.Code.AuthV4InvalidSession;
                            break;

                        default:
                            codeValue= -8;
                            code= ResultAPI.Code.AuthV4ServerResponseError;
                            break;
                    }

                    // result_msg becomes the ResultAPI message for every mapped code, or an empty
                    // string when it is absent.
                    String result_msg= jsonObject.optString("result_msg");

                    this.result= new ResultAPI(codeValue, code, result_msg);
                }
            }
            catch (Exception ex)
            {
                // At this point toString prints the parsed JSON if parsing got that far, otherwise
                // the raw body.
                String invalidErrorMsg= "create Response Exception: " + ex.toString() + ", \n" + this.toString();
                LoggerImpl.w(invalidErrorMsg);
                LoggerImpl.wR(null, "create Response Exception: " + ex.toString());
                this.result= new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidResponseData, invalidErrorMsg);
            }
        }

        /**
         * Copies the block fields from data and builds blacklistInfo for the dialog. It returns a
         * default ResultAPI on success and -12 with AuthV4UserInBlacklist when data is missing or
         * reading it throws. It may run more than once for the same reply, overwriting the fields
         * each time.
         */
        protected ResultAPI setBlacklistData()
        {
            try
            {
                JSONObject dataJO= jsonObject.getJSONObject("data");
                blockTitle = dataJO.optString("block_category_title");
                blockMsg = dataJO.optString("block_msg");
                blockHTMLMsg = dataJO.optString("block_html_msg");
                blockUrl = dataJO.optString("block_category_url");
                // Defaults when keys are missing: action 2, remaining time -1 and an empty
                // remaining-time message.
                blockAction =  dataJO.optInt("block_category_action", 2);
                remainingTime = dataJO.optInt("remaining_time", -1);
                remainingTimeMsg = dataJO.optString("remaining_time_msg", "");

                blockButton = dataJO.optString("block_button");
                blockCustomerButton = dataJO.optString("customerButton");
                blockCustomerLink = dataJO.optString("customerLink");
                // An empty button label falls back to the platform's OK string from the app
                // context, or to the literal "OK". Either is upper-cased with Locale.US so the
                // result does not depend on the device locale. Configuration.getContext must be
                // non-null here.
                if (TextUtils.isEmpty(blockButton)) {
                    blockButton = Configuration.getContext().getResources().getString(android.R.string.ok);
                    if (TextUtils.isEmpty(blockButton)) {
                        blockButton = "OK";
                    }
                    blockButton = blockButton.toUpperCase(Locale.US);
                }

                if (TextUtils.isEmpty(blockMsg)) {
                    blockMsg = dataJO.optString("block_msg");
                    blockMsg = blockMsg.replace("\n", "<br>");
                }

                // Unlike the maintenance parsers, there is no DONE fallback here: whatever
                // findValue returns is passed on unchanged.
                AuthV4.AuthV4MaintenanceActionType actionType= AuthV4.AuthV4MaintenanceActionType.findValue(blockAction);

                // The start and end dates are always empty strings for a block notice.
                blacklistInfo= new AuthV4Impl.AuthV4MaintenanceInfoInternal(blockTitle, blockMsg, blockHTMLMsg, blockButton, actionType, blockUrl, remainingTime, "", "", blockCustomerButton, blockCustomerLink);

                return new ResultAPI();
            }
            catch (Exception ex)
            {
                LoggerImpl.wB(null, "invaild blacklist data: " + ex.toString());

                return new ResultAPI(-12, ResultAPI.Code.AuthV4UserInBlacklist, "");
            }
        }

        /**
         * A null result counts as failure instead of throwing.
         */
        public boolean isSuccess()
        {
            return (this.result != null)? this.result.isSuccess() : false;
        }

        /**
         * Parses the block data, then shows the block dialog on the main thread. A parse failure
         * reaches the listener synchronously on the calling thread with a null list, and no dialog
         * is shown.
         */
        public void showBlacklistDialog(final AuthV4.AuthV4MaintenanceListener listener)
        {
            ResultAPI resultAPI= setBlacklistData();

            if(!resultAPI.isSuccess())
            {
                listener.onAuthV4Maintenance(resultAPI, null);
            }
            else
            {
                // The dialog is created and shown through a Handler on the main looper, so this
                // method can be called from a network thread. The listener is then called from the
                // dialog callbacks on that thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        MaintenanceDialog maintenanceDialog= new MaintenanceDialog(Configuration.getContext(), blacklistInfo, new MaintenanceDialog.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // A plain dismiss reports this reply's own result together with a
                                // one-element list holding blacklistInfo.
                                ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList = new ArrayList<>();
                                maintenanceInfoList.add(blacklistInfo);
                                listener.onAuthV4Maintenance(result, maintenanceInfoList);
                            }

                            @Override
                            public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType) {
                                ResultAPI resultAPI;

                                // A button action replaces the result with a code for that action
                                // and passes a null list. Example: EXIT gives
                                // AuthUserInBlacklistActionExit_DoExit. Only DONE maps to a code
                                // without the _DoExit suffix, and any action not listed takes the
                                // default code.
                                switch (actionType) {
                                    case TIMEOVER:
                                        resultAPI = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, "");
                                        break;
                                    case OPEN_URL:
                                        resultAPI = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, "");
                                        break;
                                    case EXIT:
                                        resultAPI = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, "");
                                        break;
                                    case DONE:
                                        resultAPI = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, "");
                                        break;
                                    default:
                                        resultAPI = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, "");
                                        break;
                                }

                                listener.onAuthV4Maintenance(resultAPI, null);
                            }
                        });

                        maintenanceDialog.show();
                    }
                });
            }

        }

        /**
         * Dumps the result and the body. Parsed JSON is pretty-printed with an indent of 4, and
         * the raw string is used when nothing was parsed or when pretty-printing throws.
         */
        @Override
        public String toString()
        {
            StringBuilder builder= new StringBuilder();

            builder.append("Response Info: ");
            builder.append("\n");
            builder.append(this.result);
            builder.append("\n");
            builder.append("\nOriginal Message: ");
            builder.append("\n");
            try
            {
                builder.append(this.jsonObject != null? this.jsonObject.toString(4) : this.originalJsonString);
            }
            catch (Exception ex)
            {
                builder.append(this.originalJsonString);
            }

            return builder.toString();
        }

    }

    /**
     * Reply to authSignIn. On success it builds a new player from data.player_id, the reply's
     * Authorization header and the stored device id.
     */
    public static class ResponseAuthSignIn extends Response
    {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignIn(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseAuthSignIn(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);

            if(isSuccess())
            {
                // playerInfo is created before parsing and set back to null in the catch, so
                // callers see either a fully filled player or null.
                playerInfo= new AuthV4.PlayerInfo();

                try
                {
                    JSONObject dataJO= jsonObject.getJSONObject("data");

                    playerInfo.playerId= dataJO.getLong("player_id");
                    // The token is the first value of the reply's Authorization header. If the
                    // header is absent, the lookup throws, the catch clears the player, and the
                    // result becomes -8 with AuthV4InvalidResponseData.
                    playerInfo.playerToken= httpClientResponse.headerFields.get("Authorization").get(0);
                    // did is read from the local store, not from the reply.
                    playerInfo.did = Property.getInstance().getValue("authv4.did");
                    // A fresh sign-in starts with an empty provider map; no provider entries are
                    // read from this reply.
                    playerInfo.providerInfoData= new HashMap<>();


                    //Update policy data if json object exist
                    JSONObject policyJO = jsonObject.optJSONObject("policy");
                    // The age-gate flag is updated only when a policy object is present. A policy
                    // without age_gate_u13 stores false, and an absent policy leaves the stored
                    // flag unchanged.
                    if(policyJO != null)
                    {
                        boolean age_gate = policyJO.optBoolean("age_gate_u13", false);
                        setAgeGateU13(age_gate);
                    }
                }
                catch (Exception ex)
                {
                    this.playerInfo= null;

                    String invalidErrorMsg= "ResponseAuthSignIn Exception: " + ex.toString() + ", \n" + this.toString();
                    LoggerImpl.w(invalidErrorMsg);
                    LoggerImpl.wR(null, "ResponseAuthSignIn Exception: " + ex.toString());

                    this.result= new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data. " + invalidErrorMsg);
                }
            }
            else
            {
                // Any failed base result leaves playerInfo null.
                this.playerInfo= null;
            }
        }

        public String toString()
        {
            return super.toString() + "\n" + this.playerInfo;
        }
    }

    /**
     * Reply to authSignInPlayer. The player, including its token, is rebuilt from the saved JSON,
     * not from this reply, and only its provider map is refreshed from data.
     */
    public static class ResponseAuthSignInPlayer extends Response
    {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignInPlayer(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseAuthSignInPlayer(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);

            if(isSuccess())
            {
                playerInfo= null;
                try
                {
                    // The saved player is read again here instead of being passed in from the
                    // request. A blank or undecodable value is cleared from storage and turns the
                    // reply into an invalid-data error.
                    String playerInfoJsonString= Property.getInstance().getValue("authv4.player_info_json");
                    playerInfo= AuthV4.PlayerInfo.deserialize(playerInfoJsonString);

                    if(playerInfo == null)
                    {
                        Property.getInstance().setValue("authv4.player_info_json", "");
                        Property.getInstance().writeProperties();

                        throw new Exception("invaild local player info data: " + playerInfoJsonString);
                    }

                    // data is an array of {player_id, idp_user_id, idp_id}. When the array is
                    // absent, the map decoded from the saved JSON is kept as it is.
                    JSONArray providerInfoJA= jsonObject.optJSONArray("data");
                    if(providerInfoJA != null)
                    {
                        // A present array replaces the whole provider map, so providers that are
                        // not listed any more disappear.
                        playerInfo.providerInfoData= new HashMap<>();

                        for(int i= 0; i < providerInfoJA.length(); i++)
                        {
                            AuthV4.ProviderInfo providerInfo= new AuthV4.ProviderInfo();
                            try
                            {
                                JSONObject providerInfoJO= providerInfoJA.getJSONObject(i);

                                Long pid = providerInfoJO.getLong("player_id");
                                String uid = providerInfoJO.getString("idp_user_id");
                                String provider = providerInfoJO.getString("idp_id");

                                // An entry is kept only when it belongs to this player, names a
                                // known type other than GUEST or AUTO, and has a user id that is
                                // neither empty nor "-1". Example: player 100 with entries (100,
                                // "u1", X), (200, "u2", X) and (100, "-1", Y) keeps only X with
                                // "u1".
                                if(playerInfo.playerId == pid.longValue())   //access to user id at target player
                                {
                                    providerInfo.providerType = AuthV4.ProviderType.getProviderType(provider);
                                    if(providerInfo.providerType != null)
                                    {
                                        if (providerInfo.providerType != AuthV4.ProviderType.GUEST)
                                        {
                                            if (providerInfo.providerType != AuthV4.ProviderType.AUTO)
                                            {
                                                if(!TextUtils.isEmpty(uid) && !TextUtils.equals("-1", uid))
                                                {
                                                    providerInfo.providerUserId= uid;
                                                    playerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                // A malformed entry is logged together with the whole array, and
                                // the loop goes on.
                                LoggerImpl.wB(null, "invaild provider info. : " + providerInfoJA.toString(4));
                            }
                        }
                    }

                    //Update policy data if json object exist
                    JSONObject policyJO = jsonObject.optJSONObject("policy");
                    if(policyJO != null)
                    {
                        boolean age_gate = policyJO.optBoolean("age_gate_u13", false);
                        setAgeGateU13(age_gate);
                    }
                }
                catch (Exception ex)
                {
                    // Any failure outside the per-entry catch, including a missing saved player,
                    // clears playerInfo and sets -8 with AuthV4InvalidResponseData.
                    this.playerInfo= null;

                    String invalidErrorMsg= "ResponseAuthSignInPlayer Exception: " + ex.toString() + ", \n" + this.toString();
                    LoggerImpl.w(invalidErrorMsg);
                    LoggerImpl.wR(null, "ResponseAuthSignInPlayer Exception: " + ex.toString());

                    this.result= new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data: " + invalidErrorMsg);
                }
            }
            else
            {
                this.playerInfo= null;
            }
        }

        public String toString()
        {
            return super.toString() + "\n" + this.playerInfo;
        }
    }

    /**
     * Reply to authSignInIDP. It builds a new player like ResponseAuthSignIn and fills the
     * provider map from the signed-in provider plus any linked providers listed in data.list.
     */
    public static class ResponseAuthSignInIDP extends Response
    {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignInIDP(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseAuthSignInIDP(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);

            if(isSuccess())
            {
                playerInfo= new AuthV4.PlayerInfo();

                try
                {
                    JSONObject dataJO= jsonObject.getJSONObject("data");

                    playerInfo.playerId= dataJO.getLong("player_id");
                    // The token again comes from the reply's Authorization header. A missing
                    // header ends in the invalid-data error through the catch.
                    playerInfo.playerToken= httpClientResponse.headerFields.get("Authorization").get(0);
                    playerInfo.did = Property.getInstance().getValue("authv4.did");

                    playerInfo.providerInfoData= new HashMap<>();
                    AuthV4.ProviderInfo providerInfo= new AuthV4.ProviderInfo();

                    providerInfo.providerUserId= dataJO.getString("idp_user_id");
                    providerInfo.providerType= AuthV4.ProviderType.getProviderType(dataJO.getString("idp_id"));

                    // An unknown primary provider type rejects the whole reply, unlike the list
                    // entries below, which are filtered one by one.
                    if(providerInfo.providerType == null)
                        throw new Exception("invaild provider type.");

                    playerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);

                    // Entries that are not objects are skipped. A linked entry with the same type
                    // as the primary provider replaces the primary entry in the map.
                    JSONArray list = dataJO.optJSONArray("list");
                    if(list != null)
                    {
                        for (int i = 0; i < list.length(); i++)
                        {
                            JSONObject json = list.optJSONObject(i);
                            if(json != null)
                            {
                                providerInfo= new AuthV4.ProviderInfo();
                                try
                                {
                                    providerInfo.providerUserId = json.optString("idp_user_id");
                                    providerInfo.providerType = AuthV4.ProviderType.getProviderType(json.optString("idp_id"));
                                    // GUEST and AUTO entries are left out of the provider map.
                                    if(providerInfo.providerType != AuthV4.ProviderType.GUEST && providerInfo.providerType != AuthV4.ProviderType.AUTO)
                                    {
                                        playerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    //Update policy data if json object exist
                    JSONObject policyJO = jsonObject.optJSONObject("policy");
                    if(policyJO != null)
                    {
                        boolean age_gate = policyJO.optBoolean("age_gate_u13", false);
                        setAgeGateU13(age_gate);
                    }

                }
                catch (Exception ex)
                {
                    this.playerInfo= null;

                    String invalidErrorMsg= "ResponseAuthSignInIDP Exception: " + ex.toString() + ", \n" + this.toString();
                    LoggerImpl.w(invalidErrorMsg);
                    LoggerImpl.wR(null, "ResponseAuthSignInIDP Exception: " + ex.toString());

                    this.result= new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data: " + invalidErrorMsg);
                }
            }
            else
            {
                this.playerInfo= null;
            }
        }

        public String toString()
        {
            return super.toString() + "\n" + this.playerInfo;
        }
    }

    /**
     * Reply to the idp request: the provider types offered for this device. On success the list is
     * non-null, possibly empty.
     */
    public static class ResponseIDP extends Response
    {
        public ArrayList<AuthV4.ProviderType> providerTypeList;

        public ResponseIDP(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseIDP(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);

            if(isSuccess())
            {
                providerTypeList= new ArrayList<>();

                // data is read as an array of {idp_id} objects. Malformed elements and unknown
                // types are skipped, and a missing array leaves the list empty without an error.
                JSONArray providerTypeJA= jsonObject.optJSONArray("data");

                if(providerTypeJA != null)
                {
                    for(int i= 0; i < providerTypeJA.length(); i++)
                    {
                        try
                        {
                            JSONObject providerTypeJO= providerTypeJA.getJSONObject(i);
                            AuthV4.ProviderType providerType= AuthV4.ProviderType.getProviderType(providerTypeJO.getString("idp_id"));

                            if(providerType != null)
                                providerTypeList.add(providerType);
                        }
                        catch (Exception ex)
                        {
                            LoggerImpl.wB(null, "invaild provider info. : " + providerTypeJA);
                        }
                    }
                }

                // The age-gate flag is handled as in the sign-in replies: stored only when a
                // policy object is present, with false as the default.
                JSONObject policyJO = jsonObject.optJSONObject("policy");
                if(policyJO != null)
                {
                    boolean age_gate = policyJO.optBoolean("age_gate_u13", false);
                    setAgeGateU13(age_gate);
                }
            }
            else
            {
                this.providerTypeList= null;
            }
        }

        /**
         * Lists the provider types after the base dump; nothing is added when the list is null.
         */
        public String toString()
        {
            StringBuilder builder= new StringBuilder();

            builder.append(super.toString() + "\n");

            if(providerTypeList != null)
            {
                builder.append("ProviderTypeList:");
                for (AuthV4.ProviderType type : providerTypeList) {
                    builder.append(" ");
                    builder.append(type);
                }
            }

            return builder.toString();
        }
    }

    /**
     * Reply to authConnect. Only a conflict, server code 1002, is decoded, into the player that
     * already owns the provider account.
     */
    public static class ResponseAuthConnect extends Response
    {
        public AuthV4.PlayerInfo conflictPlayerInfo;

        public ResponseAuthConnect(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseAuthConnect(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);

            // result is non-null after the base constructor, so this check is safe on every path,
            // including network errors.
            if(result.code == ResultAPI.Code.AuthV4ConflictPlayer)
            {
                conflictPlayerInfo= new AuthV4.PlayerInfo();

                try
                {
                    JSONObject dataJO= jsonObject.getJSONObject("data");

                    conflictPlayerInfo.playerId= dataJO.getLong("player_id");
                    // The conflicting player's token is the empty string, because this reply does
                    // not carry one.
                    conflictPlayerInfo.playerToken= "";
                    conflictPlayerInfo.providerInfoData= new HashMap<>();

                    AuthV4.ProviderInfo providerInfo= new AuthV4.ProviderInfo();

                    providerInfo.providerUserId= dataJO.getString("idp_user_id");
                    providerInfo.providerType= AuthV4.ProviderType.getProviderType(dataJO.getString("idp_id"));

                    // An unknown provider type rejects the conflict data, like any other parse
                    // error here, with -8 and AuthV4ConflictPlayerHandlingFail instead of the
                    // invalid-data code.
                    if(providerInfo.providerType == null)
                        throw new Exception("invaild provider type.");

                    conflictPlayerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
                }
                catch (Exception ex)
                {
                    this.conflictPlayerInfo= null;

                    String invalidErrorMsg= "ResponseAuthConnect Exception: " + ex.toString() + ", \n" + this.toString();
                    LoggerImpl.w(invalidErrorMsg);
                    LoggerImpl.wR(null, "ResponseAuthConnect Exception: " + ex.toString());

                    this.result= new ResultAPI(-8, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail, "invaild CONFLICT_PLAYER data: " + invalidErrorMsg);
                }
            }
            else
            {
                // For every other result, success included, conflictPlayerInfo stays null.
                this.conflictPlayerInfo= null;
            }
        }

        /**
         * The conflicting player is printed only when one was decoded.
         */
        public String toString()
        {
            StringBuilder builder= new StringBuilder();

            builder.append(super.toString() + "\n\n");
            if(conflictPlayerInfo != null)
                builder.append("Conflict AuthV4: " + conflictPlayerInfo);
            return builder.toString();
        }
    }

    /**
     * Reply to authDisconnect. Only the base result_code mapping applies.
     */
    public static class ResponseAuthDisconnect extends Response
    {
        public ResponseAuthDisconnect(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseAuthDisconnect(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);
        }
    }


    /**
     * Reply to authSelectIDP. Only the base result_code mapping applies.
     */
    public static class ResponseAuthSelectIDP extends Response
    {
        public ResponseAuthSelectIDP(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseAuthSelectIDP(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);
        }
    }

    /**
     * Reply to the blacklist request. On success the block fields are filled right away, so
     * callers can read them without showing the dialog.
     */
    public static class ResponseBlacklist extends Response
    {
        public ResponseBlacklist(ResultAPI resultAPI)
        {
            super(resultAPI);
        }
        public ResponseBlacklist(HttpClient.HttpClientResponse httpClientResponse)
        {
            super(httpClientResponse);

            // The returned ResultAPI is not kept, so a data error here is only logged and the
            // result stays successful. showBlacklistDialog parses again and reports such an error
            // itself.
            if(isSuccess())
                setBlacklistData();
        }
    }
}
