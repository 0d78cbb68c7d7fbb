package com.galvivo.impl.auth;

import android.content.Context;

import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;

import org.json.JSONObject;

/**
 * Auth v1 provision requests; installreferrer/ReferrerService sends the install referrer
 * through it.
 */
public class Provision {

    private static volatile Provision instance = null;

    /**
     * Double-checked locking. The field is volatile, so other threads never see a partly built
     * instance.
     */
    public static Provision getInstance() {
        if (null == instance) {
            synchronized (Provision.class) {
                if (null == instance) {
                    instance = new Provision();
                }
            }
        }
        return instance;
    }

    private Provision() {
    }

    /**
     * Posts the stored install referrer ("auth.referrer") with the app id, device id and app
     * version to PROVISION + "/provision/referrer"; the listener gets the answer on the request's
     * thread.
     */
    public void referrer(HttpClient.HttpRequestListener listener) {
        Context context = Configuration.getContext();
        // Loads the properties on first use, so the stored did and referrer are read instead of
        // defaults.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        JSONObject data = new JSONObject();
        try {
            data.put("appid", Configuration.getAppId());
            // Missing stored values are sent as "".
            data.put("did", Property.getInstance().getValue("auth.did", ""));
            data.put("app_version", Android.getAppVersion(context));
            data.put("os", "A");
            data.put("referrer", Property.getInstance().getValue("auth.referrer", ""));
        } catch (Exception e) {
            // A failed put is only logged, and the request still goes out with the fields already
            // set.
            LoggerImpl.wB(null, "Provision.referrer : " + e);
        }

        new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/referrer")
                .requestHttp(data.toString(), Crypto.CryptoHashType.SHA256, listener);
    }

    /**
     * The referrer answer: errno 0 on success, else error says why. Content that is not JSON
     * reads as errno -1.
     */
    public static class ResponseReferrer {
        /**
         * -1 stays when the content cannot be parsed.
         */
        public int errno = -1;
        public String error = "";

        public ResponseReferrer(String content) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                // A JSON answer without errno also reads as -1.
                errno = jsonObject.optInt("errno", -1);
                error = jsonObject.optString("error");
            } catch (Exception e) {
                error = "invalid response: " + content;
            }
        }
    }
}
