/*
 * Stand-in for the QQ SDK's UserInfo. No network: getUserInfo answers at once from the session's
 * account, {"ret":0,"nickname":"<name>","figureurl":..,"figureurl_qq_2":..}, or, without a session,
 * {"ret":-1,"msg":"..."}.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the token but ignores the context. The reply reaches the listener before getUserInfo
 * returns, unlike the QQ SDK, whose network request answers later.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        JSONObject response = new JSONObject();
        try {
            if (token == null || token.getAccessToken() == null) {
                response.put("ret", -1);
                response.put("msg", "not logged in");
            } else {
                String openId = token.getOpenId();
                String picture = "https://photos.invalid/" + openId + ".png";
                response.put("ret", 0);
                response.put("msg", "");
                response.put("nickname", openId.substring("qq-".length()));
                response.put("figureurl", picture);
                response.put("figureurl_qq_2", picture);
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.toString(), null));
            return;
        }
        listener.onComplete(response);
    }
}
