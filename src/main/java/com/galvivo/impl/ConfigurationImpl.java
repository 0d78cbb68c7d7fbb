/*
 * Holds the SDK's configuration as one shared instance. Values start from the field defaults. The
 * constructor then loads the raw resource hive_config, converts it from XML to JSON, and copies
 * each entry of its "properties" object into the matching field, unless a setter has already
 * marked that key in mapChangedByAPI, so API-set values win over the file. Country, time zone and
 * game language are read lazily from the shared Property store and written back when changed. The
 * zone is also mirrored into its own zone.prop file. That file is created only once a context
 * exists, which is why getInstance re-runs initialize on every call.
 */
package com.galvivo.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Analytics;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unchecked casts are silenced for the whole class, so generic casts added here raise no compiler
 * warning.
 */
@SuppressWarnings("unchecked")
public class ConfigurationImpl {

    /**
     * Returned by getHiveCountry when the Property store has no country entry; it is then cached
     * like any stored value.
     */
    public static final String HIVE_COUNTRY_DEFAULT = "UNKNOWN";

    /**
     * Keys in the shared Property store; unlike the zone, these three values live there and not in
     * zone.prop.
     */
    private static final String KEY_HIVE_COUNTRY = "config.hiveCountry";
    private static final String KEY_HIVE_TIMEZONE = "config.hiveTimezone";
    private static final String KEY_GAME_LANGUAGE = "config.gameLanguage";

    /**
     * Built eagerly when the class loads. If no context is set yet, the parse in the constructor
     * logs and returns false, and the fields keep their declared defaults.
     */
    private static final ConfigurationImpl configurationImpl = new ConfigurationImpl();

    /**
     * Null means "not yet known"; getAppId fills it from the package name the first time a context
     * is available.
     */
    private String appId = null;
    private Configuration.ZoneType zone = Configuration.ZoneType.REAL;
    private String serverId = "";
    private String qqAppId = "";
    private String vkAppId = "";
    private String wechatAppId = "";
    private String wechatAppSecret = "";
    private String wechatPaymentKey = "";
    private String googleServerClientId = "";

    /**
     * Boxed, so getUseLog hands callers a Boolean object; setUseLog(null) would be stored as is.
     */
    private Boolean useLog = false;
    private Boolean useAgeGateU13 = false;
    private Boolean usePush = true;
    private boolean exitEventEnabled = false;
    /**
     * Stored as given; only getSystemUI clamps negative values to 0.
     */
    private int systemUI = 0;
    /**
     * The parser rebuilds this map and only ever fills the SDWRITE entry; setPermissions replaces
     * the whole map.
     */
    private Map<Configuration.HIVEPermissionType, Object> hivePermissions = new HashMap<>();
    private String company = "C2S";
    private int company_index = 1;
    private String channel = "HIVE";
    private String market = "GO";
    private int httpConnectTimeout = 10;
    private int httpReadTimeout = 15;
    private int maxGameLogSize = 50;

    /**
     * Replaced by a fresh list whenever the trackers section is parsed, even when the file has no
     * trackers.
     */
    private List<Analytics.Tracker> trackers = new ArrayList<>();
    /**
     * Three states after parsing: null when the file has no facebookPermissions key, an empty list
     * when the key is present but has no values, otherwise the listed values.
     */
    private List<String> facebookPermissions = null;

    /**
     * Maps each ConfigKeys string to true once its setter has run. Every key the parser checks
     * must be seeded here. A missing key returns null, and comparing that null Boolean with false
     * unboxes it and throws a NullPointerException.
     */
    private Map<String, Boolean> mapChangedByAPI;


    /**
     * Both caches stay null until the first getter call loads them from Property; setters update
     * the cache and the store together.
     */
    private String mHiveCountry = null;
    private HiveTimeZone mHiveTimeZone = null;

    /**
     * Analytics batching settings are neither parsed from the file nor tracked in mapChangedByAPI;
     * they change only through their setters.
     */
    private int analyticsSendLimit = 5;
    private int analyticsQueueLimit = 50;
    private float analyticsSendCycleSeconds = 1.0f;

    // zone is kept in zone.prop so that it can be read when not on the main process
    private Property propertyZone = null;
    /**
     * The checked flag makes the process test and the creation of zone.prop run exactly once, on
     * the first call that finds a context.
     */
    private Boolean bOnMainProcess      = true;
    private Boolean bOnMainProcessChecked = false;

    /**
     * Order matters: the change table must exist before parsing reads it, and initialize must run
     * first so propertyZone is ready when parsing writes the zone.
     */
    public ConfigurationImpl() {
        resetTableForChangedValueByAPI();
        initialize();
        parseXmlConfigurationFile();
    }

    /**
     * initialize is cheap after the first success. Calling it here covers the case where
     * Configuration.setContext ran after this class was loaded.
     */
    public static ConfigurationImpl getInstance() {
        configurationImpl.initialize();
        return configurationImpl;
    }

    private void initialize() {
        // Until a context exists, propertyZone stays null and bOnMainProcess keeps its default of
        // true.
        if(bOnMainProcessChecked == false  && Configuration.getContext() != null) {
            bOnMainProcess = isRunningOnMainProcess();
            bOnMainProcessChecked = true;

            propertyZone = new Property("zone.prop");
            propertyZone.setIgnoreZone(true);
        }
    }

    /**
     * Each constant carries the key string used in three places: the config file, the change table
     * and toMap. Renaming a value breaks all three together.
     */
    private enum ConfigKeys {
        APP_ID("appId"),
        SERVER_ID("serverId"),
        ZONE("zone"),

        USE_LOG("useLog"),

        AGE_GATE_U13("ageGateU13"),
        USE_PUSH("usePush"),
        COMPANY("company"),
        CHANNEL("channel"),
        MARKET("market"),
        GAME_LANGUAGE("gameLanguage"),

        PERMISSIONS("permissions"),

        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),

        MAX_GAMELOG_SIZE("maxGameLogSize"),

        TRACKERS("trackers"),
        TRACKER("tracker"),

        QQAPP_ID("qqAppId"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),

        USE_CUSTOM_UI("useCustomUI"),
        EXIT_EVENT_ENABLED("exitEventEnabled"),

        SIGN_IN("signin"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount"),

        SYSTEM_UI("systemUI"),

        FACEBOOK_PERMISSIONS("facebookPermissions"),
        COMPANY_INDEX("companyIndex");

        private String value;

        ConfigKeys(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Builds newline-separated "name=version" lines, for example "Facebook SDK=x\nGoogle Play
     * Service SDK=y\nSingular SDK=9.2.5\nAdjust SDK=4.18.1". Each line is added only if its lookup
     * succeeds, and a newline is added only when some text precedes it.
     */
    public String getReferenceSDKVersion() {

        StringBuffer sb = new StringBuffer();

        // Called by reflection, so apps without that SDK on the classpath get null and the
        // Facebook line is skipped.
        String facebookVersion = (String)Android.invokeStaticMethod("com.facebook.FacebookSdk", "getSdkVersion", null);
        if (facebookVersion != null){
            sb.append("Facebook SDK=").append(facebookVersion);
        }

        try {
            Context context = Configuration.getContext();
            // If the manifest meta-data bundle is null, or the context is missing, an exception is
            // thrown and swallowed below, and the Google Play line is simply omitted.
            int googlePlayVersion = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("com.google.android.gms.version");
            String googlePlayVersionStr = String.valueOf(googlePlayVersion);

            if(googlePlayVersionStr != null && googlePlayVersionStr.length() > 0) {
                if (facebookVersion != null) sb.append("\n");
                sb.append("Google Play Service SDK=").append(googlePlayVersionStr);
            }
        }
        catch (Exception e) {
        }

        try {
            // The separator depends on the buffer length, not on the Facebook result, so the line
            // joins correctly whichever earlier entries were written.
            if (sb.length() > 0) sb.append("\n");
            sb.append("Singular SDK=").append("9.2.5");
        }
        catch(Exception e) {
        }

        try {
            if (sb.length() > 0) sb.append("\n");
            sb.append("Adjust SDK=").append("4.18.1");
        }
        catch(Exception e) {
        }

        return sb.toString();
    }

    /**
     * Seeds every tracked key with false. Calling this again lets the next
     * parseXmlConfigurationFile overwrite values that were set through the API.
     */
    protected void resetTableForChangedValueByAPI() {
        mapChangedByAPI = new HashMap<String, Boolean>();

        mapChangedByAPI.put(ConfigKeys.APP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.SERVER_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.ZONE.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.USE_LOG.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.AGE_GATE_U13.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.USE_PUSH.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.GAME_LANGUAGE.getValue(), false);

        mapChangedByAPI.put(ConfigKeys.PERMISSIONS.getValue(), false);

        mapChangedByAPI.put(ConfigKeys.COMPANY.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.COMPANY_INDEX.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.CHANNEL.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.MARKET.getValue(), false);

        mapChangedByAPI.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), false);

        mapChangedByAPI.put(ConfigKeys.TRACKERS.getValue(), false);

        mapChangedByAPI.put(ConfigKeys.QQAPP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.VKAPP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.WECHATAPP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.WECHATAPP_SECRET.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.WECHATPAYMENT_KEY.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.USE_CUSTOM_UI.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.EXIT_EVENT_ENABLED.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.SYSTEM_UI.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.FACEBOOK_PERMISSIONS.getValue(), false);
    }

    /**
     * Returns null without touching appId when there is no context. Otherwise a null appId is
     * filled once from the package name and then kept, so the value parsed from the file or set
     * later takes over.
     */
    public String getAppId() {
        Context context = Configuration.getContext();
        if (context == null) {
            Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()");
            return null;
        }

        if (appId == null) {
            appId = Android.getPackageName(context);
        }

        return appId;
    }

    /**
     * Marking the key keeps a later parse from replacing this value; a null passed here is reset
     * to the package name on the next getAppId.
     */
    public void setAppId(String appId) {
        this.appId = appId;
        mapChangedByAPI.put(ConfigKeys.APP_ID.getValue(), true);

    }

    /**
     * Outside the main process the in-memory zone is not used. The value is read from zone.prop,
     * defaulting to REAL. isRunningOnMainProcess() always returns true, so in practice
     * this returns the field.
     */
    public Configuration.ZoneType getZone() {
        if(bOnMainProcess == false) {
            if(propertyZone.isLoaded() == false) {
                propertyZone.loadProperties();
            }
            return Configuration.ZoneType.getEnum(propertyZone.getValue(ConfigKeys.ZONE.getValue(), Configuration.ZoneType.REAL.getValue()));
        }
        return zone;
    }

    /**
     * On the main process the new zone is also written to zone.prop, which is the copy getZone
     * reads outside the main process. The in-memory field alone would not reach other processes.
     */
    public void setZone(Configuration.ZoneType zone) {
        this.zone = zone;

        if(bOnMainProcess) {
            if(propertyZone.isLoaded() == false) {
                propertyZone.loadProperties();
            }
            propertyZone.setValue(ConfigKeys.ZONE.getValue(), this.zone.getValue());
            propertyZone.writeProperties();
        }

        mapChangedByAPI.put(ConfigKeys.ZONE.getValue(), true);

    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Has side effects beyond storing the value: it sends a server-selection funnel log if AuthV4
     * is set up, and a login server-select log if an account with a non-empty vid exists.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
        mapChangedByAPI.put(ConfigKeys.SERVER_ID.getValue(), true);

        if (AuthV4Impl.getInstance().isSetup()) {
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER);
        }

        AuthV4Impl.AccountV4 account = AuthV4Impl.getAccountV4();
        if(account!=null && !TextUtils.isEmpty(account.vid)) {
            AnalyticsImpl.getInstance().sendLoginServerSelectLog();
        }
    }

    /**
     * The first call loads the store if needed and caches the result, including the UNKNOWN
     * default. Later calls return the cache without rereading Property.
     */
    public String getHiveCountry() {
        if (mHiveCountry != null) {
            return mHiveCountry;
        }

        Property property = Property.getInstance();
        if (!property.isLoaded()) {
            property.loadProperties();
        }

        mHiveCountry = property.getValue(KEY_HIVE_COUNTRY, HIVE_COUNTRY_DEFAULT);
        return mHiveCountry;
    }

    /**
     * Null and unchanged values return early, so the store is written only on a real change. For
     * example, setting the cached value again causes no write.
     */
    public void setHiveCountry(String value) {

        if (value == null) {
            return;
        }
        else if (value.equals(mHiveCountry)) {
            return;
        }

        mHiveCountry = value;

        Property property = Property.getInstance();
        if (!property.isLoaded()) {
            property.loadProperties();
        }
        property.setValue(KEY_HIVE_COUNTRY, mHiveCountry);
        property.writeProperties();

    }

    /**
     * A missing stored entry gives HiveTimeZone(null), a wrapper with no JSON and all fields null.
     * That empty wrapper is cached and returned from then on.
     */
    public HiveTimeZone getHiveTimeZone() {
        if(mHiveTimeZone!=null) {
            return mHiveTimeZone;
        }

        Property property = Property.getInstance();
        if (!property.isLoaded()) {
            property.loadProperties();
        }

        String value = property.getValue(KEY_HIVE_TIMEZONE);

        mHiveTimeZone = new HiveTimeZone(value);
        return mHiveTimeZone;
    }

    /**
     * A value whose toJSONObject is null is rejected, because its toString would store nothing
     * usable under the key.
     */
    public void setHiveTimeZone(HiveTimeZone value) {

        if (value==null || value.toJSONObject()==null) {
            return;
        }
        else if (value.equals(mHiveTimeZone)) {
            return;
        }

        mHiveTimeZone = value;

        Property property = Property.getInstance();
        if (!property.isLoaded()) {
            property.loadProperties();
        }
        // Persists the JSON text, which getHiveTimeZone later parses back through the String
        // constructor.
        property.setValue(KEY_HIVE_TIMEZONE, mHiveTimeZone.toString());
        property.writeProperties();
    }

    /**
     * When no language is stored, resolves one through setHiveLanguage as a default call. That
     * call also writes the resolved code, so later calls read it straight from the store.
     */
    public String getHiveLanguage() {

        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }
        String lang = Property.getInstance().getValue(KEY_GAME_LANGUAGE);
        if(TextUtils.isEmpty(lang)) {
            // lang is null or empty here. Null resolves from the system language. An empty string
            // matches no table entry and resolves to "en".
            lang = setHiveLanguage(lang, true);
        }
        return lang;
    }

    /**
     * Resolves a requested or system language to a supported code. It tries the language plus
     * script first, then the language plus country, then the bare language, and falls back to
     * "en". Examples: "zh" with script "hant" gives "zh-hant". "zh" with country TW gives "zh_TW",
     * which maps to "zh-hant". "zh" with country US reaches "exception" and maps to "zh-hant".
     * "xx" gives "en".
     */
    public String setHiveLanguage(String lang, Boolean bDefaultCall) {
        String gameLanguage = lang;
        String resultLanguage = "en";

        if (gameLanguage == null) {
            gameLanguage = Android.getLanguage(); // system default
        } else {
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }

            // The raw input is written only when it differs from the stored value. It is
            // overwritten again with the resolved code at the end of this method.
            if (!TextUtils.equals(gameLanguage, Property.getInstance().getValue(KEY_GAME_LANGUAGE))) {
                Property.getInstance().setValue(KEY_GAME_LANGUAGE, gameLanguage);
                Property.getInstance().writeProperties(Configuration.getContext());
            }
        }

        // Default calls from getHiveLanguage leave the key unmarked, so only an explicit API
        // choice is recorded as changed.
        if (!bDefaultCall) {
            mapChangedByAPI.put(ConfigKeys.GAME_LANGUAGE.getValue(), true);
        }

        // hive related languages map reference (System Language + Country).
        JSONObject jsonObject = null;
        // Keys take three shapes: a bare language ("pt"), language-hyphen-script ("zh-hans") and
        // language_COUNTRY ("zh_TW"). The separator is what keeps the script and country lookups
        // apart.
        String jsonContents = "{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\","
                + "\"es\":\"es\",\"id\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\","
                + "\"zh_MO\":\"zh-hant\", \"zh_CN\":\"zh-hans\", \"zh_SG\":\"zh-hans\"}";

        try {
            jsonObject = new JSONObject(jsonContents);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Chinese can be written in both traditional and simplified, so put the default language as traditional.
        jsonContents = "{\"zh\":\"zh-hant\"}";
        JSONObject exceptionJsonObject = null;
        try {
            exceptionJsonObject = new JSONObject(jsonContents);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String script = null;
        // Locale.getScript exists only from API 21. It is called by reflection, so older devices
        // skip the script step and script stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Class<?> localeClass = Locale.getDefault().getClass();
                script = ((String) (localeClass.getMethod("getScript").invoke(Locale.getDefault()))).toLowerCase(Locale.US);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        String hiveLanguage = null;

        gameLanguage = gameLanguage.toLowerCase(Locale.US);

        if (script != null) {
            // Script lookup. For example, "zh" with script "hans" looks up "zh-hans". An empty
            // script yields "zh-", which matches nothing and falls through to the country lookup.
            String local = String.format("%s-%s", gameLanguage, script).toLowerCase(Locale.US);
            try {
                hiveLanguage = jsonObject.optString(local, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Upper-cased to match the table's country suffix. For example, "zh" with "tw" becomes
        // "zh_TW".
        String country = Locale.getDefault().getCountry().toUpperCase(Locale.US);
        if (hiveLanguage == null && country != null) {
            String local = String.format("%s_%s", gameLanguage.toLowerCase(Locale.US), country);
            try {
                hiveLanguage = jsonObject.optString(local, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (hiveLanguage == null) {
            String local = gameLanguage.toLowerCase(Locale.US);
            try {
                hiveLanguage = jsonObject.optString(local, null);

                // An unknown language makes optString return null. The resulting exception is
                // caught, hiveLanguage becomes null and the result stays "en".
                if (hiveLanguage.equals("exception")) {
                    // The "exception" marker sends the bare "zh" to the second table, which picks
                    // traditional script.
                    hiveLanguage = exceptionJsonObject.optString(local, null);
                }

            } catch (Exception e) {
                e.getStackTrace();
                hiveLanguage = null;
            }
        }

        if (hiveLanguage != null) {
            resultLanguage = hiveLanguage;
        }

        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        // Stores the resolved code, replacing any raw value written above, so the stored language
        // is always one of the table's results or "en".
        Property.getInstance().setValue(KEY_GAME_LANGUAGE, resultLanguage);
        Property.getInstance().writeProperties(Configuration.getContext());


        return resultLanguage;
    }

    public Boolean getUseLog() {
        return useLog;
    }

    public void setUseLog(Boolean useLog) {
        this.useLog = useLog;
        mapChangedByAPI.put(ConfigKeys.USE_LOG.getValue(), true);
    }

    public boolean getAgeGateU13() {
        return useAgeGateU13;
    }

    /**
     * A non-empty hwId found in AuthV4Impl's hwIds map decides the result, negated: an entry of
     * true returns false, and false returns true. An empty or unknown id falls back to the
     * configured flag.
     */
    public boolean getAgeGateU13(String hwId) {
        HashMap<String, Boolean> ageMap = AuthV4Impl.getInstance().hwIds;
        if (!TextUtils.isEmpty(hwId) && ageMap.containsKey(hwId)) {
            return !ageMap.get(hwId);
        }

        return getAgeGateU13();
    }

    public void setAgeGateU13(boolean useAgeGateU13) {
        this.useAgeGateU13 = useAgeGateU13;
        mapChangedByAPI.put(ConfigKeys.AGE_GATE_U13.getValue(), true);

    }

    /**
     * Returns the live map, not a copy, so callers' edits change the configuration directly
     * without marking the key.
     */
    public Map<Configuration.HIVEPermissionType, Object> getPermissions() {
        return hivePermissions;
    }

    public void setPermissions(Map<Configuration.HIVEPermissionType, Object> permissions) {
        this.hivePermissions = permissions;
        mapChangedByAPI.put(ConfigKeys.PERMISSIONS.getValue(), true);
    }

    public List<String> getFacebookPermissions() {
        return facebookPermissions;
    }

    public void setFacebookPermissions(List<String> permissions) {
        this.facebookPermissions = permissions;
        mapChangedByAPI.put(ConfigKeys.FACEBOOK_PERMISSIONS.getValue(), true);
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
        mapChangedByAPI.put(ConfigKeys.COMPANY.getValue(), true);
    }

    public int getCompanyIndex() {
        return company_index;
    }

    public void setCompanyIndex(int company_index) {
        this.company_index = company_index;
        mapChangedByAPI.put(ConfigKeys.COMPANY_INDEX.getValue(), true);
    }

    public String getChannel() {
        return channel;
    }

    public String getMarket() {
        return market;
    }

    public int getHttpConnectTimeout() {
        return httpConnectTimeout;
    }

    public void setHttpConnectTimeout(int httpConnectTimeout) {
        this.httpConnectTimeout = httpConnectTimeout;
        mapChangedByAPI.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), true);

    }

    public int getHttpReadTimeout() {
        return httpReadTimeout;
    }

    public void setHttpReadTimeout(int httpReadTimeout) {
        this.httpReadTimeout = httpReadTimeout;
        mapChangedByAPI.put(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), true);

    }

    public int getMaxGameLogSize() {
        return maxGameLogSize;
    }

    public void setMaxGameLogSize(int maxGameLogSize) {
        this.maxGameLogSize = maxGameLogSize;
        mapChangedByAPI.put(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), true);
    }

    public List<Analytics.Tracker> getTrackers() {
        return trackers;
    }

    public void setTrackers(List<Analytics.Tracker> trackers) {
        this.trackers = trackers;
        mapChangedByAPI.put(ConfigKeys.TRACKERS.getValue(), true);
    }

    /**
     * Reads the resource named hive_config using the current context. It returns false, leaving
     * fields unchanged, when no context is set.
     */
    public Boolean parseXmlConfigurationFile() {
        return parseXmlConfigurationFile(Configuration.getContext(), "hive_config");
    }

    /**
     * Returns false if the context is missing, the resource is absent, the XML cannot be
     * converted, or any exception is thrown while reading. Fields assigned before a mid-way
     * exception keep their new values.
     */
    protected Boolean parseXmlConfigurationFile(Context context, String filename) {
        if (context == null) {
            Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()");
            return false;
        }

        InputStream is = Resource.openRawResource(context, filename);
        if (is == null) {
            Log.e("HIVE", filename + " file not found!");
            return false;
        }

        JSONObject jsonObject = Resource.readXmlToJSON(is);
        if (jsonObject == null) {
            Log.e("HIVE", "hive_config.xml file is invalid format!");
            return false;
        }

        try {

            // getJSONObject throws when "properties" is missing. That aborts the whole parse into
            // the catch block and returns false.
            JSONObject propertiesObject = jsonObject.getJSONObject("properties");

            if (mapChangedByAPI.get(ConfigKeys.APP_ID.getValue()) == false) {
                // getAppId may itself fill appId from the package name; that value is only the
                // fallback when the file has no appId.
                String defaultAppId = getAppId();
                appId = propertiesObject.optString(ConfigKeys.APP_ID.getValue(), defaultAppId);
            }

            if(mapChangedByAPI.get(ConfigKeys.ZONE.getValue()) == false) {
                // The string is upper-cased before valueOf, so "real" becomes REAL. An
                // unrecognized name throws and aborts the rest of the parse. A missing key falls
                // back to SANDBOX, not the field default of REAL.
                zone = Configuration.ZoneType.valueOf(
                        propertiesObject.optString(ConfigKeys.ZONE.getValue(), Configuration.ZoneType.SANDBOX.getValue()).toUpperCase(Locale.US));

                // Mirrors the parsed zone into zone.prop just as setZone does, so both paths keep
                // the file in step with the field.
                if(bOnMainProcess) {
                    if(propertyZone.isLoaded() == false) {
                        propertyZone.loadProperties();
                    }
                    propertyZone.setValue(ConfigKeys.ZONE.getValue(), zone.getValue());
                    propertyZone.writeProperties();
                }
            }

            if (mapChangedByAPI.get(ConfigKeys.USE_LOG.getValue()) == false) {
                useLog = propertiesObject.optBoolean(ConfigKeys.USE_LOG.getValue(), false);
            }

            if (mapChangedByAPI.get(ConfigKeys.AGE_GATE_U13.getValue()) == false) {
                useAgeGateU13 = propertiesObject.optBoolean(ConfigKeys.AGE_GATE_U13.getValue(), false);
            }

            if (mapChangedByAPI.get(ConfigKeys.USE_PUSH.getValue()) == false) {
                usePush = propertiesObject.optBoolean(ConfigKeys.USE_PUSH.getValue(),true);
            }


            if (mapChangedByAPI.get(ConfigKeys.SERVER_ID.getValue()) == false) {
                serverId = propertiesObject.optString(ConfigKeys.SERVER_ID.getValue(),"");
            }


            if (mapChangedByAPI.get(ConfigKeys.PERMISSIONS.getValue()) == false) {
                // A new map replaces the old one before reading. SDWRITE is always present
                // afterwards, false unless the file says otherwise.
                Map<Configuration.HIVEPermissionType, Object> permissions = new HashMap<Configuration.HIVEPermissionType, Object>();

                hivePermissions = permissions;
                hivePermissions.put(Configuration.HIVEPermissionType.SDWRITE, false);

                // read xml taged permission information
                JSONObject permissionsObject = propertiesObject.optJSONObject(ConfigKeys.PERMISSIONS.getValue());
                if (permissionsObject != null) {
                    String value = permissionsObject.optString(Configuration.HIVEPermissionType.SDWRITE.getValue(), "false");

                    // Only the exact text "true" enables SDWRITE; values like "TRUE" or "1" leave
                    // it false.
                    if ("true".equals(value)) {
                        permissions.put(Configuration.HIVEPermissionType.SDWRITE, true);
                    } else {
                        permissions.put(Configuration.HIVEPermissionType.SDWRITE, false);
                    }

                }
            }


            if (mapChangedByAPI.get(ConfigKeys.COMPANY.getValue()) == false) {
                company = propertiesObject.optString(ConfigKeys.COMPANY.getValue(), "C2S");
            }

            if (mapChangedByAPI.get(ConfigKeys.COMPANY_INDEX.getValue()) == false) {
                company_index = propertiesObject.optInt(ConfigKeys.COMPANY_INDEX.getValue(), 1);
            }

            if (mapChangedByAPI.get(ConfigKeys.CHANNEL.getValue()) == false) {
                channel = propertiesObject.optString(ConfigKeys.CHANNEL.getValue(), "HIVE");
            }

            if (mapChangedByAPI.get(ConfigKeys.MARKET.getValue()) == false) {
                market = propertiesObject.optString(ConfigKeys.MARKET.getValue(), "GO");
            }

            if (mapChangedByAPI.get(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue()) == false) {
                httpConnectTimeout = propertiesObject.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), 10);
            }

            if (mapChangedByAPI.get(ConfigKeys.HTTP_READ_TIMEOUT.getValue()) == false) {
                httpReadTimeout = propertiesObject.optInt(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), 15);
            }

            if (mapChangedByAPI.get(ConfigKeys.MAX_GAMELOG_SIZE.getValue()) == false) {
                // When the key is absent, this falls back to 10 rather than to the field's
                // declared 50.
                maxGameLogSize = propertiesObject.optInt(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), 10);
            }

            if (mapChangedByAPI.get(ConfigKeys.EXIT_EVENT_ENABLED.getValue()) == false) {
                exitEventEnabled = propertiesObject.optBoolean(ConfigKeys.EXIT_EVENT_ENABLED.getValue(), false);
            }

            // The presence check runs on the key itself. So a facebookPermissions entry that is
            // not an object still produces an empty list rather than null.
            if (mapChangedByAPI.get(ConfigKeys.FACEBOOK_PERMISSIONS.getValue()) == false) {
                JSONObject facebookPermissionsObj = propertiesObject.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.getValue());

                if (!propertiesObject.has(ConfigKeys.FACEBOOK_PERMISSIONS.getValue())) {
                    facebookPermissions = null;
                }
                else {

                    List<String> arrayList = new ArrayList<>();
                    facebookPermissions = arrayList;

                    if (facebookPermissionsObj != null) {
                        JSONArray jsonArray = facebookPermissionsObj.optJSONArray("value");

                        // a single value is not parsed as an array
                        if (jsonArray == null  &&  facebookPermissionsObj.has("value")) {
                            jsonArray = new JSONArray();
                            jsonArray.put(facebookPermissionsObj.optString("value"));
                        }

                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++){
                            arrayList.add(jsonArray.optString(i));
                        }

                    }
                }
            }

            // The label lets the checks below leave the tracker section with break while still
            // continuing to the remaining keys.
            trackersSection:
            if (mapChangedByAPI.get(ConfigKeys.TRACKERS.getValue()) == false) {

                List<Analytics.Tracker> localTrackers = new ArrayList<>();
                // Assigned before any check, so a file without a trackers section still clears any
                // previously parsed trackers to an empty list.
                trackers = localTrackers;

                JSONObject trackersObject = propertiesObject.optJSONObject(ConfigKeys.TRACKERS.getValue());
                if (trackersObject == null) {
                    break trackersSection;
                }

                // The same single-element case as for Facebook permissions: one tracker element
                // arrives as an object and is wrapped into an array.
                JSONArray trackerArray = trackersObject.optJSONArray(ConfigKeys.TRACKER.getValue());
                if (trackerArray == null) {
                    if (!trackersObject.has(ConfigKeys.TRACKER.getValue())) {
                        break trackersSection;
                    }
                    JSONObject jsonObj = trackersObject.optJSONObject(ConfigKeys.TRACKER.getValue());
                    trackerArray = new JSONArray();
                    trackerArray.put(jsonObj);
                }

                for (int i = 0; i < trackerArray.length(); i++) {
                    JSONObject trackerObject = trackerArray.optJSONObject(i);
                    if (trackerObject == null) {
                        continue;
                    }

                    // A tracker needs all three attributes @name, @id and @key. If any is missing,
                    // that entry is skipped silently and the rest are still read.
                    String typeStr = trackerObject.optString("@name", null);
                    String id = trackerObject.optString("@id", null);
                    String key = trackerObject.optString("@key", null);

                    if (typeStr == null || id == null || key == null) {
                        continue;
                    }

                    Analytics.Tracker tracker = new Analytics.Tracker();

                    try {
                        // Matched case-insensitively by upper-casing, so "adjust" becomes ADJUST.
                        // An unknown type skips only this tracker. The name field keeps the
                        // original spelling from the file.
                        tracker.trackingType = Analytics.TrackingType.valueOf(typeStr.toUpperCase(Locale.US));
                    }
                    catch(Exception e) {
                        continue;
                    }

                    tracker.name = typeStr;
                    tracker.id = id;
                    tracker.key = key;

                    String secretId = trackerObject.optString("@secretId", null);
                    // Secret fields are filled only for ADJUST trackers that carry @secretId.
                    // Missing info attributes become empty strings, and other tracker types keep
                    // their secret fields unset.
                    if (tracker.trackingType == Analytics.TrackingType.ADJUST && secretId != null) {
                        tracker.secretId    = secretId;
                        tracker.secretInfo1 = trackerObject.optString("@info1", "");
                        tracker.secretInfo2 = trackerObject.optString("@info2", "");
                        tracker.secretInfo3 = trackerObject.optString("@info3", "");
                        tracker.secretInfo4 = trackerObject.optString("@info4", "");
                    }

                    Map<String, String> trackerEvents = new HashMap<>();
                    tracker.trackerEvents = trackerEvents;
                    // The tracker is added before its events are read, so a tracker without
                    // events, or with unusable ones, is kept with an empty event map.
                    localTrackers.add(tracker);

                    JSONObject eventsObj = trackerObject.optJSONObject("events");
                    if (eventsObj != null) {
                        JSONArray eventArray = eventsObj.optJSONArray("event");
                        if (eventArray == null) {
                            if (!eventsObj.has("event")) {
                                // This continue moves on to the next tracker. The current one is
                                // already in the list, with no events.
                                continue;
                            }
                            JSONObject jsonObj = eventsObj.optJSONObject("event");
                            eventArray = new JSONArray();
                            eventArray.put(jsonObj);
                        }

                        for (int j = 0; j < eventArray.length(); j++) {
                            JSONObject trackEvent = eventArray.optJSONObject(j);
                            if (trackEvent == null) {
                                continue;
                            }
                            String eventName = trackEvent.optString("@name", null);
                            String eventValue = trackEvent.optString("@value", null);
                            // Events with a missing or empty name or value are dropped. For a
                            // duplicate name, the last one in the file wins.
                            if (eventName == null || eventValue == null || eventName.length() == 0 || eventValue.length() == 0) {
                                continue;
                            }
                            trackerEvents.put(eventName, eventValue);
                        }
                    }
                }
            }

            if (mapChangedByAPI.get(ConfigKeys.QQAPP_ID.getValue()) == false) {
                // The fallback is the current field value, normalized from null to "" by the
                // getter. So a missing key keeps whatever value was there before.
                String defaultValue = getQQAppId();
                qqAppId = Android.jsonOptString(propertiesObject, ConfigKeys.QQAPP_ID.getValue(), defaultValue);
            }

            if (mapChangedByAPI.get(ConfigKeys.VKAPP_ID.getValue()) == false) {
                String defaultValue = getVKAppId();
                vkAppId = Android.jsonOptString(propertiesObject, ConfigKeys.VKAPP_ID.getValue(), defaultValue);
            }

            if (mapChangedByAPI.get(ConfigKeys.WECHATAPP_ID.getValue()) == false) {
                String defaultValue = getWechatAppId();
                wechatAppId = Android.jsonOptString(propertiesObject, ConfigKeys.WECHATAPP_ID.getValue(), defaultValue);
            }

            if (mapChangedByAPI.get(ConfigKeys.WECHATAPP_SECRET.getValue()) == false) {
                String defaultValue = getWechatAppSecret();
                wechatAppSecret = Android.jsonOptString(propertiesObject, ConfigKeys.WECHATAPP_SECRET.getValue(), defaultValue);
            }


            if (mapChangedByAPI.get(ConfigKeys.WECHATPAYMENT_KEY.getValue()) == false) {
                String defaultValue = getWechatPaymentKey();
                wechatPaymentKey = Android.jsonOptString(propertiesObject, ConfigKeys.WECHATPAYMENT_KEY.getValue(), defaultValue);
            }

            if (mapChangedByAPI.get(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue()) == false) {
                String defaultValue = getGoogleServerClientID();
                googleServerClientId = Android.jsonOptString(propertiesObject, ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue(), defaultValue);
            }

            if (mapChangedByAPI.get(ConfigKeys.SYSTEM_UI.getValue()) == false) {
                systemUI = propertiesObject.optInt(ConfigKeys.SYSTEM_UI.getValue(), 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * These getters turn a null field into "" and store it, so callers never receive null from
     * them.
     */
    public String getQQAppId() {
        if (qqAppId == null) {
            qqAppId = "";
        }
        return qqAppId;
    }

    public String getVKAppId() {
        if (vkAppId == null) {
            vkAppId = "";
        }
        return vkAppId;
    }

    public void setVKAppId(String vkAppId) {
        this.vkAppId = vkAppId;
        mapChangedByAPI.put(ConfigKeys.VKAPP_ID.getValue(), true);
    }

    public String getWechatAppId() {
        if (wechatAppId == null) {
            wechatAppId = "";
        }
        return wechatAppId;
    }

    public String getWechatAppSecret() {
        if (wechatAppSecret == null) {
            wechatAppSecret = "";
        }
        return wechatAppSecret;
    }

    public String getWechatPaymentKey() {
        if (wechatPaymentKey == null) {
            wechatPaymentKey = "";
        }
        return wechatPaymentKey;
    }

    public String getGoogleServerClientID() {
        if (googleServerClientId == null) {
            googleServerClientId = "";
        }
        return googleServerClientId;
    }

    public void setSystemUI(int systemUI) {
        this.systemUI = systemUI;
        mapChangedByAPI.put(ConfigKeys.SYSTEM_UI.getValue(), true);
    }

    /**
     * Negative values read back as 0; the stored field and toMap still hold the raw number.
     */
    public int getSystemUI() {
        if (systemUI < 0) {
            return 0;
        }
        return systemUI;
    }

    public boolean getExitEventEnabled() {
        return exitEventEnabled;
    }

    public int getAnalyticsSendLimit() {
        return analyticsSendLimit;
    }

    /**
     * These analytics setters do not mark the change table; none of these values is parsed from
     * the file, so no parse can overwrite them.
     */
    public void setAnalyticsSendLimit(int analyticsSendLimit) {
        this.analyticsSendLimit = analyticsSendLimit;
    }

    public int getAnalyticsQueueLimit() {
        return analyticsQueueLimit;
    }

    public void setAnalyticsQueueLimit(int analyticsQueueLimit) {
        this.analyticsQueueLimit = analyticsQueueLimit;
    }

    public float getAnalyticsSendCycleSeconds() {
        return analyticsSendCycleSeconds;
    }

    public void setAnalyticsSendCycleSeconds(float analyticsSendCycleSeconds) {
        this.analyticsSendCycleSeconds = analyticsSendCycleSeconds;
    }


    /**
     * Returns a constant, so initialize always records the main process and the zone.prop write
     * branches always run.
     */
    private Boolean isRunningOnMainProcess() {
        return true;
    }


    /**
     * Builds a fresh snapshot keyed by ConfigKeys strings. Most scalars are stored as strings, but
     * the company index stays an Integer and the permissions, trackers and Facebook permissions go
     * in as live objects. getAppId and getHiveLanguage may write state as a side effect.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(ConfigKeys.APP_ID.getValue(), getAppId());
        map.put(ConfigKeys.SERVER_ID.getValue(), serverId);
        // Uses the enum constant name, for example "REAL", rather than getValue, which is the form
        // stored in zone.prop.
        map.put(ConfigKeys.ZONE.getValue(), zone.name());
        map.put(ConfigKeys.USE_LOG.getValue(), String.valueOf(useLog));
        map.put(ConfigKeys.AGE_GATE_U13.getValue(), String.valueOf(useAgeGateU13));
        map.put(ConfigKeys.USE_PUSH.getValue(), String.valueOf(usePush));
        map.put(ConfigKeys.GAME_LANGUAGE.getValue(), getHiveLanguage());
        map.put(ConfigKeys.PERMISSIONS.getValue(), getPermissions());
        map.put(ConfigKeys.COMPANY.getValue(), company);
        map.put(ConfigKeys.COMPANY_INDEX.getValue(), company_index);
        map.put(ConfigKeys.CHANNEL.getValue(), channel);
        map.put(ConfigKeys.MARKET.getValue(), market);
        map.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), String.valueOf(httpConnectTimeout));
        map.put(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), String.valueOf(httpReadTimeout));
        map.put(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), String.valueOf(maxGameLogSize));
        map.put(ConfigKeys.TRACKERS.getValue(), trackers);
        map.put(ConfigKeys.QQAPP_ID.getValue(), qqAppId);
        map.put(ConfigKeys.VKAPP_ID.getValue(), vkAppId);
        map.put(ConfigKeys.WECHATAPP_ID.getValue(), wechatAppId);
        map.put(ConfigKeys.WECHATAPP_SECRET.getValue(), wechatAppSecret);
        map.put(ConfigKeys.WECHATPAYMENT_KEY.getValue(), wechatPaymentKey);
        map.put(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue(), googleServerClientId);
        map.put(ConfigKeys.SYSTEM_UI.getValue(), String.valueOf(systemUI));
        map.put(ConfigKeys.EXIT_EVENT_ENABLED.getValue(), String.valueOf(exitEventEnabled));
        map.put(ConfigKeys.FACEBOOK_PERMISSIONS.getValue(), facebookPermissions);
        return map;
    }

    /**
     * Wraps a time-zone JSON object together with seven string fields copied out of it. The JSON
     * object, when present, is the form used for persistence and equality.
     */
    public static class HiveTimeZone {

        private JSONObject mJSONObject = null;

        private String mZoneId = null;
        private String mCountryCode = null;
        private String mZoneName = null;
        private String mCountryName = null;
        private String mAbbreviation = null;
        private String mGmtOffset = null;
        private String mDst = null;

        /**
         * Null input leaves the wrapper fully empty. Unparseable text is logged, mJSONObject stays
         * null, and setMembers then returns at once.
         */
        public HiveTimeZone(String data) {

            if (data==null) {
                return;
            }

            try {
                mJSONObject = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setMembers();
        }

        /**
         * Keeps a reference to the caller's object, so later changes to it show through
         * toJSONObject and toString.
         */
        public HiveTimeZone(JSONObject data) {
            mJSONObject = data;
            setMembers();
        }

        /**
         * A field is set only when its key holds a JSON string. Missing keys throw JSONException,
         * which is logged per key. Numbers and nulls leave the field null.
         */
        private void setMembers() {

            if (mJSONObject==null) {
                return;
            }

            try {
                Object obj = mJSONObject.get("zone_id");
                if (obj instanceof String) {
                    mZoneId = (String)obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object obj = mJSONObject.get("country_code");
                if (obj instanceof String) {
                    mCountryCode = (String)obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object obj = mJSONObject.get("zone_name");
                if (obj instanceof String) {
                    mZoneName = (String)obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object obj = mJSONObject.get("country_name");
                if (obj instanceof String) {
                    mCountryName = (String)obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object obj = mJSONObject.get("abbreviation");
                if (obj instanceof String) {
                    mAbbreviation = (String)obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object obj = mJSONObject.get("gmt_offset");
                if (obj instanceof String) {
                    mGmtOffset = (String)obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object obj = mJSONObject.get("dst");
                if (obj instanceof String) {
                    mDst = (String)obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Returns null when no JSON is available; setHiveTimeZone rejects such values before
         * calling this.
         */
        @Override public String toString() {
            JSONObject jsonObject = toJSONObject();
            if (jsonObject != null) {
                return jsonObject.toString();
            }
            return null;
        }

        /**
         * org.json's JSONObject does not override equals. So two wrappers are equal only when they
         * share the same JSONObject instance, and wrappers parsed separately from identical text
         * compare unequal.
         */
        @Override public boolean equals(Object object) {
            boolean equals = false;

            if (this==object) {
                equals = true;
            }
            else if (object instanceof HiveTimeZone) {
                HiveTimeZone other = (HiveTimeZone)object;
                if (mJSONObject.equals(other.mJSONObject)) {
                    equals = true;
                }
            }

            return equals;
        }

        /**
         * Prefers the wrapped object. Otherwise it falls back to building one from the fields.
         */
        public JSONObject toJSONObject() {
            if (mJSONObject!=null)
                return mJSONObject;
            return generateJSONObject();
        }

        private JSONObject generateJSONObject() {

            JSONObject jsonObject = new JSONObject();

            try {
                // JSONObject.NULL keeps the key present with an explicit null, instead of leaving
                // it out as a Java null would.
                Object value = mZoneId!=null?mZoneId:JSONObject.NULL;
                jsonObject.put("zone_id", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object value = mCountryCode!=null?mCountryCode:JSONObject.NULL;
                jsonObject.put("country_code", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object value = mZoneName!=null?mZoneName:JSONObject.NULL;
                jsonObject.put("zone_name", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object value = mCountryName!=null?mCountryName:JSONObject.NULL;
                jsonObject.put("country_name", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object value = mAbbreviation!=null?mAbbreviation:JSONObject.NULL;
                jsonObject.put("abbreviation", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object value = mGmtOffset!=null?mGmtOffset:JSONObject.NULL;
                jsonObject.put("gmt_offset", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                Object value = mDst!=null?mDst:JSONObject.NULL;
                jsonObject.put("dst", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(jsonObject.length() != 0) {
                return null;
            } else {
                return jsonObject;
            }
        }

    }

}
