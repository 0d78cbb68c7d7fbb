package com.galvivo.base;

import android.app.Activity;
import android.content.Intent;

/**
 * 원격 로그 수집기. This build sends no remote logs, so the activity hooks have nothing to do.
 */
public class HiveRemoteLoggerV2 {

    /**
     * Created when the class loads, so getInstance needs no locking and never returns null.
     */
    private static final HiveRemoteLoggerV2 instance = new HiveRemoteLoggerV2();

    private HiveRemoteLoggerV2() {
    }

    public static HiveRemoteLoggerV2 getInstance() {
        return instance;
    }

    public void onResume(Activity activity) {
    }

    public void onNewIntent(Intent intent) {
    }
}
