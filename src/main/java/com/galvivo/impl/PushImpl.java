/*
 * Connects the SDK's push API to the push server, Firebase Cloud Messaging and local storage
 * through one shared instance. initialize fetches sender IDs from the server, merges them with the
 * caller's IDs, and either reuses the stored FCM token or fetches a new one, handing the token to
 * PushManager. registerToken then reports the device token for each third-party push type and
 * records in Property whether that has ever succeeded. Most public calls first check the under-13
 * age gate and whether AuthImpl or AuthV4Impl is set up, and send failures to the caller's
 * listener. Server-backed settings also need a signed-in account, and state persists in push.*
 * Property keys.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.push.PushConfig;
import com.galvivo.impl.push.PushManager;
import com.galvivo.impl.push.PushNetwork;
import com.galvivo.impl.push.ThirdPartyPush;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class PushImpl {
    /**
     * Eagerly created singleton; the private constructor keeps getInstance the only way to reach
     * it.
     */
    private static final PushImpl pushImpl = new PushImpl();

    private PushImpl() {
    }

    public static PushImpl getInstance() {
        return pushImpl;
    }

    /**
     * Starts token setup asynchronously: nothing is returned, and the outcome shows only in logs
     * and in PushManager.fcmRegistered. fSenderIds may be null or empty, in which case only the
     * server's sender IDs are used.
     */
    public void initialize(String[] fSenderIds) {
        LoggerImpl.getCallMethodName(2);
        final Context context = Configuration.getContext();
        // An empty caller list is only logged; processing continues and relies on the IDs the
        // server returns.
        if (fSenderIds == null || fSenderIds.length == 0) {
            LoggerImpl.iB(Push.TAG, "No extend senderIds. This is not error.");
        }

        LoggerImpl.iB(Push.TAG, "fSenderIds : " + Arrays.toString(fSenderIds));
        PushNetwork.getInstance().sender(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, final HttpClient.HttpClientResponse response) {
                // Transport failures and non-200 answers both end the flow here, so no token is
                // requested and the stored sender list is left unchanged.
                if (!result.isSuccess()) {
                    LoggerImpl.wB(Push.TAG, "[PushImpl::getPushToken] <PushNetwork.sender> failed : " + result.toString());

                } else if (response.code != HttpURLConnection.HTTP_OK) {
                    PushNetwork.ResponseError responseError = new PushNetwork.ResponseError(response.content);
                    LoggerImpl.iB(Push.TAG, "[PushNetwork::ResponseSender] " + responseError.toString());

                } else {
                    PushNetwork.ResponseSender responseSender = new PushNetwork.ResponseSender(response.content);
                    LoggerImpl.iB(Push.TAG, "[PushNetwork::ResponseSender] " + responseSender.toString());
                    String[] momaSenderIDs = responseSender.senderIds;

                    // save MOMA_SENDER_ID_LIST
                    StringBuilder sb = new StringBuilder();
                    for (String id : momaSenderIDs) {
                        sb.append(id);
                    }
                    String senderIDs = sb.toString();

                    // Properties are loaded on demand so the value set next is written along with
                    // the existing keys rather than to an empty store.
                    if (!Property.getInstance().isLoaded())
                        Property.getInstance().loadProperties(Configuration.getContext());

                    Property.getInstance().setValue("push.senderid", senderIDs);

                    Property.getInstance().writeProperties(Configuration.getContext());

                    // Registration runs only when the server returned at least one sender ID and
                    // the first one is non-empty; otherwise only the property above is updated.
                    if (momaSenderIDs.length > 0 && !TextUtils.isEmpty(momaSenderIDs[0])) {
                        try {
                            String beforeRegistrationId = Property.getInstance().getValue("push.regid_fcm");

                            // A missing date defaults to "0", which puts the expiry at
                            // 1,209,600,000 ms after the epoch, long past, so a token with no
                            // recorded date is always treated as expired. A non-numeric value
                            // makes parseLong throw, and the outer catch then abandons
                            // registration.
                            String previousRegistrationDate = Property.getInstance().getValue("push.fcm_registration_date", "0");
                            long currentTime = System.currentTimeMillis();
                            //            14 일 * 24 시간 * 60 분 * 60 초 * 1000 밀리초
                            long unregistPreviousTime = Long.parseLong(previousRegistrationDate) + (14 * 24 * 60 * 60 * 1000);
                            LoggerImpl.iB(Push.TAG,  "time over : " + (currentTime - unregistPreviousTime));
                            // Clearing the stored token forces a fresh Firebase request below,
                            // even if the sender list has not changed.
                            if (currentTime >= unregistPreviousTime) {
                                LoggerImpl.iB(Push.TAG,  "Token life over 2 weeks.");
                                beforeRegistrationId = null;
                            }

                            final String[] beforeSenderIDs = PushConfig.loadSenderIDs(context);
                            String[] lFlatSenderIds = null;
                            if (fSenderIds != null && fSenderIds.length != 0) {
                                // copyOf pads the copy with nulls up to the combined length; the
                                // loop then fills those slots with the server IDs after the
                                // caller's IDs.
                                lFlatSenderIds = Arrays.copyOf(fSenderIds, fSenderIds.length + momaSenderIDs.length);

                                for (int i = 0; i < momaSenderIDs.length; i++) {
                                    lFlatSenderIds[fSenderIds.length + i] = momaSenderIDs[i];
                                }
                            } else lFlatSenderIds = momaSenderIDs;


                            try { // make unique senderIDs
                                // Duplicates are removed through a HashSet, whose order is
                                // arbitrary; the sort below restores a stable order. Example:
                                // caller {"b","a"} plus server {"a","c"} gives {"b","a","a","c"},
                                // then the set {"a","b","c"} in some order, then sorted
                                // {"a","b","c"}.
                                lFlatSenderIds = (new HashSet<String>(Arrays.asList(lFlatSenderIds))).toArray(new String[0]);
                                LoggerImpl.iB(Push.TAG,  "set unique SenderIDs : " + Arrays.toString(lFlatSenderIds));
                            } catch (Exception e) {
                                LoggerImpl.wB(Push.TAG, "Wrong SenderIDs : " + e.toString());
                            }
                            // Arrays.equals compares position by position, so both lists must be
                            // sorted for the comparison to test set equality. The list saved after
                            // a successful fetch is this sorted array.
                            Arrays.sort(lFlatSenderIds);

                            LoggerImpl.iB(Push.TAG,  "registrationAccount - RegistrationId : " + beforeRegistrationId);
                            LoggerImpl.iB(Push.TAG,  "registrationAccount - old senderIDs : " + Arrays.toString(beforeSenderIDs));
                            LoggerImpl.iB(Push.TAG,  "registrationAccount - new senderIDs : " + Arrays.toString(lFlatSenderIds));

                            boolean isArraysEquals = Arrays.equals(lFlatSenderIds, beforeSenderIDs);
                            LoggerImpl.iB(Push.TAG,  "registrationAccount - isArraysEquals : " + isArraysEquals);

                            // Skips a new token request when a still-valid token exists and the
                            // sender set is unchanged; that token is reported to PushManager
                            // again. Any change to the sender set, or an expired or missing token,
                            // falls through to registration.
                            if ((!TextUtils.isEmpty(beforeRegistrationId) && isArraysEquals) || lFlatSenderIds.length == 0) {
                                // 기존 registrationID 가 있으면 그것으로 갱신하고, 새로 토큰을 받지 않고 종료
                                if (!TextUtils.isEmpty(beforeRegistrationId))
                                    PushManager.getInstance(context).fcmRegistered(beforeRegistrationId);
                                return;
                            }

                            LoggerImpl.iB(Push.TAG,  "registrationAccount : regist");

                            // Joins the sorted IDs with commas, e.g. {"a","b","c"} becomes
                            // "a,b,c"; this is the single sender string Firebase receives.
                            final String flatSenderIds = getFlatSenderIds(lFlatSenderIds);
                            final String[] fNewIntegratedSenderIDs = lFlatSenderIds;
                            // FirebaseInstanceId.getToken(String, String) is a blocking network
                            // call, so it runs on its own thread; the HTTP callback returns at
                            // once and results arrive later through PushManager.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                                                .setApplicationId("YOUR_FIREBASE_APPLICATION_ID");
                                        FirebaseOptions options = builder.build();
                                        // The app is initialized under a fixed name, separate from
                                        // the default FirebaseApp, so this token is scoped to
                                        // these options.
                                        FirebaseApp firebaseApp = FirebaseApp.initializeApp(context, options, "hivesdkfcm");
                                        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance(firebaseApp);

                                        String token = firebaseInstanceId.getToken(flatSenderIds, "FCM");
                                        LoggerImpl.iB(Push.TAG,  "registration Account - FirebaseInstanceId token : " + token);

                                        // 현재 SenderID 저장
                                        PushConfig.saveSenderIDs(context, fNewIntegratedSenderIDs);
                                        PushManager.getInstance(context).fcmRegistered(token);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LoggerImpl.wB(Push.TAG,  "registration Account - failed to FirebaseInstanceId getToken. : " + e.toString());
                                    }
                                }
                            }).start();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        });
    }

    /**
     * Registers the token for every push type.
     */
    public void registerToken() {
        registerToken(null);
    }

    /**
     * With a null type, the token is sent once per ThirdPartyPush.Type and the status is updated
     * on the first success. With a specific type, it is sent only while the stored status is
     * NeedToSend. The age gate blocks both paths silently, since there is no listener.
     */
    public void registerToken(final ThirdPartyPush.Type type) {
        LoggerImpl.getCallMethodName(2);

        if (ConfigurationImpl.getInstance().getAgeGateU13("deviceToken")) {
            LoggerImpl.iB(Push.TAG, "[registerToken] Push can't use because of age gate under 13 rule.");
            return;
        }

        if(type == null) {
            // Each type gets its own independent request; a failure for one type does not stop the
            // others, and callbacks may arrive in any order.
            for(final ThirdPartyPush.Type t: ThirdPartyPush.Type.values()) {

                PushNetwork.getInstance().token_reg(new HttpClient.HttpRequestListener() {
                    @Override
                    public void onHttpRequest(ResultAPI result, final HttpClient.HttpClientResponse response) {
                        if (!result.isSuccess()) {
                            LoggerImpl.wB(Push.TAG, "[PushImpl::registerToken/" + t.toString() + "] <PushNetwork.token_reg> failed : " + result.toString());

                        } else if (response.code != HttpURLConnection.HTTP_OK) {
                            PushNetwork.ResponseError responseError = new PushNetwork.ResponseError(response.content);
                            LoggerImpl.iB(Push.TAG, "[PushNetwork::ResponseSender/" +t.toString()+ "] " + responseError.toString());

                        } else {
                            LoggerImpl.iB(Push.TAG, "[PushNetwork::ResponseSender/" +t.toString()+ "] Success.");

                            // Local Storing: 푸시토큰이 서버로 성공적으로 전송되었음을 기록함.
                            if(Property.getInstance().getValue("push.has_fully_registered_token_ever", PushTokenFullyRegisteredStatus.NeedToSend.toString()).equals(PushTokenFullyRegisteredStatus.NeedToSend.toString())) {
                                Property.getInstance().setValue("push.has_fully_registered_token_ever", PushTokenFullyRegisteredStatus.AlreadySent.toString());
                                // Properties are written explicitly only when autosave is off.
                                if(!Property.getInstance().isAutosave())
                                    Property.getInstance().writeProperties();
                            }
                        }
                    }
                }, t);
            }
        }
        else {
            // The default of NeedToSend means a device that has never stored the key will send;
            // the key is set to Unverified only by verifyFullyRegisteredTokenEver.
            String pushTokenFullyRegisteredStatus = Property.getInstance().getValue("push.has_fully_registered_token_ever", PushTokenFullyRegisteredStatus.NeedToSend.toString());
            if(!pushTokenFullyRegisteredStatus.equals(PushTokenFullyRegisteredStatus.NeedToSend.toString())) {
                // push.has_fully_registered_token_ever 필드의 값이 Unverified 이거나,
                // 푸시토큰이 이미 전송된 경우.
                return;
            }

            PushNetwork.getInstance().token_reg(new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, final HttpClient.HttpClientResponse response) {
                    if (!result.isSuccess()) {
                        LoggerImpl.wB(Push.TAG, "[PushImpl::registerToken/" + type.toString() + "] <PushNetwork.token_reg> failed : " + result.toString());

                    } else if (response.code != HttpURLConnection.HTTP_OK) {
                        PushNetwork.ResponseError responseError = new PushNetwork.ResponseError(response.content);
                        LoggerImpl.iB(Push.TAG, "[PushNetwork::ResponseSender/" +type.toString()+ "] " + responseError.toString());

                    } else {
                        LoggerImpl.iB(Push.TAG, "[PushNetwork::ResponseSender/" +type.toString()+ "] Success.");
                        // Success is recorded only when an AuthV4 account with a vid exists;
                        // without one the status stays NeedToSend, so a later call sends again.
                        if( AuthV4Impl.getAccountV4().vid != null ) {
                            // Local Storing: 푸시토큰이 서버로 성공적으로 전송되었음을 기록함.
                            Property.getInstance().setValue("push.has_fully_registered_token_ever", PushTokenFullyRegisteredStatus.AlreadySent.toString());
                            if(!Property.getInstance().isAutosave())
                                Property.getInstance().writeProperties();
                        }
                    }
                }
            }, type);
        }
    }

    /**
     * Schedules a local notification through PushManager and answers synchronously. The checks run
     * in order (listener present, age gate, SDK initialized, data present), and the first failing
     * check decides the result. A null listener aborts before anything is registered.
     */
    public void registerLocalPush(Push.LocalPush localPush, Push.LocalPushListener listener) {
        final String callMethodName = LoggerImpl.getCallMethodName(2);
        final Context context = Configuration.getContext();

        if(listener == null) {
            LoggerImpl.iB(Push.TAG, "No PushRegisterListener.");
            return;
        }

        if(ConfigurationImpl.getInstance().getAgeGateU13("deviceToken")) {
            LoggerImpl.iB(Push.TAG, "[registerLocalPush] Push can't use because of age gate under 13 rule.");

            // Error codes follow a convention shared by these methods: -7 for age gate and not
            // initialized, -1 for a missing argument, -9 for no sign-in and -5 for network
            // failure.
            ResultAPI errorResult = new ResultAPI(-7, ResultAPI.Code.PushAgeGateUnder13, "[registerLocalPush] Push can't use because of age gate under 13 rule.");
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, errorResult.toString());
            listener.onRegisterLocalPush(errorResult, null);
            return;
        }

        if(!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if(listener != null)
                listener.onRegisterLocalPush(new ResultAPI(-7, ResultAPI.Code.PushNotInitialized, ""), null);
            return;
        }

        if(localPush == null) {
            LoggerImpl.iB(Push.TAG, "No LocalPush Data");
            ResultAPI errorResult = new ResultAPI(-1, ResultAPI.Code.PushInvalidParamLocalPush, "No LocalPush Data");
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, errorResult.toString());
            listener.onRegisterLocalPush(errorResult, localPush);
            return;
        }

        // The LocalPush is handed to PushManager as JSON, and success is reported right after that
        // call returns.
        PushManager.getInstance(context).registerLocalpush(localPush.toJSON());
        LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, new ResultAPI().toString());
        listener.onRegisterLocalPush(new ResultAPI(), localPush);
    }

    /**
     * Cancels the local push with the given id; the age gate blocks it silently because no
     * listener is involved.
     */
    public void unregisterLocalPush(int pushId) {
        if(ConfigurationImpl.getInstance().getAgeGateU13("deviceToken")) {
            LoggerImpl.iB(Push.TAG, "[unregisterLocalPush] Push can't use because of age gate under 13 rule.");
            return;
        }
        PushManager.getInstance(Configuration.getContext()).unRegisterLocalpush(pushId);
    }

    /**
     * Reads the two "show while running" flags from Property and returns them synchronously. Both
     * default to "true" when never set, so a fresh install reports remote and local pushes as
     * enabled in the foreground.
     */
    public void getForegroundPush(Push.PushSettingListener listener) {
        String callMethodName = LoggerImpl.getCallMethodName(2);

        if(ConfigurationImpl.getInstance().getAgeGateU13("deviceToken")) {
            LoggerImpl.iB(Push.TAG, "[getForegroundPush] Push can't use because of age gate under 13 rule.");

            ResultAPI errorResult = new ResultAPI(-7, ResultAPI.Code.PushAgeGateUnder13, "[getForegroundPush] Push can't use because of age gate under 13 rule.");
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, errorResult.toString());
            if(listener != null)
                listener.onPushSetting(errorResult, null);
            return;
        }

        if(!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if(listener != null)
                listener.onPushSetting(new ResultAPI(-7, ResultAPI.Code.PushNotInitialized, ""), null);
            return;
        }

        if(!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());

        {
            // Boolean.valueOf returns true only for "true", ignoring case, so any other stored
            // text reads as disabled.
            Boolean isLocalPushEnabledWhileRunning = Boolean.valueOf(Property.getInstance().getValue("push.is_local_push_enabled_on_running", "true"));
            Boolean isRemotePushEnabledWhileRunning = Boolean.valueOf(Property.getInstance().getValue("push.is_remote_push_enabled_on_running", "true"));

            Push.PushSetting pushSetting = new Push.PushSetting(isRemotePushEnabledWhileRunning, isLocalPushEnabledWhileRunning);
            if(listener != null)
                listener.onPushSetting(new ResultAPI(), pushSetting);
        }
    }

    /**
     * Persists both foreground flags, then answers by calling getForegroundPush. That repeats the
     * gate checks and reports the values just written, so the listener sees the stored state
     * rather than the argument.
     */
    public void setForegroundPush(Push.PushSetting pushSetting, Push.PushSettingListener listener) {
        String callMethodName = LoggerImpl.getCallMethodName(2);

        if(ConfigurationImpl.getInstance().getAgeGateU13("deviceToken")) {
            LoggerImpl.iB(Push.TAG, "[setForegroundPush] Push can't use because of age gate under 13 rule.");

            ResultAPI errorResult = new ResultAPI(-7, ResultAPI.Code.PushAgeGateUnder13, "[setForegroundPush] Push can't use because of age gate under 13 rule.");
            LoggerImpl.apiCallbackLog(Push.TAG, callMethodName, errorResult.toString());
            if(listener != null)
                listener.onPushSetting(errorResult, null);
            return;
        }

        if(!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if(listener != null)
                listener.onPushSetting(new ResultAPI(-7, ResultAPI.Code.PushNotInitialized, ""), null);
            return;
        }

        if(!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());

        // Both values are stored as "true" or "false" text, which getForegroundPush parses back.
        Property.getInstance().setValue("push.is_remote_push_enabled_on_running", Boolean.toString(pushSetting.isRemotePushEnabledWhileRunning()));
        Property.getInstance().setValue("push.is_local_push_enabled_on_running", Boolean.toString(pushSetting.isLocalPushEnabledWhileRunning()));
        Property.getInstance().writeProperties(Configuration.getContext());
        getForegroundPush(listener);
    }

    /**
     * Fetches the server-side push agreement for the signed-in account and reports it as a
     * RemotePush. The flow is asynchronous on success, but synchronous on any failed precondition.
     */
    public void getRemotePush(final Push.RemotePushListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        // assert arguments
        // assert age gate u13 and account
        if(ConfigurationImpl.getInstance().getAgeGateU13("deviceToken")) {
            LoggerImpl.iB(Push.TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.");

            ResultAPI errorResult = new ResultAPI(-7, ResultAPI.Code.PushAgeGateUnder13, "[getRemotePush] Push can't use because of age gate under 13 rule.");
            if(listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                listener.onPushToken(errorResult, null);
            }

            return;
        }

        if(!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            LoggerImpl.iB(Push.TAG, "[getRemotePush] Need to initialize or setup the SDK first.");
            ResultAPI errorResult = new ResultAPI(-7, ResultAPI.Code.PushNotInitialized, "");
            if(listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                listener.onPushToken(errorResult, null);
            }
            return;
        }

        // Agreement is stored per account on the server, so a vid from AuthV4 is required before
        // any request is made.
        if( AuthV4Impl.getAccountV4().vid == null ) {
            LoggerImpl.iB(Push.TAG, "[getRemotePush] Need to login or signin first.");
            ResultAPI errorResult = new ResultAPI(-9, ResultAPI.Code.PushNeedSignIn, "");
            if(listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                listener.onPushToken(errorResult, null);
            }
            return;
        }

        PushNetwork.getInstance().agree_v2_get(new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, final HttpClient.HttpClientResponse response) {
                if (!result.isSuccess()) {
                    LoggerImpl.wB(Push.TAG, "[PushImpl::getPushToken] <PushNetwork.agree_v2_get> failed : " + result.toString());
                    ResultAPI errorResult = new ResultAPI(-5, ResultAPI.Code.PushNetworkError, response.toString());
                    LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                    listener.onPushToken(errorResult, null);

                } else if (response.code != HttpURLConnection.HTTP_OK) {
                    PushNetwork.ResponseError responseError = new PushNetwork.ResponseError(response.content);
                    ResultAPI errorResult = new ResultAPI(ResultAPI.Code.PushServerResponseError, response.toString());
                    LoggerImpl.wB(Push.TAG, "[PushImpl::getPushToken] <PushNetwork.agree_v2_get> failed : " + result.toString());
                    LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                    // A non-200 answer returns an empty RemotePush instead of null, while
                    // transport failure above returns null.
                    listener.onPushToken(errorResult, new Push.RemotePush());

                } else {
                    PushNetwork.ResponseAgreeV1Get responseData = new PushNetwork.ResponseAgreeV1Get(response.content);
                    LoggerImpl.iB(Push.TAG, "[PushNetwork::ResponseAgreeV1Get] " + responseData.toString());
                    // The server encodes each agreement as an integer; only exactly 1 maps to
                    // true. For example, agreementNotice=1 and agreementNight=0 give (true,
                    // false).
                    Boolean isRemotePushEnabledWhileRunning = responseData.agreementNotice == 1;
                    Boolean isRemotePushEnabledWhileLying   = responseData.agreementNight == 1;
                    Push.RemotePush remotePush = new Push.RemotePush(isRemotePushEnabledWhileRunning,
                            isRemotePushEnabledWhileLying);

                    LoggerImpl.apiCallbackLog(Push.TAG, fApiName, new ResultAPI().toString());
                    listener.onPushToken(new ResultAPI(), remotePush);
                }
            }
        });
    }

    /**
     * Sends the caller's agreement values to the server. Every outcome after the argument check
     * echoes the same pushToken object back, so the listener can tell which request the result
     * belongs to.
     */
    public void setRemotePush(final Push.RemotePush pushToken, final Push.RemotePushListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        // assert arguments
        // assert age gate u13 and account
        if(ConfigurationImpl.getInstance().getAgeGateU13("deviceToken")) {
            LoggerImpl.iB(Push.TAG, "[setRemotePush] Push can't use because of age gate under 13 rule.");

            ResultAPI errorResult = new ResultAPI(-7, ResultAPI.Code.PushAgeGateUnder13, "[setRemotePush] Push can't use because of age gate under 13 rule.");
            if(listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                listener.onPushToken(errorResult, null);
            }

            return;
        }

        if(!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            LoggerImpl.iB(Push.TAG, "[setRemotePush] Need to initialize or setup the SDK first.");
            ResultAPI errorResult = new ResultAPI(-7, ResultAPI.Code.PushNotInitialized, "");
            if(listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                listener.onPushToken(errorResult, null);
            }
            return;
        }

        // The argument is checked before the sign-in check, so a null pushToken with no account
        // reports an invalid parameter rather than a missing sign-in.
        if(pushToken == null) {
            LoggerImpl.iB(Push.TAG, "[setRemotePush] No pushToken");
            ResultAPI errorResult = new ResultAPI(-1, ResultAPI.Code.PushInvalidParamRemotePush, "No pushToken");
            if(listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                listener.onPushToken(errorResult, pushToken);
            }
            return;
        }

        if( AuthV4Impl.getAccountV4().vid == null ) {
            LoggerImpl.iB(Push.TAG, "[setRemotePush] Need to login or signin first.");
            ResultAPI errorResult = new ResultAPI(-9, ResultAPI.Code.PushNeedSignIn, "");
            if(listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                listener.onPushToken(errorResult, null);
            }
            return;
        }

        PushNetwork.getInstance().agree_v2_set(pushToken, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI result, final HttpClient.HttpClientResponse response) {
                if (!result.isSuccess()) {
                    LoggerImpl.wB(Push.TAG, "[PushImpl::setPushToken] <PushNetwork.agree_v2_set> failed : " + result.toString());
                    ResultAPI errorResult = new ResultAPI(-5, ResultAPI.Code.PushNetworkError, response.toString());
                    LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                    if(listener != null)
                        listener.onPushToken(errorResult, pushToken);

                } else if (response.code != HttpURLConnection.HTTP_OK) {
                    PushNetwork.ResponseError responseError = new PushNetwork.ResponseError(response.content);
                    // Unlike getRemotePush, the message here is the reason parsed from the
                    // server's error body.
                    ResultAPI errorResult = new ResultAPI(ResultAPI.Code.PushServerResponseError, responseError.reason);
                    LoggerImpl.wB(Push.TAG, "[PushImpl::setPushToken] <PushNetwork.agree_v2_set> failed : " + result.toString());
                    LoggerImpl.apiCallbackLog(Push.TAG, fApiName, errorResult.toString());
                    if(listener != null)
                        listener.onPushToken(errorResult, pushToken);

                } else {
                    ResultAPI res = new ResultAPI();
                    LoggerImpl.iB(Push.TAG, "[PushNetwork::ResponseSender] " + res.toString());
                    LoggerImpl.apiCallbackLog(Push.TAG, fApiName, res.toString());
                    if(listener != null)
                        listener.onPushToken(res, pushToken);
                }
            }
        });
    }

    /**
     * Treats extras with a non-empty "bulk_id" as a launch from a server push and sends a
     * confirmation with the whole bundle. Only failures are logged; a null or unrelated bundle
     * does nothing.
     */
    public void onCreate(Activity activity, final Bundle bundle) {
        if(bundle != null && !TextUtils.isEmpty(bundle.getString("bulk_id"))) {
            PushNetwork.getInstance().confirm(bundle, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, final HttpClient.HttpClientResponse response) {
                    if (!result.isSuccess()) {
                        LoggerImpl.wB(Push.TAG, "[NotificationMessage::onCreate] <PushNetwork.configm> failed : " + result.toString());
                    }
                }
            });
        }
    }

    /**
     * Routes extras from a relaunched activity through the same confirmation path as onCreate.
     */
    public void onNewIntent(Activity activity, Intent intent) {
        LoggerImpl.iB(Push.TAG, "onNewIntent : " + intent);
        if(intent != null)
            onCreate(activity, intent.getExtras());
    }

    /**
     * Clears the app badge when the activity returns to the foreground, then notifies PushManager.
     */
    public void onResume(Activity activity) {
        PushConfig.clearBadge(activity);
        PushManager.onResume();
    }

    public void onPause(Activity activity) {
        PushManager.onPause();
    }

    public void onDestroy(Activity activity) {

    }

    /**
     * Joins IDs with commas and no spaces. Null or zero IDs throw IllegalArgumentException; a
     * single ID is returned as it is, e.g. {"a"} gives "a" and {"a","b"} gives "a,b".
     */
    static String getFlatSenderIds(String... senderIds) {
        if(senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }

        StringBuilder builder = new StringBuilder(senderIds[0]);

        for(int i = 1; i < senderIds.length; ++i) {
            builder.append(',');
            builder.append(senderIds[i]);
        }

        return builder.toString();
    }

    /**
     * Tracks whether the device token has ever reached the server. Values are persisted by name
     * through toString, not by the numeric value field.
     */
    static public enum PushTokenFullyRegisteredStatus {
        Unverified(-1),
        NeedToSend(0),
        AlreadySent(1);

        private Integer value = -1;
        PushTokenFullyRegisteredStatus(int value) {
            this.value = value;
        }
        /**
         * An instance method that maps a stored name back to a constant; any unknown text maps to
         * Unverified.
         */
        public PushTokenFullyRegisteredStatus getEnum(String s) {
            for (PushTokenFullyRegisteredStatus type : PushTokenFullyRegisteredStatus.values())
                if (s.equals(type.toString()))
                    return type;

            return Unverified;
        }
    }

    /**
     * Stores the push and night-push agreement flags when the agreement JSON contains a "push"
     * key; a null object or a missing key changes nothing. A missing "night_push" is stored as
     * false, and both flags are written as "true" or "false" text.
     */
    static public void handlePushAgreedStatusFromUserAgreementItem(JSONObject userAgreementItem) {
        // JSON data 에 push 항목이 포함되어 있으면 로컬 스토리지에 푸시 동의 상태를 저장한다.
        if( userAgreementItem == null)
            return;

        if( userAgreementItem.has("push") == false)
            return;

        Boolean isAgreedPush = userAgreementItem.optBoolean("push", false);
        Boolean pushNightAgreed = userAgreementItem.optBoolean("night_push", false);

        if(Property.getInstance().isLoaded() == false)
            Property.getInstance().loadProperties();

        Property.getInstance().setValue("push.push_agreed_at_agreement", isAgreedPush.toString());
        Property.getInstance().setValue("push.push_night_agreed_at_agreement", pushNightAgreed.toString());

        if(!Property.getInstance().isAutosave())
            Property.getInstance().writeProperties();
    }

    /**
     * On success it marks the status Unverified only if no status is stored yet, so an existing
     * NeedToSend or AlreadySent value is kept. On failure it resets the status to NeedToSend, so
     * the next registerToken(type) sends the token again. Nothing is written to disk here.
     */
    static public void verifyFullyRegisteredTokenEver(Boolean success) {
        if(success) {
            // will verify
            if (TextUtils.isEmpty(Property.getInstance().getValue("push.has_fully_registered_token_ever")))
                Property.getInstance().setValue("push.has_fully_registered_token_ever", PushTokenFullyRegisteredStatus.Unverified.toString());
        } else {
            // will be retried
            Property.getInstance().setValue("push.has_fully_registered_token_ever", PushTokenFullyRegisteredStatus.NeedToSend.toString());
        }
    }

}
