package com.galvivo.base;

import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Configuration;
import com.galvivo.Const;

/**
 * 게임에서 사용하는 로그 출력 인터페이스.
 * Messages go to LogCat under the SDK tag only while logging is on (Configuration.getUseLog).
 */
public class Logger {

    /** 로그 종류 (L: 일반, D: debug, I: info, W: warning, E: error) */
    public enum HIVELogType {
        HIVELogTypeL,
        HIVELogTypeD,
        HIVELogTypeI,
        HIVELogTypeW,
        HIVELogTypeE
    }

    /**
     * @return true : LogCat에 로그를 출력
     */
    public static boolean isActivateLogging() {
        Boolean useLog = Configuration.getUseLog();
        // A null setting counts as off.
        return useLog != null && useLog;
    }

    /**
     * The tag, when given, is put before the message; LogCat always sees the SDK tag.
     */
    public static void log(HIVELogType type, String tag, String msg) {
        if (!isActivateLogging())
            return;

        // With no tag, a null message prints as "null"; with a tag, the concatenation does the
        // same.
        String text = TextUtils.isEmpty(tag) ? String.valueOf(msg) : "[" + tag + "] " + msg;
        switch (type) {
            case HIVELogTypeD:
                Log.d(Const.TAG, text);
                break;
            case HIVELogTypeI:
                Log.i(Const.TAG, text);
                break;
            case HIVELogTypeW:
                Log.w(Const.TAG, text);
                break;
            case HIVELogTypeE:
                Log.e(Const.TAG, text);
                break;
            // HIVELogTypeL, and any type not listed above, is logged at verbose priority.
            case HIVELogTypeL:
            default:
                Log.v(Const.TAG, text);
                break;
        }
    }
}
