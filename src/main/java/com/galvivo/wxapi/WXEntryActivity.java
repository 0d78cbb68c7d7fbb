package com.galvivo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvivo.impl.Provider.ProviderWeChatImpl;

/**
 * The app's WeChat entry activity (<package>.wxapi.WXEntryActivity): WeChat answers a request by
 * starting it with the response in the intent, which it hands to ProviderWeChatImpl (onResp then
 * runs), and closes.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hands the response on before finish(); the activity has no screen of its own.
        ProviderWeChatImpl.onActivityCreated(this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() on the new response rather than the one that first started the
        // activity.
        setIntent(intent);
        ProviderWeChatImpl.onActivityNewIntent(intent);
        finish();
    }
}
