package com.galvivo.impl.authv4;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;

/**
 * The device snapshot AuthV4Network sends with provision and sign-in requests (app version,
 * country, language, device, OS, root and emulator state, ids, zone), and the checks whether the
 * device changed or the app was newly downloaded since the stored snapshot.
 */
public class AuthV4Verifier {

    // The last snapshot sent (JSON of the getters below) and the app version whose download was
    // reported.
    private static final String KEY_DEVICE = "authv4.verifier_device";
    /**
     * Holds the app version string last stored by checkDownload(true).
     */
    private static final String KEY_DOWNLOAD = "authv4.verifier_download";

    private AuthV4Verifier() {
    }

    /**
     * The current snapshot, one entry per getter, with the keys AuthV4Network sends them under.
     */
    static JSONObject snapshot() {
        // Keys are put in a fixed order, so the same values give the same string for
        // checkDeviceChanged to compare.
        JSONObject device = new JSONObject();
        try {
            device.put("app_version", AuthV4Network.checkNull(getCurVersion()));
            device.put("country", AuthV4Network.checkNull(getCountry()));
            device.put("language", AuthV4Network.checkNull(getLanguage()));
            device.put("game_language", AuthV4Network.checkNull(getGameLanguage()));
            device.put("device_model", AuthV4Network.checkNull(getDeviceModel()));
            device.put("os_version", AuthV4Network.checkNull(getOsVersion()));
            device.put("os_api_level", AuthV4Network.checkNull(getOsApiLevel()));
            device.put("is_hack", AuthV4Network.checkNull(getIsRooting()));
            device.put("emulator", AuthV4Network.checkNull(getEmulator()));
            device.put("advertising_id", AuthV4Network.checkNull(getAdvertisingId()));
            device.put("imei", AuthV4Network.checkNull(getDeviceId()));
            device.put("android_id", AuthV4Network.checkNull(getAndroidId()));
            device.put("mdn", AuthV4Network.checkNull(getMdn()));
            device.put("zone", AuthV4Network.checkNull(getZone()));
            device.put("did", AuthV4Network.checkNull(getDid()));
        } catch (Exception e) {
            // A failed put leaves a partial snapshot, which is still returned and compared.
            LoggerImpl.w("AuthV4Verifier snapshot exception: " + e.toString());
        }
        return device;
    }

    /**
     * True when the current snapshot differs from the stored one (or none is stored yet); the
     * current one is then stored, so the same device reads as unchanged next time.
     */
    public static boolean checkDeviceChanged() {
        // This may block on the main thread through getEmulator when called from another thread.
        String current = snapshot().toString();
        String stored = Property.getInstance().getValue(KEY_DEVICE);
        // A different value in any single entry, even language or zone, counts as a change. No
        // stored value counts as a change too.
        if (current.equals(stored)) {
            return false;
        }
        // The new snapshot is written right away, so a second call with the same device returns
        // false.
        Property.getInstance().setValue(KEY_DEVICE, current);
        Property.getInstance().writeProperties();
        return true;
    }

    /**
     * True when this app version's download was not reported yet (a new install or an update).
     * With save, the current version is stored as reported.
     */
    public static boolean checkDownload(boolean save) {
        // String.valueOf turns a null version into "null", so the comparison below cannot throw.
        String version = String.valueOf(getCurVersion());
        boolean isDownload = !version.equals(Property.getInstance().getValue(KEY_DOWNLOAD));
        // Without save the check only reads, so it keeps returning true until a call with save
        // stores the version.
        if (save && isDownload) {
            Property.getInstance().setValue(KEY_DOWNLOAD, version);
            Property.getInstance().writeProperties();
        }
        return isDownload;
    }

    public static String getCurVersion() {
        return Android.getAppVersion(Configuration.getContext());
    }

    public static String getCountry() {
        return Android.getCountry();
    }

    public static String getLanguage() {
        return Android.getLanguage();
    }

    public static String getGameLanguage() {
        return ConfigurationImpl.getInstance().getHiveLanguage();
    }

    public static String getDeviceModel() {
        return Android.getDeviceModel();
    }

    public static String getOsVersion() {
        return Android.getOSVersion();
    }

    public static String getOsApiLevel() {
        return String.valueOf(Android.getOSVersionCode());
    }

    /**
     * "true" or "false".
     */
    public static String getIsRooting() {
        return String.valueOf(Android.isRooting());
    }

    /**
     * The emulator name EmulatorDetector found (through Android.isEmulator, which needs the game
     * activity and the main thread; another thread waits for it), or "" for a device.
     */
    public static String getEmulator() {
        // The recent game activity is preferred, and the configured context is used only when it
        // is an Activity.
        Activity recent = HiveActivity.getRecentActivity();
        if (recent == null && Configuration.getContext() instanceof Activity) {
            recent = (Activity) Configuration.getContext();
        }
        if (recent == null) {
            return "";
        }
        final Activity activity = recent;
        // On the main thread isEmulator is called directly. Posting and waiting there would
        // deadlock, because the posted runnable could never run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return Android.isEmulator(activity);
        }
        // The array lets the runnable hand back its result. countDown happens-before await
        // returns, so the write is visible.
        final String[] emulator = {""};
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                emulator[0] = Android.isEmulator(activity);
                done.countDown();
            }
        });
        try {
            // No timeout: this thread waits until the main thread has run the check.
            done.await();
        } catch (InterruptedException e) {
            // After an interrupt the value may still be "".
            LoggerImpl.w("AuthV4Verifier getEmulator interrupted");
        }
        return emulator[0];
    }

    public static String getAdvertisingId() {
        return Android.getSyncAdvertisingID(Configuration.getContext());
    }

    public static String getDeviceId() {
        return Android.getDeviceID(Configuration.getContext());
    }

    public static String getAndroidId() {
        return Android.getAndroidId(Configuration.getContext());
    }

    public static String getMdn() {
        return Android.getMobileDeviceNumber(Configuration.getContext());
    }

    public static String getZone() {
        Configuration.ZoneType zone = ConfigurationImpl.getInstance().getZone();
        // With no zone configured this returns null.
        return zone != null ? zone.getValue() : null;
    }

    public static String getDid() {
        return Property.getInstance().getValue("authv4.did");
    }
}
