package com.galvivo.plugin;

import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The engine's entry: one JSON request names the plugin {@code class}, the {@code method} and the
 * {@code targetObject}; its other fields are the method's parameters. Each plugin class is created
 * once with the engine's {@link ICallEngine}. The helper of AuthV4 is named "AuthV4.Helper".
 */
public class HivePlugin {

    private static final String HELPER = "AuthV4.Helper";

    private final ICallEngine callEngine;
    /**
     * One instance per class name, reused for every later request; filled only under getPlugin's
     * lock.
     */
    private final Map<String, Object> plugins = new HashMap<>();

    public HivePlugin(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Calls {@code executeNative(method, targetObject, json)} where the plugin class has one, else
     * its public {@code String method(String targetObject, JSONObject)}, and returns what that
     * returns. An unknown class or method, or a request that is not JSON, answers a response
     * carrying the failure.
     */
    public String callNative(String request) {
        JSONObject json;
        try {
            json = new JSONObject(request);
        } catch (Exception e) {
            return createResponse(new ResultAPI(ResultAPI.INVALID_PARAMETER, ResultAPI.Code.CommonInvalidParameter, "invalid request: " + request), null).toString();
        }
        // Missing fields become "", so an empty class name fails below as an unknown class.
        String className = json.optString("class");
        String method = json.optString("method");
        String targetObject = json.optString("targetObject");

        Object plugin = getPlugin(className);
        if (plugin == null) {
            return createResponse(new ResultAPI(ResultAPI.INVALID_PARAMETER, ResultAPI.Code.CommonInvalidParameter, "unknown class: " + className), json).toString();
        }
        try {
            // getMethod finds public methods only, inherited ones included. A class with
            // executeNative never has its own methods looked up by name.
            Method execute = findMethod(plugin, "executeNative", String.class, String.class, JSONObject.class);
            if (execute != null) {
                // A return value that is not a String fails the cast and comes back as an
                // INTERNAL_ERROR response.
                return (String) execute.invoke(plugin, method, targetObject, json);
            }
            Method target = findMethod(plugin, method, String.class, JSONObject.class);
            if (target != null) {
                return (String) target.invoke(plugin, targetObject, json);
            }
        } catch (Exception e) {
            // Exceptions thrown inside the plugin arrive wrapped in InvocationTargetException, and
            // that wrapper is what the log and message name.
            LoggerImpl.wB(null, "HivePlugin " + className + "." + method + ": " + e);
            return createResponse(new ResultAPI(ResultAPI.INTERNAL_ERROR, ResultAPI.Code.CommonUnknown, String.valueOf(e)), json).toString();
        }
        return createResponse(new ResultAPI(ResultAPI.INVALID_PARAMETER, ResultAPI.Code.CommonInvalidParameter, "unknown method: " + className + "." + method), json).toString();
    }

    /**
     * A new object with the request's fields, plus the result as JSON under "resultAPI" when it is
     * not null.
     */
    public static JSONObject createResponse(ResultAPI result, JSONObject jsonParam) {
        JSONObject response = new JSONObject();
        try {
            if (jsonParam != null) {
                Iterator<String> keys = jsonParam.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The request's fields (class, method, targetObject included) come back in the
                    // response.
                    response.put(key, jsonParam.opt(key));
                }
            }
            if (result != null) {
                // Put last, so it replaces a request field that is also named "resultAPI".
                response.put("resultAPI", result.toJson());
            }
        } catch (Exception e) {
        }
        return response;
    }

    private synchronized Object getPlugin(String className) {
        Object plugin = plugins.get(className);
        if (plugin != null) {
            return plugin;
        }
        if (HELPER.equals(className)) {
            // Reached through the AuthV4 plugin so both share its one helper; the nested call is
            // allowed because the lock is reentrant.
            plugin = ((AuthV4) getPlugin("AuthV4")).helper;
        } else {
            try {
                // Names are relative to this package: "AuthV4" loads com.galvivo.plugin.AuthV4.
                Class<?> cls = Class.forName(HivePlugin.class.getPackage().getName() + "." + className);
                if (cls == HivePlugin.class) {
                    // Keeps a request from creating another dispatcher.
                    return null;
                }
                plugin = cls.getConstructor(ICallEngine.class).newInstance(callEngine);
            } catch (Exception e) {
                // A missing class or one without an (ICallEngine) constructor is not cached, so
                // the next request tries again.
                return null;
            }
        }
        plugins.put(className, plugin);
        return plugin;
    }

    private static Method findMethod(Object plugin, String name, Class<?>... types) {
        try {
            return plugin.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
