package com.galvivo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HIVE SDK API 호출 결과.
 * <p>
 * errorCode is the coarse result number (0 success, negative failure, positive an informational
 * outcome such as "nothing to restore"); code names the exact result.
 * A result is a success only when errorCode is {@link #SUCCESS} and code is {@link Code#Success}.
 * It is a failure when errorCode is negative. A result with errorCode 0 or above and another code
 * (e.g. AuthV4SkipPermissionView, IAPV4NothingToRestore) is neither.
 */
public class ResultAPI {

    /** errorCode of a successful result. */
    public static final int SUCCESS = 0;

    /** errorCode of a request with a missing or wrong parameter. */
    public static final int INVALID_PARAMETER = -1;

    /** errorCode of an unexpected error inside the SDK. */
    public static final int INTERNAL_ERROR = -99;

    /** 결과 번호 (0: 성공, 음수: 실패) */
    public int errorCode = SUCCESS;

    /** 상세 결과 코드 */
    public Code code = Code.Success;

    /** 결과 메시지 */
    public String message = "";

    /** 성공 결과 */
    public ResultAPI() {
    }

    public ResultAPI(int errorCode, Code code) {
        // errorCode is taken as given and may differ from the code's own errorCode.
        this(errorCode, code, "");
    }

    public ResultAPI(int errorCode, Code code, String message) {
        this.errorCode = errorCode;
        this.code = code;
        this.message = message;
    }

    /** errorCode is the code's own errorCode. */
    public ResultAPI(Code code, String message) {
        // For example, new ResultAPI(Code.IAPV4NothingToRestore, "") gives errorCode 10.
        this(code.getErrorCode(), code, message);
    }

    public boolean isSuccess() {
        // Both must hold. AuthV4SkipPermissionView has errorCode 0 but is not a success.
        return errorCode == SUCCESS && code == Code.Success;
    }

    public boolean isFailure() {
        // Only a negative errorCode is a failure, so IAPV4NothingToRestore (10) is neither a
        // success nor a failure.
        return errorCode < 0;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
            // A null code is written as JSON null and a null message as "", so the keys are always
            // present.
            json.put("code", code != null ? code.name() : JSONObject.NULL);
            json.put("message", message != null ? message : "");
        } catch (JSONException e) {
            // If put fails, the partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Unlike toJson, a null message prints as "null" here.
        return "ResultAPI { errorCode = " + errorCode + ", code = " + code + ", message = " + message + " }";
    }

    /**
     * 상세 결과 코드. Each constant carries the errorCode it stands for when a result is built
     * from the code alone, and {@link #getKey()} names its string resource.
     */
    public enum Code {
        // 성공
        Success(0),
        // 공통
        CommonInvalidParameter(-1),
        CommonNetworkError(-5),
        /**
         * Same number as INTERNAL_ERROR.
         */
        CommonUnknown(-99),
        // Auth (blacklist)
        AuthUserInBlacklistActionDefault_DoExit(-12),
        /**
         * Several codes share -12, so errorCode alone cannot tell them apart; callers must look at
         * code.
         */
        AuthUserInBlacklistActionDone(-12),
        AuthUserInBlacklistActionExit_DoExit(-12),
        AuthUserInBlacklistActionOpenURL_DoExit(-12),
        AuthUserInBlacklistTimeover_DoExit(-12),
        // AuthV4
        AuthV4AlreadyAuthorized(-1),
        AuthV4ConflictPlayer(-11),
        AuthV4ConflictPlayerHandlingFail(-8),
        AuthV4FacebookCancel(-6),
        AuthV4FacebookInvalidResponseData(-8),
        AuthV4FacebookNetworkErrorUploadProfile(-98),
        AuthV4FacebookResponseError(-8),
        AuthV4FacebookResponseFailGetFriends(-8),
        AuthV4FacebookResponseFailUploadProfile(-9),
        AuthV4FacebookUserCanceled(-6),
        AuthV4GoogleLoginCancel(-6),
        AuthV4GoogleLogout(-9),
        AuthV4GoogleNetworkErrorUploadProfile(-98),
        AuthV4GoogleNotSupported(-2),
        AuthV4GoogleResponseFailAchievementsIncrement(-8),
        AuthV4GoogleResponseFailAchievementsReveal(-8),
        AuthV4GoogleResponseFailAchievementsUnlock(-8),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(-8),
        AuthV4GoogleResponseFailLogin(-8),
        AuthV4GoogleResponseFailLogout(-8),
        AuthV4GoogleResponseFailShowAchievements(-8),
        AuthV4GoogleResponseFailShowLeaderboards(-8),
        AuthV4GoogleResponseFailUploadProfile(-9),
        AuthV4HIVECancel(-6),
        AuthV4HIVEDialogCancel(-6),
        AuthV4HIVEInvalidParam(-1),
        AuthV4HIVENetworkErrorUploadProfile(-98),
        AuthV4HIVEResponseError(-5),
        AuthV4HIVEResponseFailUploadProfile(-9),
        AuthV4HelperImplifiedLoginFail(-9),
        AuthV4InProgress(-3),
        AuthV4InProgressSignIn(-3),
        AuthV4InvalidConflictInfo(-1),
        AuthV4InvalidProviderType(-1),
        AuthV4InvalidResponseData(-8),
        AuthV4InvalidSavedPlayerInfo(-1),
        AuthV4InvalidSession(-9),
        AuthV4NetworkError(-5),
        AuthV4NotInitialized(-7),
        AuthV4NotSupportedProviderType(-2),
        AuthV4PlayerChange(-15),
        AuthV4PlayerResolved(-6),
        AuthV4ProviderLoginCancel(-6),
        AuthV4ProviderNotSupportGetFriends(-2),
        AuthV4QQCancel(-6),
        AuthV4QQCancelLogin(-6),
        AuthV4QQCancelUploadProfile(-8),
        AuthV4QQInvalidResponseData(-8),
        AuthV4QQNetworkErrorUploadProfile(-8),
        AuthV4QQNotInitialized(-8),
        AuthV4QQResponseFailLogout(-8),
        AuthV4QQResponseFailUploadProfile(-8),
        AuthV4ServerResponseError(-8),
        AuthV4SigninFirst(-9),
        /**
         * errorCode 0 with a code other than Success: nothing to show, yet not a success by
         * isSuccess.
         */
        AuthV4SkipPermissionView(0),
        AuthV4UserInBlacklist(-12),
        AuthV4VKCancel(-6),
        AuthV4VKCancelLogin(-6),
        AuthV4VKInProgress(-3),
        AuthV4VKInvalidSession(-9),
        AuthV4VKNetworkErrorUploadProfile(-98),
        AuthV4VKNotInitialized(-7),
        AuthV4VKResponseError(-8),
        AuthV4VKResponseFailGetFriends(-8),
        AuthV4VKResponseFailLogin(-8),
        AuthV4VKResponseFailLogout(-8),
        AuthV4VKResponseFailUploadProfile(-8),
        AuthV4VKTokenResponseError(-8),
        AuthV4WechatInProgress(-3),
        AuthV4WechatLoginCancel(-6),
        AuthV4WechatNetworkErrorLogin(-99),
        AuthV4WechatNetworkErrorUserInfo(-99),
        AuthV4WechatNotSupportedRequest(-2),
        AuthV4WechatResponseError(-2),
        AuthV4WechatResponseFailLogin(-99),
        AuthV4WechatResponseFailUserInfo(-99),
        // IAPV4
        IAPV4CancelPayment(-6),
        IAPV4EmptyParamMarketPID(-1),
        IAPV4FailMarketConnect(-5),
        IAPV4FailPayment(-8),
        IAPV4FailToRestore(-8),
        IAPV4InProgressPurchasing(-3),
        IAPV4InProgressRestoring(-3),
        IAPV4NeedRestore(-10),
        /**
         * The only positive errorCode in this list.
         */
        IAPV4NothingToRestore(10),
        IAPV4PlayStoreFinishFail(-8),
        IAPV4PlayStoreLaunchPurchaseFlowException(-8),
        IAPV4PlayStoreQueryInventoryFail(-8),
        IAPV4PlayStoreSetupFail(-8),
        IAPV4NotSupportedMarket(-2),
        // IAP
        IAPCancelPayment(-6),
        IAPNotInitialized(-7),
        IAPFailPayment(-8),
        IAPNeedRestore(-10),
        IAPPlayStoreLaunchPurchaseFlowException(-8),
        // Promotion
        PromotionShareFailed(-1),
        // Push
        PushAgeGateUnder13(-7),
        PushInvalidParamLocalPush(-1),
        PushInvalidParamRemotePush(-1),
        PushNeedSignIn(-9),
        PushNetworkError(-5),
        PushNotInitialized(-7),
        PushServerResponseError(-8),
        // Social
        SocialHIVEResponseFail(-99),
        // Social Facebook
        SocialFacebookCancelGetProfile(-6),
        SocialFacebookResponseFailGetProfile(-8);

        private final int errorCode;

        Code(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        /** 결과 메시지 string resource 이름 */
        public String getKey() {
            // For example, "result_api_CommonNetworkError". Renaming a constant changes this key
            // and the "code" in JSON.
            return "result_api_" + name();
        }
    }
}
