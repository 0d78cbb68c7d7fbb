/*
 * Stand-in for the WeChat Open SDK's SendAuth: the sign-in request and its answer. The answer
 * travels to the app's entry activity as intent extras (toBundle) and is rebuilt from them there
 * (Resp(Bundle)).
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    /** Value of the EXTRA_COMMAND_TYPE extra for a SendAuth answer. */
    public static final int COMMAND_SENDAUTH = 1;
    public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;

        public Resp() {
        }

        public Resp(Bundle bundle) {
            errCode = bundle.getInt("_wxapi_baseresp_errcode");
            code = bundle.getString("_wxapi_sendauth_resp_token");
            state = bundle.getString("_wxapi_sendauth_resp_state");
        }

        /**
         * Writes only these four extras; the SDK's toBundle also writes the error text and
         * transaction.
         */
        public void toBundle(Bundle bundle) {
            bundle.putInt(EXTRA_COMMAND_TYPE, COMMAND_SENDAUTH);
            bundle.putInt("_wxapi_baseresp_errcode", errCode);
            bundle.putString("_wxapi_sendauth_resp_token", code);
            bundle.putString("_wxapi_sendauth_resp_state", state);
        }
    }
}
