package com.galvivo.impl.push;

import android.os.Bundle;

import com.galvivo.Push;
import com.galvivo.base.HttpClient;

/**
 * Requests to the push server: sender ids, token registration, remote push agreement and push
 * open confirmation. Answers come back through the given HttpRequestListener.
 */
public class PushNetwork {

    private static final PushNetwork pushNetwork = new PushNetwork();

    private PushNetwork() {}

    public static PushNetwork getInstance() {
        return pushNetwork;
    }

    /**
     * Asks the server for the FCM sender ids of this app.
     */
    public void sender(HttpClient.HttpRequestListener listener) {
    }

    /**
     * Registers the push token of the given type.
     */
    public void token_reg(HttpClient.HttpRequestListener listener, ThirdPartyPush.Type type) {
    }

    /**
     * Reads the remote push agreement of the signed-in account.
     */
    public void agree_v2_get(HttpClient.HttpRequestListener listener) {
    }

    /**
     * Stores the remote push agreement of the signed-in account.
     */
    public void agree_v2_set(Push.RemotePush remotePush, HttpClient.HttpRequestListener listener) {
    }

    /**
     * Confirms to the server that the push carried in bundle was opened.
     */
    public void confirm(Bundle bundle, HttpClient.HttpRequestListener listener) {
    }

    /**
     * Error answer of the push server (response code other than 200).
     */
    public static class ResponseError {
        public String reason;

        public ResponseError(String content) {
        }
    }

    /**
     * Answer of {@link #sender}: the server's sender ids.
     */
    public static class ResponseSender {
        public String[] senderIds = new String[0];

        public ResponseSender(String content) {
        }
    }

    /**
     * Answer of {@link #agree_v2_get}: 1 means agreed.
     */
    public static class ResponseAgreeV1Get {
        public int agreementNotice;
        public int agreementNight;

        public ResponseAgreeV1Get(String content) {
        }
    }
}
