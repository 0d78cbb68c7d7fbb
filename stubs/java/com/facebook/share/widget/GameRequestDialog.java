/*
 * Stand-in for the Facebook SDK's GameRequestDialog. show starts the request screen for result
 * (marker action GAME_REQUEST_ACTION, the game-request code) with the content in its extras; the
 * host answers it. An OK answer sends the request to the recipients it carries or, when it names
 * none (an invitation), to the friends in the system property stub.facebook.friends (a request id
 * numbered locally); anything else cancels.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    public static final String GAME_REQUEST_ACTION = "stub.facebook.GAME_REQUEST";
    private static int nextRequestId = 1;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public static class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    /**
     * A CallbackManager not made by its Factory fails with ClassCastException here, where the SDK
     * throws FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(CallbackManager.RequestCodeOffset.GameRequest.toRequestCode(), new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null || !GAME_REQUEST_ACTION.equals(data.getAction())) {
                    callback.onCancel();
                    return true;
                }
                ArrayList<String> to = data.getStringArrayListExtra("to");
                if (to == null) {
                    to = new ArrayList<>();
                    String friends = System.getProperty("stub.facebook.friends");
                    if (friends != null && !friends.isEmpty()) {
                        for (String name : friends.split(",")) {
                            to.add("facebook-" + name.trim());
                        }
                    }
                }
                callback.onSuccess(new Result("request-" + (nextRequestId++), to));
                return true;
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(GAME_REQUEST_ACTION);
        intent.putExtra("message", content.getMessage());
        intent.putExtra("data", content.getData());
        intent.putExtra("title", content.getTitle());
        if (content.getRecipients() != null) {
            intent.putStringArrayListExtra("to", new ArrayList<>(content.getRecipients()));
        }
        activity.startActivityForResult(intent, CallbackManager.RequestCodeOffset.GameRequest.toRequestCode());
    }
}
