package com.galvivo.impl.auth;

import com.galvivo.base.HttpClient;

import org.json.JSONObject;

/**
 * Auth v1 provision requests; installreferrer/ReferrerService sends the install referrer
 * through it.
 */
public class Provision {

    private static volatile Provision instance = null;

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

    public void referrer(HttpClient.HttpRequestListener listener) {
    }

    /**
     * The referrer answer: errno 0 on success, else error says why. Content that is not JSON
     * reads as errno -1.
     */
    public static class ResponseReferrer {
        public int errno = -1;
        public String error = "";

        public ResponseReferrer(String content) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                errno = jsonObject.optInt("errno", -1);
                error = jsonObject.optString("error");
            } catch (Exception e) {
                error = "invalid response: " + content;
            }
        }
    }
}
