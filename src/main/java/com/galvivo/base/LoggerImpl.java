package com.galvivo.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Configuration;
import com.galvivo.Const;

/**
 * SDK 내부 로그 출력.
 * <p>
 * Every form writes to LogCat under {@link Const#TAG} and only while logging is on
 * (Configuration.getUseLog). The suffix tells the builds a form writes in:
 * <ul>
 * <li>xB (both): every build.</li>
 * <li>plain i, d, v, w: debuggable builds only; callers may put full objects in these.</li>
 * <li>xR (release): non-debuggable builds only; callers pass the redacted twin of a plain line.</li>
 * </ul>
 * A null tag or message is allowed.
 */
public class LoggerImpl {

    private enum Build {
        BOTH, DEBUG, RELEASE
    }

    // both

    public static void vB(String tag, String msg) {
        print(Log.VERBOSE, Build.BOTH, tag, msg);
    }

    public static void dB(String tag, String msg) {
        print(Log.DEBUG, Build.BOTH, tag, msg);
    }

    public static void iB(String tag, String msg) {
        print(Log.INFO, Build.BOTH, tag, msg);
    }

    public static void wB(String tag, String msg) {
        print(Log.WARN, Build.BOTH, tag, msg);
    }

    public static void eB(String tag, String msg) {
        print(Log.ERROR, Build.BOTH, tag, msg);
    }

    // debuggable builds

    public static void v(String msg) {
        print(Log.VERBOSE, Build.DEBUG, null, msg);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, Build.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, Build.DEBUG, tag, msg);
    }

    public static void w(String msg) {
        print(Log.WARN, Build.DEBUG, null, msg);
    }

    // release builds

    public static void iR(String tag, String msg) {
        print(Log.INFO, Build.RELEASE, tag, msg);
    }

    public static void wR(String tag, String msg) {
        print(Log.WARN, Build.RELEASE, tag, msg);
    }

    // API trace

    /** 공개 API 진입 로그. The API name is the method that called this one. */
    public static void apiCalledLog(String tag, String msg) {
        // Depth 2 skips getCallMethodName and this method, which names this method's caller.
        // Calling this through a wrapper would name the wrapper instead.
        print(Log.INFO, Build.BOTH, tag, "[API Called] " + getCallMethodName(2) + " (" + nullToEmpty(msg) + ")");
    }

    /** 공개 API 반환 로그. The API name is the method that called this one. */
    public static void apiReturnLog(String tag, String msg) {
        print(Log.INFO, Build.BOTH, tag, "[API Return] " + getCallMethodName(2) + " : " + nullToEmpty(msg));
    }

    /** 공개 API 콜백 로그. apiName is usually taken with getCallMethodName when the API was entered. */
    public static void apiCallbackLog(String tag, String apiName, String msg) {
        print(Log.INFO, Build.BOTH, tag, "[API Callback] " + nullToEmpty(apiName) + " : " + nullToEmpty(msg));
    }

    /**
     * Names a method on the current call stack as "Class.method": depth 0 is this method, 1 the
     * method that calls it, 2 that method's caller, and so on. Empty when the stack is shallower.
     */
    public static String getCallMethodName(int depth) {
        // Frame 0 is this method, because the Throwable is created here.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (depth < 0 || depth >= stack.length)
            return "";

        StackTraceElement element = stack[depth];
        String className = element.getClassName();
        // When the name has no '.', lastIndexOf gives -1 and the whole name is kept. A nested
        // class stays as "Outer$Inner". For example, "com.galvivo.impl.AuthImpl" and login give
        // "AuthImpl.login".
        className = className.substring(className.lastIndexOf('.') + 1);
        return className + "." + element.getMethodName();
    }

    private static void print(int priority, Build build, String tag, String msg) {
        Boolean useLog = Configuration.getUseLog();
        if (useLog == null || !useLog)
            return;

        // BOTH always prints. DEBUG prints only in debuggable builds, and RELEASE only in the
        // others, so a line and its redacted twin never both appear.
        if (build != Build.BOTH && (build == Build.DEBUG) != isDebuggable())
            return;

        String text = TextUtils.isEmpty(tag) ? nullToEmpty(msg) : "[" + tag + "] " + nullToEmpty(msg);
        Log.println(priority, Const.TAG, text);
    }

    private static boolean isDebuggable() {
        Context context = Configuration.getContext();
        // With no context yet, the build counts as non-debuggable: DEBUG lines are dropped and
        // RELEASE lines printed.
        if (context == null)
            return false;
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
