/*
 * Stand-in for the WeChat Open SDK's WXAPIFactory. The stand-in "WeChat app" is always installed.
 * A sent SendAuth.Req is answered the way WeChat answers an app: an intent to the app's entry
 * activity <package>.wxapi.WXEntryActivity carrying the SendAuth.Resp as extras, which that
 * activity passes to handleIntent. The answer is ERR_OK with code "wechat-code-<name>" for the
 * account named by the system property stub.wechat.account, or ERR_USER_CANCEL with none set; the
 * request's state comes back unchanged.
 */
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new LocalWXAPI(context);
    }

    private static final class LocalWXAPI implements IWXAPI {
        private final Context context;

        LocalWXAPI(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            // Always true here; the SDK gives false when WeChat is missing or turns the app down.
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Other request types fail here; the SDK hands any request on to WeChat.
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }

            SendAuth.Resp resp = new SendAuth.Resp();
            resp.state = ((SendAuth.Req) req).state;
            String name = System.getProperty("stub.wechat.account");
            if (TextUtils.isEmpty(name)) {
                resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            } else {
                resp.errCode = BaseResp.ErrCode.ERR_OK;
                resp.code = "wechat-code-" + name;
            }

            Bundle extras = new Bundle();
            resp.toBundle(extras);
            String packageName = context.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
            intent.putExtras(extras);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getIntExtra(SendAuth.EXTRA_COMMAND_TYPE, 0) != SendAuth.COMMAND_SENDAUTH) {
                return false;
            }
            handler.onResp(new SendAuth.Resp(intent.getExtras()));
            return true;
        }
    }
}
