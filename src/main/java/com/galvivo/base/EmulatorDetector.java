/*
 * Scores how closely the running device matches each of several known emulators, and can also dump
 * a broad text report about the device. Each check method creates an Emulator with a fixed weight
 * and returns it. For every matching signal it adds one hit with a readable reason; signals
 * include Build fields, input-device or sensor names, marker files and the GL renderer.
 * checkEmulator runs seven named checks, sorts them by weighted score and returns the best
 * positive one, falling back to the Unknown check. The Activity given to the constructor supplies
 * services, permissions and paths, so it must stay usable while these methods run.
 */
package com.galvivo.base;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.view.InputDevice;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EmulatorDetector {


    /**
     * Name used for the java.util.logging logger that the constructor looks up.
     */
    private static final String TAG = "EmulatorDetector";
    private java.util.logging.Logger _logger;
    private Activity _activity;

    /**
     * Stores the activity used later for system services, permissions and paths. If the named
     * logger lookup throws, an anonymous logger is tried instead; if that also throws, _logger
     * stays null.
     */
    public EmulatorDetector(Activity activity)
    {
        _activity = activity;
        try {
            _logger = java.util.logging.Logger.getLogger(TAG, null);
        }catch(Exception e1) {
            try {
                _logger = java.util.logging.Logger.getAnonymousLogger();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Display names given to each Emulator. Some checks also reuse these constants as their match
     * strings, so renaming one can change what is detected.
     */
    public static final String BlueStacks = "BlueStacks";
    public static final String Nox = "Nox";
    public static final String Genymotion = "Genymotion";
    public static final String Andy = "Andy";
    public static final String Default = "DefaultAndroid";
    public static final String KoPlayer = "KoPlayer";
    public static final String MEmu = "MEmu";
    public static final String Unknown = "Unknown";

    /**
     * Score card for one candidate. The rate is the number of matched signals times the fixed
     * weight, so weight 5 with three hits gives 15. causeDetail starts with the name and gains one
     * line per hit, which gives a readable trace of why the candidate scored. Because it is a
     * non-static inner class, it can only be created through an EmulatorDetector instance.
     */
    public class Emulator implements java.lang.Comparable
    {
        private int iRate = 0;
        private final int iWeight;
        public String emulatorName = "";
        public String causeDetail = "";

        public Emulator(int weight, String name)
        {
            iWeight = weight;
            emulatorName = name;
            causeDetail += name;
        }

        public void increaseRate(String reason)
        {
            iRate++;
            causeDetail += "\n" + reason;
        }
        public String getEmulatorName()
        {
            return emulatorName;
        }
        public int getRate()
        {
            return iRate * iWeight;
        }
        public String getCause()
        {
            return causeDetail;
        }
        /**
         * Orders by rate, highest first. When this rate is lower than the other's, it returns 1
         * and places this one after the other. Objects that are not Emulators compare as 0.
         */
        @Override
        public int compareTo(Object another) {
            if( another instanceof Emulator ) {
                return getRate() < ((Emulator)another).getRate() ? 1 : -1;
            }
            return 0;
        }
    }

    /**
     * Returns the best-scoring named emulator, or the Unknown result, or null when nothing
     * matched. Example: the first check hits twice (2 × 5 = 10) and the last named check hits once
     * (5); the first one sorts ahead and is returned. If every named score is 0 and the Unknown
     * check hits three times, Unknown with rate 3 is returned. Any exception thrown by a check
     * propagates to the caller.
     */
    public Emulator checkEmulator() throws Exception
    {
        Emulator[] emulators = new Emulator[7];
        emulators[0] = checkGenymotion();
        emulators[1] = checkBlueStacks();
        emulators[2] = checkAndyEmulator();
        emulators[3] = checkNoxEmulator();
        emulators[4] = checkMemuEmulator();
        emulators[5] = checkKoPlayerEmulator();
        emulators[6] = checkDefaultAndroidEmulator();

        // Evaluated up front, but consulted only when every named check scores 0.
        Emulator unknown = checkUnknownEmulator();

        // highest rate first; the unknown check is only a fallback
        List<Emulator> lstEmulator = Arrays.asList(emulators);
        // Arrays.asList is backed by the array, so this sort reorders emulators in place.
        // Afterwards, index 0 holds the highest rate.
        java.util.Collections.sort(lstEmulator);

        // A top rate of 0 means no named check matched anything.
        Emulator result = lstEmulator.get(0).getRate() > 0 ? lstEmulator.get(0) : null;

        if( result == null ) {
            result = unknown.getRate() > 0 ? unknown : null;
        }

        return result;
    }

    protected Emulator checkGenymotion() throws Exception
    {
        // Weight 5 per hit. The tests below mix exact equals comparisons with substring tests on
        // Build fields.
        Emulator em = new Emulator(5,Genymotion);

        if( Build.PRODUCT.equals("vbox86p") ) {
            em.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
        }

        if( Build.MANUFACTURER.contains("Genymotion") ) {
            em.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);
        }

        if( Build.DEVICE.equals("vbox86p") ) {
            em.increaseRate("Build.DEVICE = " + Build.DEVICE);
        }

        if( Build.HARDWARE.equals("vbox86") ) {
            em.increaseRate("Build.HARDWARE = " + Build.HARDWARE);
        }

        if( Build.FINGERPRINT.contains("vbox86p") ) {
            em.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);
        }

        // getDevice can return null for an id that vanished after getDeviceIds was read, so null
        // entries are skipped.
        for(int deviceId : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if( dev != null && dev.getName().contains(Genymotion)) {
                em.increaseRate("InputDevice contain " + dev.getName());
            }
        }

        // Sensor names come from the activity's sensor service; TYPE_ALL asks for every sensor.
        SensorManager sensorManager = (SensorManager)_activity.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        for(Sensor sensor : deviceSensors)  {
            if( sensor != null && sensor.getName().contains(Genymotion) ){
                em.increaseRate("Sensor contain " + sensor.getName());
            }
        }

        // fileExists turns any error into false, so an unreadable path never fails the check.
        if( fileExists("/init.vbox86.rc") ) {
            em.increaseRate("/init.vbox86.rc is Exist");
        }

        if( fileExists("/init.vbox86p.rc") ) {
            em.increaseRate("/init.vbox86p.rc is Exist");
        }

        return em;
    }

    protected Emulator checkBlueStacks() throws Exception
    {
        // Weight 10, double that of the other named checks, so one hit here scores as much as two
        // hits elsewhere.
        Emulator em = new Emulator(10,BlueStacks);

        // glGetString can fail or return null without a current GL context. Any Throwable is
        // printed and the check moves on, and null is guarded before contains.
        try {
            String glesRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
            if (glesRenderer != null && glesRenderer.contains("Bluestacks")) {
                em.increaseRate("GLES20.GL_RENDERER = " + glesRenderer);
            }
        }catch(Throwable t){
            t.printStackTrace();
        }

        // Looks for a shared-folder path under external storage. Any failure while building or
        // testing the path simply means no hit.
        try {
            if( new File(Environment.getExternalStorageDirectory().toString() +
                            File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder").exists() ) {
                em.increaseRate("Environment.getExternalStorageDirectory() has \"windows/BstShredFolder\"");
            }
        } catch(Exception e) {
        }

        for(int deviceId : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if( dev != null && dev.getName().contains(BlueStacks)) {
                em.increaseRate("InputDevice contain " + dev.getName());
            }
        }

        return em;
    }

    protected Emulator checkAndyEmulator() throws Exception
    {
        Emulator em = new Emulator(5,Andy);

        if( Build.PRODUCT.contains(Andy) ) {
            em.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
        }

        if( Build.MANUFACTURER.contains(Andy) ) {
            em.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);
        }

        if( Build.BRAND.contains(Andy) ){
            em.increaseRate("Build.BRAND = " + Build.BRAND);
        }

        if( Build.DEVICE.equals(Andy) ) {
            em.increaseRate("Build.DEVICE = " + Build.DEVICE);
        }

        if( Build.MODEL.equals(Andy) ) {
            em.increaseRate("Build.MODEL = " + Build.MODEL);
        }

        if( Build.FINGERPRINT.contains(Andy) ) {
            em.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);
        }

        if( fileExists("/init.andy.rc") ) {
            em.increaseRate("/init.andy.rc is Exist");
        }

        return em;
    }

    protected Emulator checkNoxEmulator() throws Exception
    {
        Emulator em = new Emulator(5,Nox);

        for(int deviceId : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            // Upper-casing the device name makes this match case-insensitive.
            if( dev != null && dev.getName().toUpperCase().contains("NOX")) {
                em.increaseRate("InputDevice contain " + dev.getName());
            }
        }

        if( fileExists("/init.nox.rc") ) {
            em.increaseRate("/init.nox.rc is Exist");
        }
        return em;
    }

    protected Emulator checkMemuEmulator() throws Exception
    {
        Emulator em = new Emulator(5,MEmu);

        for(int deviceId : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if( dev != null && dev.getName().toUpperCase().contains("MEMU")) {
                em.increaseRate("InputDevice contain " + dev.getName());
            }
        }

        return em;
    }

    protected Emulator checkKoPlayerEmulator() throws Exception
    {
        Emulator em = new Emulator(5,KoPlayer);

        for(int deviceId : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            // Matched case-insensitively through upper-casing, like the other input-device scans.
            if( dev != null && dev.getName().toUpperCase().contains("TTVM")) {
                em.increaseRate("InputDevice contain " + dev.getName());
            }
        }

        // Sensor names here are compared case-sensitively, unlike the input-device scan above.
        SensorManager sensorManager = (SensorManager)_activity.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        for(Sensor sensor : deviceSensors)  {
            if( sensor != null && sensor.getName().contains("TiantianVM") ){
                em.increaseRate("Sensor contain " + sensor.getName());
            }
        }

        // Each marker file that exists adds one hit, so all three present add 15 to the rate.
        String[] fileList = new String[]{
                "/ueventd.ttVM_x86.rc",
                "/init.ttVM_x86.rc",
                "fstab.ttVM_x86" };

        for(String filename : fileList) {
            if( fileExists(filename) ) {
                em.increaseRate(filename + " is Exist");
            }
        }

        return em;
    }

    protected Emulator checkDefaultAndroidEmulator() throws Exception
    {
        Emulator em = new Emulator(5,Default);

        if( Build.PRODUCT.contains("sdk") ) {
            em.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
        }

        // BRAND and DEVICE must both start with generic. A match adds two hits at once, so this
        // test alone scores 10.
        if( Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")  )
        {
            em.increaseRate("Build.BRAND = " + Build.BRAND);
            em.increaseRate("Build.DEVICE = " + Build.DEVICE);
        }

        // The exact model names and any model containing Emulator count together as a single hit,
        // even if several apply.
        if( Build.MODEL.equals ("sdk") || Build.MODEL.equals ("google_sdk") ||
                Build.MODEL.equals ("Android SDK built for x86_64") ||
                Build.MODEL.equals ("Android SDK built for x86") ||
                Build.MODEL.contains("Emulator")
        ) {
            em.increaseRate("Build.MODEL = " + Build.MODEL);
        }

        return em;
    }

    protected Emulator checkUnknownEmulator() throws Exception
    {
        // Weight 1, so the rate equals the raw number of hits, which is at most eight.
        Emulator em = new Emulator(1,Unknown);

        if( Build.PRODUCT.contains("ttVM_Hdragon") ||
                Build.PRODUCT.contains("Droid4X")) {
            em.increaseRate("Build.PRODUCT = " + Build.PRODUCT);
        }

        // Each test joins its alternatives with ||, so any one match adds a single hit for that
        // field.
        if( Build.MANUFACTURER.contains("unknown") ||
                Build.MANUFACTURER.contains("TiantianVM")) {
            em.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER);
        }

        if( Build.BRAND.equals("generic") || Build.BRAND.equals("generic_x86") ) {
            em.increaseRate("Build.BRAND = " + Build.BRAND);
        }

        if( Build.DEVICE.equals("Droid4X") || Build.DEVICE.equals("ttVM_Hdragon") ) {
            em.increaseRate("Build.DEVICE = " + Build.DEVICE);
        }

        if( Build.MODEL.equals("Droid4X") || Build.MODEL.equals("TiantianVM") ) {
            em.increaseRate("Build.MODEL = " + Build.MODEL);
        }

        if( Build.HARDWARE.equals("goldfish") ||
                Build.HARDWARE.contains("ttVM_x86")) {
            em.increaseRate("Build.HARDWARE = " + Build.HARDWARE);
        }

        if( Build.FINGERPRINT.contains("ttVM_Hdragon") ||
                Build.FINGERPRINT.contains("generic") ||
                Build.FINGERPRINT.contains("test-keys") ) {
            em.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT);
        }

        // getDefaultAdapter returns null on devices without Bluetooth. That exception, like a
        // refused address read, is caught and adds no hit, so only a present adapter reporting a
        // null address counts.
        try {
            if (null == BluetoothAdapter.getDefaultAdapter().getAddress()) {
                em.increaseRate("BluetoothAdapter.getDefaultAdapter().getAddress() is null");
            }
        }catch(Exception e){
        }

        try {
            System.getProperty("os.version").contains("");
        } catch(Exception e) {
            e.printStackTrace();
        }

        return em;
    }

    /**
     * Reads a system property by reflection on the get(String) method of
     * android.os.SystemProperties. The class is passed as the receiver, which a static call
     * ignores. Any reflection failure is thrown to the caller.
     */
    private String getSystemProperty(String propName) throws Exception
    {
        Class systemProperties = Class.forName("android.os.SystemProperties");
        Method get = systemProperties.getMethod("get", String.class);
        Object[] params = new Object[1];
        params[0] = propName;
        return (String) get.invoke(systemProperties, params);
    }


    /**
     * Returns true only when the path exists. Any Throwable from the check, such as a
     * SecurityException, yields false.
     */
    private boolean fileExists(String path) throws Exception {
        try{
            if( new File(path).exists() ) {
                return true;
            }
        }catch(Throwable t){

        }
        return false;
    }

    /**
     * Builds a multi-line diagnostic report by appending sections in turn to one string. The
     * sections cover build fields, input devices, sensors, Wi-Fi, file listings, context and
     * environment paths, system features, the GL version, environment variables and Java
     * properties. Permission-dependent sections print the grant state and skip their data when it
     * is denied. It scores nothing, and exceptions outside the guarded root listing propagate.
     */
    public String getDeviceListing()
    {
        String result = "";

        // Build
        result += "\n BuildInfo\n";
        result += "\n  Build.PRODUCT: " + Build.PRODUCT;
        result += "\n  Build.MANUFACTURER: " + Build.MANUFACTURER;
        result += "\n  Build.BRAND: " + Build.BRAND;

        result += "\n  Build.DEVICE: " + Build.DEVICE;
        result += "\n  Build.MODEL: " + Build.MODEL;
        result += "\n  Build.HARDWARE: " + Build.HARDWARE;
        result += "\n  Build.FINGERPRINT: " + Build.FINGERPRINT;

        // InputDevices
        result += "\n InputDevice Lists\n";
        for(int deviceId : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if( dev != null) {
                result += "\n  InputDevice name [" + dev.getName() + "]\n";
            }
        }

        // SensorDevices
        result += "\n SensorDevice Lists\n";
        SensorManager sensorManager = (SensorManager)_activity.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for(Sensor sensor : deviceSensors)  {
            result += "\n  SensorDevice name [" + sensor.getName() + "]";
        }

        // WIFI Info
        result += "\n Network WIFI Info\n";
        // Wi-Fi details are read only when ACCESS_WIFI_STATE is granted, and SSID and BSSID only
        // while Wi-Fi is enabled.
        if( _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            result += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED";

            // The WifiManager is fetched from the application context, not from the activity.
            WifiManager wifiManager = (WifiManager)_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if( wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                result += "\n  SSID : " + wifiInfo.getSSID();
                result += "\n  BSSID : " + wifiInfo.getBSSID();
            }
        } else {
            result += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED";
        }

        // RootFile
        result += "\n RootFile Lists\n";
        // Lists the system root directory, then the filesystem root if it differs. Any failure,
        // including list returning null for an unreadable directory, silently ends this section.
        try {
            File f = Environment.getRootDirectory();
            for( String sub : f.list() ){
                result += "  " + f.getPath() + "/" + sub + "\n";
            }
            if( !f.getPath().equals("/") ) {
                f = new File("/");
                for( String sub : f.list() ){
                    // The root path is already /, so names are appended without another separator.
                    result += "  " + f.getPath() + sub + "\n";
                }
            }
        }catch(Throwable t){ }

        // Context Path
        result += "\n Context Path Lists\n";
        result += "\n  Context.getFilesDir() : " + _activity.getFilesDir().toString();

        // getDataDir does not exist before API 24; this guard keeps older devices from calling it.
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.N ) {
            result += "\n  Context.getDataDir() : " + _activity.getDataDir().toString();
        }

        result += "\n  Context.getCacheDir() : " + _activity.getCacheDir().toString();

        // getExternalMediaDirs exists from API 21, hence the LOLLIPOP guard.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for(File f : _activity.getExternalMediaDirs()) {
                result += "\n  Context.getExternalMediaDirs() : " + f;
            }
        }

        // These getters may return null when external storage is unavailable; string concatenation
        // then prints null instead of failing.
        result += "\n  Context.getExternalCacheDir()  : " + _activity.getExternalCacheDir();
        result += "\n  Context.getExternalFilesDir(null) : " + _activity.getExternalFilesDir(null);
        result += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : " + _activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        result += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : " + _activity.getExternalFilesDir(Environment.DIRECTORY_DCIM);

        // ExternalPath
        result += "\n Environment Path Lists\n";
        // The grant is read once, for both the label and the listing below.
        boolean readGranted =_activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if( readGranted ) {
            // if permission's allowed
            result += "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED";
        } else {
            result += "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED";
        }

        // Storage paths and file names are listed only when READ_EXTERNAL_STORAGE is granted.
        if( readGranted ) {
            result += "\n Environment.getDownloadCacheDirectory() : " + Environment.getDownloadCacheDirectory().toString();
            result += "\n Environment.getExternalStorageState() : " + Environment.getExternalStorageState().toString();

            java.io.File publicExternal = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            result += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : " + publicExternal.toString();
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The File-taking overload of getExternalStorageState needs API 21.
                result += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : " + Environment.getExternalStorageState(publicExternal).toString();
            }

            if( publicExternal.exists() ) {
                // listFiles returns null on an I/O error or when the path is not a directory,
                // hence the null check.
                File[] files = publicExternal.listFiles();
                if (files != null) {
                    for (File f : files) {
                        result += "\n  " + f.getName();
                    }
                }
            }

            publicExternal = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            result += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : " + publicExternal.toString();
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                result += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : " + Environment.getExternalStorageState(publicExternal).toString();
            }

            // DCIM is listed two levels deep, with each subdirectory's entries following its name.
            // Pictures is listed only one level deep.
            if( publicExternal.exists() ) {
                File[] files = publicExternal.listFiles();
                if (files != null) {
                    for (File f : files) {
                        result += "\n  " + f.getName();
                        if (f.isDirectory()) {
                            File[] subfiles = f.listFiles();
                            if (subfiles != null) {
                                for (File sf : subfiles) {
                                    result += "\n  " + sf.getName();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Android Feature
        result += "\n PackageManager.getSystemAvailableFeatures()";

        PackageManager packageManager = _activity.getPackageManager();
        for( FeatureInfo feature : packageManager.getSystemAvailableFeatures() ) {
            // A FeatureInfo with a null name describes the OpenGL ES requirement in
            // reqGlEsVersion, not a named feature. Those entries, and names the package manager
            // does not confirm, are printed as GL versions.
            if( feature.name == null || !packageManager.hasSystemFeature(feature.name) ) {
                result += "\n  OpenGL ES : " + feature.reqGlEsVersion + "/" + feature.getGlEsVersion() ;
            }else{
                // The FLAG_REQUIRED bit in flags selects the Requested label.
                if( (feature.flags & FeatureInfo.FLAG_REQUIRED) != 0 ) {
                    result += "\n  Requested " + feature.name;
                } else {
                    result += "\n  Not Requested " + feature.name;
                }
            }
        }

        ActivityManager am = (ActivityManager)_activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version in the high 16 bits and the minor version in the
        // low 16, so 0x00030002 becomes 3.2.
        String openGlEsVersion = String.valueOf( ( info.reqGlEsVersion & 0xffff0000) >> 16) + "." + ( info.reqGlEsVersion & 0x0000ffff );
        result += "\n  OpenGL ES Version: " + openGlEsVersion;

        // System Environments
        result += "\n System.getenv()";
        // Appends every environment variable of the app process.
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            result += "\n  " + entry.getKey() + " = " + entry.getValue();
        }

        // System property
        result += "\n System.getProperties()";
        Properties p = System.getProperties();
        // stringPropertyNames includes default properties and skips non-string keys.
        for( String key : p.stringPropertyNames() ){
            result += "\n  " + key + " = " + p.getProperty(key);
        }

        return result;
    }
}
