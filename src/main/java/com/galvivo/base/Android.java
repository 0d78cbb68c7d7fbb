/*
 * Static helpers that read device, locale, telephony and advertising identifiers, adjust system
 * UI, convert between JSON, maps and public-field objects by reflection, and run work on a pool or
 * on the main thread. Each gated identifier getter passes its own key to
 * ConfigurationImpl.getAgeGateU13 and returns null or false when that returns true, before any
 * platform call. Advertising ID and limit-ad-tracking values are fetched on new threads and cached
 * in two static fields: updateAdvertisingId fills them and the plain getters read them. Country,
 * language and emulator results are cached in static fields after their first success. Many
 * methods catch exceptions, print the trace and return null, -1, false or an empty value instead
 * of throwing.
 */
package com.galvivo.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.impl.ConfigurationImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Android
{
    /**
     * Callback for getAsyncAdvertisingID. It runs on the worker thread started there, or on the
     * caller's thread if starting that thread throws. It receives null when the ID is gated or
     * cannot be read.
     */
    public interface OnGetAsyncAdvertisingIDListener
    {
        void onGetAsyncAdvertisingIDListener(String adid);
    }

    /**
     * Callback for getAsyncIsLimitAdTracking, with the same threading as the advertising ID
     * callback. It receives false when the value is gated or the read fails.
     */
    public interface OnGetAsyncIsLimitAdTrackingListener
    {
        void onGetAsyncIsLimitAdTrackingListener(boolean is_limit_ad_tracking);
    }

    /**
     * Written only by the first listener in updateAdvertisingId, on a background thread, and read
     * by getAdvertisingId. It is null until a fetch completes, and it becomes null again after a
     * later gated or failed fetch.
     */
    private static String _advertising_id = null; // 마지막으로 얻은 광고 id
    /**
     * Written by the second listener in updateAdvertisingId. It is false before any fetch and
     * after a gated or failed one, so false alone does not prove a fetch happened.
     */
    private static boolean _is_limit_ad_tracking = false; // 마지막으로 얻은 광고 추적 제한 여부

    /**
     * Looks up the ApplicationInfo for the context's own package name and returns its packageName,
     * so on success this matches context.getPackageName(). Any failure, including a null context,
     * prints the trace and yields null.
     */
    public static String getPackageName(Context context) {
        try {
            String packageName = context.getPackageName();
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return applicationInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the manifest label as loaded through the package manager. A null context gives an
     * empty string rather than null, unlike the neighbouring getters.
     */
    public static String getApplicationName(Context context)
    {
        if (context != null)
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return "";
    }

    /**
     * Returns versionName from the package info, or null when the lookup fails. versionName itself
     * can also be null when the manifest sets none.
     */
    public static String getAppVersion(Context context) {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // customer application version
    public static int getAppVersionCode(Context context) {
        // -1 marks a failed package lookup. Callers compare against it instead of catching.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Boxed Boolean, but every path returns a literal, so the result is never null.
     * checkCallingOrSelfPermission also counts the caller's grant during an incoming IPC. Any
     * exception maps to false.
     */
    public static Boolean isGrantedPermission(Context context, String permission) {
        try {
            if (PermissionChecker.checkCallingOrSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // Android ID
    public static String getAndroidId(Context context) {
        // When getAgeGateU13 returns true for the key androidId, null is returned without reading
        // the setting.
        if (ConfigurationImpl.getInstance().getAgeGateU13("androidId"))
        {
            return null;
        }

        return internalGetAndroidId(context);
    }

    /**
     * Reads Settings.Secure.ANDROID_ID with no gate check. Being protected, it lets same-package
     * code and subclasses skip the gate that getAndroidId applies.
     */
    protected static String internalGetAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // 단말 모델명 (ex - Nexus 6P, SM-G920F...)
    public static String getDeviceModel() {
        // Gate key deviceModel. When gated, null is returned before Build.MODEL is read.
        if (ConfigurationImpl.getInstance().getAgeGateU13("deviceModel"))
        {
            return null;
        }

        try {
            return Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // 단말기 imei 값
    public static String getDeviceID(Context context) {
        if (ConfigurationImpl.getInstance().getAgeGateU13("imei"))
        {
            return null;
        }

        try {
            // From API 23 the READ_PHONE_STATE runtime grant is checked first, and null is
            // returned without it. Below 23 getDeviceId is called directly. A SecurityException or
            // any other error is caught and becomes null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isGrantedPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    return null;
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // Get entire screen resolution (include Status Bar)
    public static Point getRealDisplaySize(Context context) {
        // Uses the most recent activity from HiveActivity, not the context argument, which is only
        // passed on to the fallback. A null recent activity makes the next line throw out of this
        // method.
        Activity activity = HiveActivity.getRecentActivity();
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();

        // getRealSize, from API 17, includes system decoration such as the status and navigation
        // bars. Older devices fall back to getDisplaySize, which reports the app's usable area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            return new Point(size.x, size.y);
        }

        return getDisplaySize(context);
    }

    /**
     * NewApi is suppressed for display.getSize, which the version check below limits to API 13 and
     * later. Like getRealDisplaySize, it reads the display of HiveActivity's recent activity and
     * ignores the context.
     */
    @SuppressLint("NewApi") public static Point getDisplaySize(Context context) {
        Activity activity = HiveActivity.getRecentActivity();
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            // Before API 13 the pixel width and height come from DisplayMetrics instead.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            display.getMetrics(displaymetrics);

            return new Point(displaymetrics.widthPixels, displaymetrics.heightPixels);
        }

        return new Point(size.x, size.y);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;

        // Returns 0 on extra-large screen layouts, and also when the framework has no
        // status_bar_height dimen. Otherwise it returns that system dimension in pixels.
        if (((context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) != android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            // The dimen is looked up by name in the android package because it is not in a public
            // R class. getIdentifier returns 0 when the name is missing, hence the > 0 test.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                    "android");

            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    public static void setSystemUiVisibility(View decorView)
    {
        if (decorView == null)
        {
            LoggerImpl.iB("Android", "setSystemUiVisibility DecorView is null.");
            return;
        }

        // These final copies are captured by the anonymous listener below. uiFlags is read once
        // here, so a later change to Configuration.getSystemUI does not reach a listener that is
        // already installed.
        final View f_decorView = decorView;
        final int uiFlags = Configuration.getSystemUI();
        // A flag value of 0 selects a built-in sticky immersive set that hides the status and
        // navigation bars and lays content out behind them. Any other value is applied exactly as
        // given.
        if (uiFlags == 0)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        else
            decorView.setSystemUiVisibility(uiFlags);

        // Replaces any earlier visibility listener on this view. Whenever the system reports
        // FULLSCREEN cleared, for example after the user swipes the bars into view, the same flags
        // are applied again. While FULLSCREEN is still set, the value is only logged.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    LoggerImpl.iB("Android", "visibility : " + visibility);

                    if (uiFlags == 0)
                        f_decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    else
                        f_decorView.setSystemUiVisibility(uiFlags);
                }
                else
                {
                    LoggerImpl.iB("Android", "visibility : " + visibility);
                }
            }
        });
    }

    // OS version
    public static String getOSVersion() {
        try {
            return Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // OS version code (예) Android 5.0 lollipop 면 이것의 값은 21)
    public static int getOSVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Build.SERIAL does not exist before API 9, so on those devices the hidden
     * SystemProperties.get is called by reflection with the ro.serialno key, and any reflection
     * failure leaves null. From API 9 Build.SERIAL is returned directly, with no gate check.
     */
    public static String getDeviceSerialNumber() {
        String serialNumber = null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                // The Class object is passed as receiver; for a static method, invoke ignores the
                // receiver.
                serialNumber = (String) get.invoke(c, "ro.serialno");
            } catch (Exception ignored) {
            }
            return serialNumber;
        }

        return Build.SERIAL;
    }

    /**
     * Both caches are filled on the first successful read and kept for the life of the process, so
     * a locale change after that is not seen. An empty reading is stored as null, which makes the
     * next call try again.
     */
    private static String device_country = null;
    private static String device_language = null;

    public static String getCountry()
    {
        if (TextUtils.isEmpty(device_country))
        {
            try
            {
                // Upper-cased with Locale.US so the result does not depend on the device locale's
                // own casing rules.
                device_country = java.util.Locale.getDefault().getCountry().toUpperCase(Locale.US);
                device_country = TextUtils.isEmpty(device_country) ? null : device_country;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return device_country;
    }

    public static String getLanguage()
    {
        if (TextUtils.isEmpty(device_language))
        {
            try
            {
                // Lower-cased with Locale.US for the same reason as the country code.
                device_language = java.util.Locale.getDefault().getLanguage().toLowerCase(Locale.US);
                // Indonesia 기기는 in으로 리턴됨.(이유 모름)
                if (TextUtils.equals(device_language, "in"))
                    device_language = "id";

                device_language = TextUtils.isEmpty(device_language) ? null : device_language;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return device_language;
    }

    /**
     * The language part comes from the cache, but getLanguageAddScriptCode reads script and region
     * from the default Locale on every call.
     */
    public static String getLanguageCode()
    {
        String language = Android.getLanguage();
        return getLanguageAddScriptCode(language);
    }

    /**
     * Maps a language to the tag from the lookup table, trying language-script, then
     * language_REGION, then the bare language. The result is a table value, the mapScript fallback
     * for a bare zh, or the input unchanged when nothing matches. Example: on API 21+ with
     * language zh and script Hant, the key is zh-hant, which is found and returned at once.
     */
    public static String getLanguageAddScriptCode(String language)
    {
        // Both tables are rebuilt from string literals on every call.
        JSONObject mapLang = null;
        JSONObject mapScript = null;

        try {
            // Keys take three shapes: language-script with a hyphen for the first pass,
            // language_REGION with an underscore for the second, and a bare language for the
            // third. An exception value is treated as no answer, and the search goes on.
            mapLang = new JSONObject("{" +
                    "\"ko\":\"ko\"," +
                    "\"en\":\"en\"," +
                    "\"ja\":\"ja\"," +
                    "\"zh-hans\":\"zh-hans\"," +
                    "\"zh-hant\":\"zh-hant\"," +
                    "\"ru\":\"ru\"," +
                    "\"de\":\"de\"," +
                    "\"fr\":\"fr\"," +
                    "\"es\":\"es\"," +
                    "\"id\":\"id\"," +
                    "\"th\":\"th\"," +
                    "\"tr\":\"tr\"," +
                    "\"vi\":\"vi\"," +
                    "\"it\":\"it\"," +
                    "\"pt\":\"pt\"," +
                    "\"zh\":\"exception\"," +
                    "\"zh_HK\":\"zh-hant\"," +
                    "\"zh_TW\":\"zh-hant\"," +
                    "\"zh_MO\":\"zh-hant\"," +
                    "\"zh_CN\":\"zh-hans\"," +
                    "\"zh_SG\":\"zh-hans\"" +
                    "}");
        } catch (JSONException e)
        {
            e.printStackTrace();

            // If the main table cannot be parsed, the input comes back unchanged. A mapScript
            // parse failure only leaves mapScript null.
            return language;
        }

        try {
            mapScript = new JSONObject("{" +
                    "\"zh\":\"zh-hant\"" +
                    "}");
        } catch (JSONException e)
        {
            e.printStackTrace();

        }

        String script = null;
        // Locale.getScript exists only from API 21, so older devices start with no script and rely
        // on the region step below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                script = Locale.getDefault().getScript();
            } catch (Exception e)
            {
                script = null;
            }
        }

        // A region that is not an ISO country code is taken as a script-like tag when no script
        // was read and is then dropped as a region. For example, region "HANS" becomes script
        // "hans" with no region.
        String region = Locale.getDefault().getCountry().toUpperCase(Locale.US);
        // getISOCountries lists two-letter codes, so a longer or unknown region fails this test.
        if (!Arrays.asList(Locale.getISOCountries()).contains(region))
        {
            if (script == null) // Android 4.4 일반적인 경우
                script = region.toLowerCase(Locale.US);
            region = null;
        }

        String highPriority = null;
        String lowPriority = null;

        // 1순위로 Script 값으로 체크 (Android 기기 중에는 5.0 이후 가 되어야 사용 가능)
        if (script != null)
        {
            // Example: language en with script Latn gives key en-latn. It has no entry, so
            // highPriority stays null and the region pass runs.
            String key = String.format("%s-%s", language, script).toLowerCase(Locale.US);
            try
            {
                highPriority = mapLang.optString(key, null);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            if (highPriority != null)
            {
                // An exception entry is cleared so the region and language passes still run.
                if (highPriority.equals("exception"))
                    highPriority = null;
                else
                    return highPriority;
            }
        }

        // 2순위로 Region(국가) 값으로 체크 (중국처럼 나누어져 있어 추가)
        if (region != null)
        {
            // The language is lower-cased, but the region keeps its upper case to match keys such
            // as zh_TW. Example: zh with region TW returns zh-hant; zh with CN or SG returns
            // zh-hans. This pass and the next need a non-null language.
            String key = String.format("%s_%s", language.toLowerCase(Locale.US), region);
            try
            {
                highPriority = mapLang.optString(key, null);
            } catch (Exception e)
            {
                e.printStackTrace();

                highPriority = null;
            }

            if (highPriority != null)
            {
                if (highPriority.equals("exception"))
                    highPriority = null;
                else
                    return highPriority;
            }
        }

        // 3순위로 Language(언어) 값으로 체크
        if (highPriority == null)
        {
            // Reached only when neither earlier pass returned. The bare key finds direct entries
            // such as ja, or exception for zh.
            String key = language.toLowerCase(Locale.US);
            try
            {
                highPriority = mapLang.optString(key, null);
            } catch (Exception e)
            {
                highPriority = null;
            }
        }

        // No table entry at all: the caller's language comes back exactly as given.
        if (highPriority == null)
            return language;

        if (highPriority != null)
        {
            // A bare "zh" with no matching script or region falls back to mapScript, which gives
            // "zh-hant".
            if (highPriority.equals("exception"))
            {
                // Example: zh with the ISO region US and no script has no zh_US key. The bare key
                // zh gives exception, and mapScript then supplies zh-hant. If mapScript failed to
                // parse, lowPriority stays null and plain zh is returned.
                if (mapScript != null)
                {
                    String key = language.toLowerCase(Locale.US);
                    try
                    {
                        lowPriority = mapScript.optString(key, null);
                    } catch (Exception e)
                    {
                        lowPriority = null;
                    }
                }
            }
            else {
                // Any third-pass value other than exception is returned as found.
                lowPriority = highPriority;
            }
        }

        if (lowPriority != null)
            return lowPriority;

        return language;
    }

    /**
     * Blocking call. getAdvertisingIdInfo throws when run on the main thread, and that exception
     * is caught here and becomes null. The method is static synchronized, so it shares the
     * Android.class lock with getSyncIsLimitAdTracking and getExecutorService.
     */
    public static synchronized String getSyncAdvertisingID(Context context) {
        if (ConfigurationImpl.getInstance().getAgeGateU13("advertisingId"))
        {
            return null;
        }

        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.getId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts a new thread for every call, so the listener runs off the main thread and must hand
     * UI work over itself, for example through runOnMainThread. The gate is checked inside the
     * thread, so even a gated call reports null asynchronously.
     */
    public static void getAsyncAdvertisingID(final Context context, final OnGetAsyncAdvertisingIDListener listener) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ConfigurationImpl.getInstance().getAgeGateU13("advertisingId"))
                    {
                        listener.onGetAsyncAdvertisingIDListener(null);
                    }
                    else
                    {
                        try {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            String id = adInfo.getId();
                            listener.onGetAsyncAdvertisingIDListener(id);
                        } catch (Exception e) {
                            listener.onGetAsyncAdvertisingIDListener(null);
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            // Reached only if creating or starting the thread throws. The listener is then called
            // synchronously on the caller's thread.
            e.printStackTrace();
            listener.onGetAsyncAdvertisingIDListener(null);
        }
    }

    /**
     * Returns the cached value without fetching. Call updateAdvertisingId first to fill it.
     */
    public static String getAdvertisingId()
    {
        return _advertising_id;
    }

    public static boolean getIsLimitAdTracking()
    {
        return _is_limit_ad_tracking;
    }

    /**
     * Starts two independent threads, one per value, so the two fields can update in either order
     * and at different times. Reads made right after this returns may still see the old values.
     */
    public static void updateAdvertisingId(Context context) {
        getAsyncAdvertisingID(context, new OnGetAsyncAdvertisingIDListener() {
            @Override
            public void onGetAsyncAdvertisingIDListener(String adid) {
                _advertising_id = adid;

                // Builds a framed log entry. The ID is logged as is when present, and a fixed
                // message is logged otherwise.
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer
                        .append("\n=== ")
                        .append("Advertising ID")
                        .append(" in ")
                        .append("updateAdvertisingId")
                        .append(" ===\n");

                if (_advertising_id != null) {
                    stringBuffer.append(_advertising_id);
                } else {
                    stringBuffer.append("It could not obtained Advertising Id in onGetAsyncAdvertisingIDListener()");
                }

                stringBuffer
                        .append("\n=== ")
                        .append("Advertising ID")
                        .append(" ===\n");

                LoggerImpl.i("HIVE", stringBuffer.append("\n").toString());
            }
        });
        getAsyncIsLimitAdTracking(context, new OnGetAsyncIsLimitAdTrackingListener() {
            @Override
            public void onGetAsyncIsLimitAdTrackingListener(boolean is_limit_ad_tracking) {
                _is_limit_ad_tracking = is_limit_ad_tracking;

                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer
                        .append("\n=== ")
                        .append("IsLimitADTracking")
                        .append(" in ")
                        .append("updateAdvertisingId")
                        .append(" ===\n")
                        .append(_is_limit_ad_tracking);

                stringBuffer
                        .append("\n=== ")
                        .append("IsLimitADTracking")
                        .append(" ===\n");

                LoggerImpl.i("HIVE", stringBuffer.append("\n").toString());
            }
        });
    }

    /**
     * Returns false both when gated and when the read fails. Callers therefore cannot tell those
     * cases from a device where tracking is not limited.
     */
    public static synchronized boolean getSyncIsLimitAdTracking(Context context) {
        if (ConfigurationImpl.getInstance().getAgeGateU13("isLimitAdTracking"))
        {
            return false;
        }
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.isLimitAdTrackingEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same threading and fallback rules as getAsyncAdvertisingID, with false in place of null.
     */
    public static void getAsyncIsLimitAdTracking(final Context context, final OnGetAsyncIsLimitAdTrackingListener listener) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ConfigurationImpl.getInstance().getAgeGateU13("isLimitAdTracking"))
                    {
                        listener.onGetAsyncIsLimitAdTrackingListener(false);
                    }
                    else
                    {
                        try {
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                            boolean is_limit_ad_tracking = adInfo.isLimitAdTrackingEnabled();
                            listener.onGetAsyncIsLimitAdTrackingListener(is_limit_ad_tracking);
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onGetAsyncIsLimitAdTrackingListener(false);
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onGetAsyncIsLimitAdTrackingListener(false);
        }
    }

    @SuppressLint("NewApi")
    public static void copyToClipboard(Context context, String label, String string) {
        // Before API 11 only the text ClipboardManager exists, and the label is unused. From API
        // 11 a plain-text ClipData carries both the label and the text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager cb = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setText(string);
        }
        else
        {
            android.content.ClipboardManager cb = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, string);
            cb.setPrimaryClip(clip);
        }
    }

    /**
     * Classifies the os.arch property by substring, tested in order. armeabi-v7 must come before
     * armeabi, which it contains. Example: i686 and x86_64 both contain 86 and report x86, aarch64
     * reports aarch64, and a value matching nothing stays unknown.
     */
    public static String getCPUType()
    {
        String cpuType = "unknown";
        String type = System.getProperty("os.arch");
        if (type.contains("armeabi-v7"))
        {
            cpuType = "armeabi-v7a";
        }
        else if (type.contains("armeabi"))
        {
            cpuType = "armeabi";
        }
        else if (type.contains("86"))
        {
            cpuType = "x86";
        }
        else if (type.contains("mips"))
        {
            cpuType = "mips";
        }
        else if (type.contains("aarch64") || type.contains("arm64-v8a"))
        {
            cpuType = "aarch64";
        }
        else if (type.contains("armv7"))
        {
            cpuType = "armv7";
        }

        return cpuType;
    }

    /**
     * Package-private cache. null means not yet computed, an empty string means no emulator was
     * found or detection failed, and any other value is what getEmulatorName returned.
     */
    static String cachedEmulatorResult = null;

    @MainThread
    public static String isEmulator(Activity activity)
    {
        if (cachedEmulatorResult != null)
            return cachedEmulatorResult;

        try
        {
            EmulatorDetector emulatorDetector = new EmulatorDetector(activity);
            EmulatorDetector.Emulator emulator = emulatorDetector.checkEmulator();
            if (emulator == null)
            {
                cachedEmulatorResult = "";
            }
            else
            {
                cachedEmulatorResult = emulator.getEmulatorName();
            }
            return cachedEmulatorResult;
        } catch (Exception e)
        {
            cachedEmulatorResult = "";
            e.printStackTrace();
        }

        // Reached only after the catch, which has already cached the empty string.
        return "";
    }

    /**
     * Checks a fixed list of file paths associated with su binaries and superuser packages, OR-ing
     * in each existence result. The loop does not stop at the first hit. Only when no path exists
     * does it try to start su.
     */
    public static boolean isRooting()
    {
        boolean isRooting = false;
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/system/app/Superuser.apk", "/data/data/com.noshufou.android.su", "/sbin/su", "/system/bin/failsafe/su", "/system/sd/xbin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"};
        for (int i = 0; i < paths.length; i++) {
            isRooting |= (new File(paths[i]).exists());
        }

        if (!isRooting)
        {
            // Try executing commands
            try
            {
                // Reaching exec without an exception counts as rooted. The started process is then
                // destroyed, which also closes its pipes.
                Runtime.getRuntime().exec("su").destroy();
                // Reaching this line means exec started su without an exception, which counts as
                // rooted.
                isRooting = true;
            } catch (Exception e)
            {
            }
        }
        return isRooting;
    }

    /**
     * Gate key mdn. The public internalGetMobileDeviceNumber below performs the same read without
     * this check.
     */
    public static String getMobileDeviceNumber(Context context) {
        if (ConfigurationImpl.getInstance().getAgeGateU13("mdn"))
        {
            return null;
        }
        return internalGetMobileDeviceNumber(context);
    }

    public static String internalGetMobileDeviceNumber(Context context)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!isGrantedPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    return null;
                }
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can be null or empty when the SIM stores no number. That value is
            // passed through unchanged.
            return telephonyManager.getLine1Number();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The operator string is the MCC followed by the MNC, so the first three characters are the
     * country code.
     */
    public static String getMobileCountryCode(Context context)
    {
        if (ConfigurationImpl.getInstance().getAgeGateU13("mcc"))
        {
            return null;
        }
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            // An empty network operator, such as with no registered network, falls back to the SIM
            // operator, but only when the SIM is READY. Otherwise there is nothing to parse and
            // null is returned.
            if (TextUtils.isEmpty(networkOperator))
            {
                int simState = telephonyManager.getSimState();
                if (simState == TelephonyManager.SIM_STATE_READY)
                    networkOperator = telephonyManager.getSimOperator();
                else
                    networkOperator = null;
            }
            if (!TextUtils.isEmpty(networkOperator))
            {
                // Example: operator 45005 gives 450. A non-empty string shorter than three
                // characters throws inside the try and yields null.
                return networkOperator.substring(0, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getMobileNetworkCode(Context context)
    {
        if (ConfigurationImpl.getInstance().getAgeGateU13("mnc"))
        {
            return null;
        }
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = telephonyManager.getNetworkOperator();
            if (TextUtils.isEmpty(networkOperator))
            {
                int simState = telephonyManager.getSimState();
                if (simState == TelephonyManager.SIM_STATE_READY)
                    networkOperator = telephonyManager.getSimOperator();
                else
                    networkOperator = null;
            }
            if (!TextUtils.isEmpty(networkOperator))
            {
                // Takes everything after the first three characters, so two- and three-digit
                // network codes both come back whole. Example: 45005 gives 05, and a
                // three-character operator gives an empty string.
                return networkOperator.substring(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getNetworkCountryIso(Context context)
    {
        // Gated with the mcc key, the same key getMobileCountryCode uses, so one gate decision
        // covers both.
        if (ConfigurationImpl.getInstance().getAgeGateU13("mcc"))
        {
            return null;
        }
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getNetworkCountryIso();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 없으면 빈문자열 리턴해서 예외처리 해야함..
    public static Object invokeStaticMethod(String className, String methodName, Object[] paramArray) {
        // Takes the first public method, inherited ones included, whose name matches, whatever its
        // parameter types. With overloads, the pick depends on getMethods order, which Java does
        // not specify. A non-void method returns its result and a void one gives null.
        try {
            Class<?> clz = Class.forName(className);

            Method[] methods = clz.getMethods();
            for (int i = 0; i < methods.length; i++)
            {
                if (methods[i].getName().equals(methodName))
                {
                    // The return type is compared by name; void.class has the name void. invoke
                    // gets a null receiver, so only static methods succeed, and an instance
                    // method's failure falls into the silent catch.
                    if(!methods[i].getReturnType().getName().equals("void"))
                    {
                        return methods[i].invoke(null, paramArray);
                    }
                    else
                    {
                        methods[i].invoke(null, paramArray);
                        return null;
                    }

                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Recursively turns Maps into JSONObjects, with keys taken through toString, and any Iterable
     * into a JSONArray. Anything else, including plain arrays and existing JSON objects, is
     * returned as is. A failure inside a nested call, such as a null key, replaces only that
     * subtree with an empty JSONObject.
     */
    public static Object mapToJSON(Object arg)
    {
        try
        {
            if (arg instanceof Map)
            {
                JSONObject jsObj = new JSONObject();
                Map<Object, Object> map = (Map<Object, Object>)arg;
                for (Object key : map.keySet())
                {
                    jsObj.put(key.toString(), mapToJSON(map.get(key)));
                }
                return jsObj;
            } else if (arg instanceof Iterable)
            {
                JSONArray jsAry = new JSONArray();
                Iterable iterable = (Iterable)arg;
                for (Object item : iterable)
                {
                    jsAry.put(mapToJSON(item));
                }
                return jsAry;
            } else
            {
                return arg;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * The LinkedHashMap keeps the order in which the JSONObject's keys iterate. Nested arrays and
     * objects become Lists and Maps. An explicit JSON null is kept as the JSONObject.NULL
     * sentinel, not as Java null.
     */
    public static Map<String, Object> jsonToMap(JSONObject arg)
    {
        Map<String, Object> retMap = new LinkedHashMap<String, Object>();
        Iterator<String> iterator = arg.keys();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            Object value = arg.opt(key);

            if (value != null && value instanceof JSONArray)
                value = jsonToList((JSONArray)value);
            else if (value != null && value instanceof JSONObject)
                value = jsonToMap((JSONObject)value);

            retMap.put(key, value);
        }

        return retMap;
    }

    /**
     * A null array gives an empty list. Java null elements are skipped, so later items move to
     * lower indexes. JSONObject.NULL elements are kept.
     */
    public static List<Object> jsonToList(JSONArray array)
    {
        List<Object> list = new ArrayList<Object>();
        if (array == null)
            return list;
        for(int i = 0; i < array.length(); i++)
        {
            Object value = array.opt(i);
            if (value != null)
            {
                if (value instanceof JSONArray)
                    value = jsonToList((JSONArray)value);
                else if (value instanceof JSONObject)
                    value = jsonToMap((JSONObject)value);

                list.add(value);
            }
        }

        return list;
    }

    /**
     * Reads only public fields, including inherited ones, and skips null values.
     */
    public static JSONObject fieldToJSON(Object obj)
    {
        JSONObject jsObj = new JSONObject();
        // getFields returns public static fields too. field.get ignores obj for those, so
        // class-level constants also end up in the output.
        Field[] fields = obj.getClass().getFields();
        for (Field field : fields)
        {
            try
            {
                Class<?> clz = field.getType();
                String key = field.getName();
                Object value = field.get(obj);

                if (value == null)
                    continue;

                // Primitive and object arrays both take this branch through
                // java.lang.reflect.Array. DataModel elements are nested via their toJSON, and
                // null elements are dropped.
                if (clz.isArray())
                {
                    JSONArray jsAry = new JSONArray();
                    for (int i = 0; i < Array.getLength(value); i++)
                    {
                        Object item = Array.get(value, i);
                        if (item instanceof DataModel)
                            jsAry.put(((DataModel)item).toJSON());
                        else if (item != null)
                            jsAry.put(item);
                    }
                    try
                    {
                        jsObj.put(key, jsAry);
                    } catch (JSONException e)
                    {
                    }
                }
                else if (value instanceof Iterable)
                {
                    // Any Iterable value becomes a JSONArray with the same DataModel and null
                    // handling as arrays.
                    JSONArray jsAry = new JSONArray();
                    for (Object item : (Iterable)field.get(obj))
                    {
                        if (item != null)
                        {
                            if (item instanceof DataModel)
                                jsAry.put(((DataModel)item).toJSON());
                            else
                                jsAry.put(item);
                        }
                    }
                    try
                    {
                        jsObj.put(key, jsAry);
                    } catch (JSONException e)
                    {
                    }
                }
                else if (value instanceof Object[])
                {
                    // Reached only when the declared type is not an array, such as Object, but the
                    // value held is an object array.
                    JSONArray jsAry = new JSONArray();
                    for (Object item : (Object[])field.get(obj))
                    {
                        if (item != null)
                        {
                            if (item instanceof DataModel)
                                jsAry.put(((DataModel)item).toJSON());
                            else
                                jsAry.put(item);
                        }
                    }
                    try
                    {
                        jsObj.put(key, jsAry);
                    } catch (JSONException e)
                    {
                    }
                }
                else if (clz.isEnum())
                {
                    // Enums are written by name(), the form that fromJSON and fromMap read back
                    // with Enum.valueOf.
                    Enum item = (Enum)field.get(obj);
                    if (item != null)
                    {
                        try
                        {
                            jsObj.put(key, item.name());
                        } catch (JSONException e)
                        {
                        }
                    }
                }
                else if (clz.isPrimitive())
                {
                    // Primitives arrive boxed from field.get and are stored unchanged. A
                    // JSONException, such as for a NaN double, silently drops the key.
                    Object item = field.get(obj);
                    try
                    {
                        jsObj.put(key, item);
                    } catch (JSONException e)
                    {
                    }
                }
                else
                {
                    // Any other object is stored as is, without nested conversion, and the same
                    // silent drop applies on a JSONException.
                    Object item = field.get(obj);
                    try
                    {
                        jsObj.put(key, item);
                    }
                    catch (JSONException e)
                    {
                    }
                }
            } catch (IllegalAccessException | IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }

        return jsObj;
    }

    public static Map<String, Object> fieldToMap(Object obj)
    {
        // Same public-field walk as fieldToJSON, but values stay unconverted: arrays and
        // collections are stored by reference, enums as their name, and everything else as is.
        // Null values are left out, and HashMap does not keep field order.
        Map<String, Object> map = new HashMap<String, Object>();

        Field[] fields = obj.getClass().getFields();
        for (Field field : fields)
        {
            try
            {
                String key = field.getName();
                Class<?> clz = field.getType();
                Object value = field.get(obj);
                if (clz.isArray())
                {
                    Object array = field.get(obj);
                    if (array != null)
                    {
                        map.put(key, array);
                    }
                }
                else if (value instanceof Iterable)
                {
                    Iterable array = (Iterable)field.get(obj);
                    if (array != null)
                    {
                        map.put(key, array);
                    }
                }
                else if (value instanceof Object[])
                {
                    Object[] array = (Object[])field.get(obj);
                    if (array != null)
                    {
                        map.put(key, array);
                    }
                }
                else if (clz.isEnum())
                {
                    Enum item = (Enum)field.get(obj);
                    if (item != null)
                    {
                        map.put(key, item.name());
                    }
                }
                else if (clz.isPrimitive())
                {
                    Object item = field.get(obj);
                    if (item != null)
                    {
                        map.put(key, item);
                    }
                }
                else
                {
                    Object item = field.get(obj);
                    if (item != null)
                    {
                        map.put(key, item);
                    }
                }
            } catch (IllegalAccessException | IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Needs a public no-argument constructor; if newInstance fails, the trace is printed and null
     * returned. Each public field whose name is a key in jsObj is set. Absent keys keep the
     * constructor's value. A field that fails to convert is skipped with its trace printed, and
     * the loop continues.
     */
    public static <T> T fromJSON(JSONObject jsObj, Class<T> clazz)
    {
        T retObj = null;

        Field[] fields = clazz.getFields();
        try
        {
            retObj = clazz.newInstance();
            for (Field field : fields)
            {
                try
                {
                    String key = field.getName();
                    // For an explicit JSON null, value is the JSONObject.NULL sentinel. Assigning
                    // it to a field whose type cannot hold it throws, which skips that field.
                    Object value = jsObj.opt(key);

                    Class clz = field.getType();

                    if (jsObj.has(key) == false)
                        continue;

                    if (clz.isArray())
                    {
                        JSONArray jsAry = jsObj.optJSONArray(key);
                        // An empty or non-array value skips the field instead of setting an empty
                        // array. Example: int[] from [1, "x", 3] gives {1, 0, 3}, because
                        // Array.set unboxes the Integers and rejects the String, leaving that slot
                        // at its default.
                        if (jsAry == null || jsAry.length() <= 0 ) continue;
                        Object objArray = Array.newInstance(field.getType().getComponentType(), jsAry.length());
                        for (int i=0; i<jsAry.length(); i++)
                        {
                            try
                            {
                                Array.set(objArray, i, jsAry.get(i));
                            } catch (Exception e)
                            {
                                // Do nothing.
                            }
                        }
                        field.set(retObj, objArray);
                    }
                    else if (clz.isAssignableFrom(List.class) || clz.isAssignableFrom(ArrayList.class))
                    {
                        // The isAssignableFrom test is true when the field's type is a supertype
                        // of List or ArrayList, so List, Collection, Iterable and ArrayList fields
                        // land here. They receive an ArrayList of raw JSON values; nested objects
                        // stay JSONObjects.
                        JSONArray jsAry = jsObj.optJSONArray(key);
                        if (jsAry == null || jsAry.length() <= 0 ) continue;
                        List<Object> list = new ArrayList<Object>();
                        for (int i=0; i<jsAry.length(); i++)
                        {
                            try
                            {
                                Object item = jsAry.get(i);
                                if (item != null)
                                    list.add(item);
                            } catch (JSONException e)
                            {
                            }
                        }
                        field.set(retObj, list);
                    }
                    else if (clz.isEnum())
                    {
                        // Accepts an enum instance or a constant name. An unknown name makes
                        // valueOf throw IllegalArgumentException, which is caught and skips the
                        // field.
                        if (clz.isInstance(value))
                            field.set(retObj, value);
                        else if (value instanceof String)
                            field.set(retObj, Enum.valueOf(clz, (String)value));
                    }
                    else if (boolean.class.equals(clz))
                    {
                        // Only primitive boolean gets optBoolean coercion, which also accepts the
                        // strings true and false. A Boolean field goes through the generic branch.
                        boolean item = jsObj.optBoolean(key);
                        field.set(retObj, item);
                    }
                    else
                    {
                        // Other fields get the raw value, so only widening conversions succeed. A
                        // JSON Integer sets an int or a long field, but a Double into an int field
                        // throws and skips it.
                        field.set(retObj, value);
                    }
                } catch (IllegalAccessException | IllegalArgumentException | java.lang.ClassCastException e)
                {
                    e.printStackTrace();
                }
            }
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        } catch (InstantiationException e)
        {
            e.printStackTrace();
        }

        return retObj;
    }

    /**
     * Map-based counterpart of fromJSON with its own coercions: String[] fields accept an array or
     * a comma-separated string, booleans accept Boolean or a string, and enums accept an instance
     * or a name. Conversion failures are skipped without printing a trace.
     */
    public static <T> T fromMap(Map<String, Object> map, Class<T> clazz)
    {
        T retObj = null;

        Field[] fields = clazz.getFields();
        try
        {
            retObj = clazz.newInstance();
            for (Field field : fields)
            {
                try
                {
                    String key = field.getName();
                    if (map.containsKey(key) == false)
                        continue;
                    Object value = map.get(key);
                    Class clz = field.getType();

                    if (clz.isArray() && String[].class.equals(clz))
                    {
                        // Example: "a,b,c" becomes {a, b, c}. TextUtils.split gives an empty array
                        // for an empty string.
                        if (value instanceof String[])
                            field.set(retObj, value);
                        else if(value instanceof String)
                            field.set(retObj, TextUtils.split((String)value, ","));
                    }
                    else if (clz.isEnum())
                    {
                        if (clz.isInstance(value))
                            field.set(retObj, value);
                        else if (value instanceof String)
                            field.set(retObj, Enum.valueOf(clz, (String)value));
                    }
                    else if (Boolean.class.equals(clz) || boolean.class.equals(clz))
                    {
                        // Boolean.parseBoolean is true only for a case-insensitive true, so any
                        // other string, such as yes, sets false.
                        if (value instanceof Boolean)
                            field.set(retObj, value);
                        else if (value instanceof String)
                            field.set(retObj, Boolean.parseBoolean((String)value));
                    }
                    else
                    {
                        field.set(retObj, value);
                    }
                } catch (IllegalAccessException | IllegalArgumentException | java.lang.ClassCastException e)
                {
                }
            }
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        } catch (InstantiationException e)
        {
            e.printStackTrace();
        }

        return retObj;
    }

    /**
     * Java-serializes obj and reads the bytes as a signed two's-complement BigInteger, so the hex
     * text may start with a minus sign. deserialize rebuilds the same bytes with toByteArray. A
     * non-Serializable object throws inside the try and yields null.
     */
    public static String serialize(Object obj)
    {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            BigInteger bi = new BigInteger(bos.toByteArray());
            return bi.toString(16);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Malformed hex, a null string or a failed read all return null, with no trace printed.
     */
    public static Object deserialize(String str)
    {
        try {
            BigInteger bi = new BigInteger(str, 16);
            ByteArrayInputStream bis = new ByteArrayInputStream(bi.toByteArray());
            ObjectInput in = new ObjectInputStream(bis);
            return in.readObject();
        } catch (Exception e)
        {
        }

        return null;
    }

    /**
     * On the main thread the runnable runs synchronously before this returns. Elsewhere it is
     * posted and runs later, so the caller cannot assume it has run.
     */
    public static void runOnMainThread(Runnable runnable)
    {
        if(Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            runnable.run();
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Finishes the recent activity and the activities below it with the same affinity, then ends
     * the process with status 0. runFinalizersOnExit asks the runtime to run pending finalizers
     * during that exit.
     */
    public static void finish() {
        ActivityCompat.finishAffinity(HiveActivity.getRecentActivity());

        System.runFinalizersOnExit(true);
        System.exit(0);
    }

    /**
     * A null json gives the fallback. optString turns non-string values into text, so an empty
     * object reads as {} and is replaced by the fallback, as is the string {} itself. Example:
     * {"a":{}} with key a returns the fallback. Other objects and arrays come back as their JSON
     * text.
     */
    public static String jsonOptString(JSONObject json, String key, String fallback) {
        if (json == null) {
            return fallback;
        }

        String value = json.optString(key, fallback);
        if ("{}".equals(value)) {
            value = fallback;
        }

        return value;
    }

    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId)
    {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Below API 21 the drawable is wrapped with DrawableCompat and mutated, so tint and state
        // changes do not reach the shared constant state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        // The drawable is drawn at its intrinsic size into a new ARGB_8888 bitmap. A drawable with
        // no intrinsic size reports -1, and createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Returns true when any permission requested in this package's manifest belongs to one of the
     * listed groups; the loop keeps going after a hit. A permission without a group, or unknown to
     * the system, throws in the inner try and is skipped. When the manifest requests nothing,
     * requestedPermissions is null, and the outer catch turns the failed loop into false.
     */
    public static boolean hasDangerousPermissions(Context context)
    {
        boolean hasDangerousPermissions = false;
        try {
            String[] permissions = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;

            for(String p : permissions)
            {
                try {
                    PermissionInfo pInfo = context
                            .getPackageManager()
                            .getPermissionInfo(p, 0);
                    PermissionGroupInfo pgInfo = context
                            .getPackageManager()
                            .getPermissionGroupInfo(pInfo.group, 0);
                    if (pgInfo != null && (
                            Manifest.permission_group.PHONE.equals(pgInfo.name) ||
                            Manifest.permission_group.STORAGE.equals(pgInfo.name) ||
                            Manifest.permission_group.CONTACTS.equals(pgInfo.name) ||
                            Manifest.permission_group.MICROPHONE.equals(pgInfo.name) ||
                            Manifest.permission_group.LOCATION.equals(pgInfo.name) ||
                            Manifest.permission_group.CAMERA.equals(pgInfo.name) ||
                            Manifest.permission_group.CALENDAR.equals(pgInfo.name) ||
                            Manifest.permission_group.SMS.equals(pgInfo.name) ||
                            Manifest.permission_group.SENSORS.equals(pgInfo.name)
                        ))
                    {
                        hasDangerousPermissions = true;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return hasDangerousPermissions;
    }

    //==================================================================================================================
    //Asynchronous task

    private static final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Read once at class load. The field is public and mutable, so a change made before the first
     * getExecutorService call alters the pool size.
     */
    public static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static ExecutorService mExecutorService = null;

    /**
     * Creates the pool lazily. The method is synchronized so that only one pool is ever built, and
     * the pool size is taken from NUMBER_OF_CORES at that moment.
     */
    public static synchronized ExecutorService getExecutorService()
    {
        // Lazy creation, synchronized so that only one pool is built. The pool is sized to the
        // core count read at class load.
        if (mExecutorService == null)
            mExecutorService = Executors.newFixedThreadPool(NUMBER_OF_CORES);

        return mExecutorService;
    }

    @Nullable
    public static <T> Future<T> executeAsync(@NonNull final Callable<T> callable, long timeout, @Nullable final Runnable onTimeout) {
        // timeout is in milliseconds, as postDelayed expects, and the watchdog fires at 95% of it,
        // truncated. Example: 2000 gives 1900, and 1001 gives 950. Timing starts at submission, so
        // time spent queued behind other tasks counts.
        final long FIXED_DELAY = (long) (timeout * 0.95d);
        final Future<T> task;
        try {
            // If the pool rejects the task, null is returned and onTimeout is not run.
            task = Android.getExecutorService().submit(callable);
        } catch (Exception ignored) {
            // fail if ThreadPoolExecutor is not able to submit this task
            return null;
        }

        // The check runs on the main thread. If the task is still running, it is cancelled with an
        // interrupt and onTimeout runs there too. A task that finished first is left alone. The
        // callable stops only if it responds to interruption.
        mUiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!task.isDone() && !task.isCancelled()) {
                    task.cancel(true);
                    if (onTimeout != null) onTimeout.run();
                }
            }
        }, FIXED_DELAY);

        return task;
    }

    //==================================================================================================================
    //Resource

    public static final int[] getResourceDeclareStyleableIntArray(Context context, String name) {
        // Loads the generated R$styleable class named after the context's package and returns the
        // int[] field whose name matches exactly. A missing class or field, or any other error,
        // gives null. This includes an application ID that differs from the R class's package.
        try {
            Field[] fields = Class.forName(context.getPackageName() + ".R$styleable")
                    .getFields();
            for (Field f : fields) {
                if (f.getName().equals(name)) {
                    return (int[]) f.get(null);
                }
            }
        } catch (Throwable t) {

        }

        return null;
    }

    /**
     * Collects the int index fields named name_ plus an attribute, keyed by full field name.
     * Example: for name Foo, fields Foo_bar=0 and Foo_baz=1 give {Foo_bar=0, Foo_baz=1}. Index
     * fields of another styleable whose name also starts with name_ match too. A failure leaves
     * the map empty or partly filled.
     */
    public static final HashMap<String, Integer> getResourceDeclareStyleableIntIndexArray(Context context, String name) {
        HashMap<String, Integer> result = new HashMap<String, Integer>();

        try {
            Field[] fields = Class.forName(context.getPackageName() + ".R$styleable").getFields();
            for (Field f : fields) {
                if (f.getName().equals(name)) continue;
                if (f.getName().startsWith(name + "_") && f.getType() == int.class)
                    result.put(f.getName(), (Integer) f.get(null));
            }
        } catch (Throwable t) {
        }

        return result;
    }
}
