/*
 * Exposes com.galvivo.Auth to a plugin engine through method names passed to executeNative.
 * getLoginType, getAccount and setEmergencyMode run on the caller's thread and return their JSON
 * response string at once. All other calls are posted to the UI thread of the most recent
 * HiveActivity and return "" immediately; their listeners later push the JSON response to
 * targetObject through callEngine. Every response starts from HivePlugin.createResponse(result,
 * jsonParam), with extra keys added. JSON errors are swallowed, so a key that fails to be added is
 * simply absent.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.PermissionView;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Auth {

    /**
     * Used only from listeners, to deliver asynchronous results to the engine object named by
     * targetObject.
     */
    private ICallEngine callEngine;

    public Auth(ICallEngine callEngine)
    {
        this.callEngine = callEngine;
    }

    public String initialize(final String targetObject, final JSONObject jsonParam)
    {
        com.galvivo.Auth.initialize(new com.galvivo.Auth.AuthInitializeListener() {
            @Override
            public void onAuthInitialize(ResultAPI result, com.galvivo.Auth.AuthInitResult authInitResult) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                try {
                    // A null result is replaced by a default-constructed one, so "authInitResult"
                    // is present whenever toJSON succeeds.
                    if(authInitResult == null)
                        authInitResult = new com.galvivo.Auth.AuthInitResult();
                    response.put("authInitResult",authInitResult.toJSON());
                }catch(JSONException e)
                {
                }

                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    public String getLoginType(final String targetObject, final JSONObject jsonParam)
    {
        com.galvivo.Auth.LoginType returnValue = com.galvivo.Auth.getLoginType();

        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        try
        {
            // If getLoginType returned null, name() throws, the exception is swallowed, and the
            // response has no "getLoginType" key.
            response.put("getLoginType", returnValue.name());
        }catch(Exception e)
        {
        }
        return response.toString();
    }

    public String login(final String targetObject, final JSONObject jsonParam)
    {
        // Upper-casing with Locale.US lets a lower-case name from the engine match the constant,
        // and it avoids locale-specific mappings such as the Turkish dotted i. A missing or
        // unknown name makes valueOf throw before Auth.login is called, so no callback is ever
        // sent.
        com.galvivo.Auth.LoginType paramLoginType = com.galvivo.Auth.LoginType.valueOf(jsonParam.optString("loginType").toUpperCase(Locale.US));

        com.galvivo.Auth.login(paramLoginType, new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI result, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account usedAccount) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                try {
                    // loginType is read first in the same try block, so if name() throws, the
                    // account keys are skipped as well. Null accounts are left out instead of
                    // being written as null.
                    response.put("loginType", loginType.name());
                    if(currentAccount != null)
                        response.put("currentAccount", currentAccount.toJSON());
                    if(usedAccount != null)
                        response.put("usedAccount", usedAccount.toJSON());
                }catch(Exception e)
                {
                }
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    public String showLoginSelection(final String targetObject, final JSONObject jsonParam)
    {
        // Either object may be null when its key is missing; both are converted to maps before
        // being passed on.
        JSONObject jsonParamCurrentData = jsonParam.optJSONObject("currentData");

        JSONObject jsonParamSelectData = jsonParam.optJSONObject("selectData");

        // The listener builds the same response shape as login, so the engine can parse login,
        // login selection and bind results alike.
        com.galvivo.Auth.showLoginSelection(Android.jsonToMap(jsonParamCurrentData),Android.jsonToMap(jsonParamSelectData), new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI result, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account usedAccount) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                try {
                    response.put("loginType", loginType.name());
                    if(currentAccount != null)
                        response.put("currentAccount", currentAccount.toJSON());
                    if(usedAccount != null)
                        response.put("usedAccount", usedAccount.toJSON());
                }catch(Exception e)
                {
                }
                callEngine.callEngine(targetObject, response.toString());
            }
        });

        return "";
    }


    public String bindLogin(final String targetObject, final JSONObject jsonParam)
    {
        // A missing "selectedVid" is passed as an empty string.
        String selectedVid = jsonParam.optString("selectedVid");

        com.galvivo.Auth.bindLogin(selectedVid, new com.galvivo.Auth.AuthLoginListener() {
            @Override
            public void onAuthLogin(ResultAPI result, com.galvivo.Auth.LoginType loginType, com.galvivo.Auth.Account currentAccount, com.galvivo.Auth.Account usedAccount) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                try {
                    response.put("loginType", loginType.name());
                    if(currentAccount != null)
                        response.put("currentAccount", currentAccount.toJSON());
                    if(usedAccount != null)
                        response.put("usedAccount", usedAccount.toJSON());
                }catch(Exception e)
                {
                }
                callEngine.callEngine(targetObject, response.toString());
            }
        });

        return "";
    }

    public String logout(final String targetObject, final JSONObject jsonParam)
    {
        com.galvivo.Auth.logout(new com.galvivo.Auth.AuthLogoutListener() {
            @Override
            public void onAuthLogout(ResultAPI result) {
                // Logout reports only the result fields; no account data is added.
                JSONObject response = HivePlugin.createResponse(result, jsonParam);

                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }


    public String getAccount(final String targetObject, final JSONObject jsonParam)
    {
        com.galvivo.Auth.Account returnValue = com.galvivo.Auth.getAccount();

        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        // When there is no account, the response carries only the createResponse fields, without a
        // "getAccount" key.
        if(returnValue != null) {
            try {
                response.put("getAccount", returnValue.toJSON());
            } catch (Exception e) {
            }
        }

        return response.toString();
    }


    public String showTerms(final String targetObject, final JSONObject jsonParam)
    {
        com.galvivo.Auth.showTerms(new com.galvivo.Auth.AuthShowTermsListener() {
            @Override
            public void onAuthShowTerms(ResultAPI result) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);

                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    public String checkMaintenance(final String targetObject, final JSONObject jsonParam)
    {
        // optBoolean gives false when "isShow" is absent.
        boolean isShow = jsonParam.optBoolean("isShow");

        com.galvivo.Auth.checkMaintenance(isShow, new com.galvivo.Auth.AuthMaintenanceListener() {
            @Override
            public void onAuthMaintenance(ResultAPI result, com.galvivo.Auth.AuthMaintenanceInfo authMaintenanceInfo) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                try {
                    // A null maintenance info leaves the key out, so the engine must treat a
                    // missing "authMaintenanceInfo" as none.
                    if(authMaintenanceInfo != null)
                        response.put("authMaintenanceInfo",authMaintenanceInfo.toJSON());
                }catch(JSONException e)
                {
                }

                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    public String reset(final String targetObject, final JSONObject jsonParam)
    {
        // No listener is involved, so the engine receives no callback for reset.
        com.galvivo.Auth.reset();
        return "";
    }


    public String requestPermissionViewData(final String targetObject, final JSONObject jsonParam)
    {

        com.galvivo.Auth.requestPermissionViewData(new com.galvivo.PermissionView.PermissionViewDataListener() {
            @Override
            public void onPermissionViewData(ResultAPI result, com.galvivo.PermissionView.PermissionViewData data) {
                JSONObject response = HivePlugin.createResponse(result, jsonParam);
                JSONObject jsonResult = new JSONObject();
                try
                {
                    // When data is null, only the createResponse fields are sent.
                    if(data != null) {
                        jsonResult.put("contents", data.contents);
                        JSONArray permissions = new JSONArray();
                        // Each unit becomes an object with contents, nativePermissionName, the
                        // category's id and title. Any exception, for example a null list, skips
                        // the put at the end, so "data" is either complete or absent.
                        for (com.galvivo.PermissionView.PermissionViewUnitData unit : data.permissions) {
                            JSONObject jo = new JSONObject();
                            jo.put("contents", unit.contents);
                            jo.put("nativePermissionName", unit.nativePermissionName);
                            // The category is sent as its id value, not its enum name.
                            jo.put("permissionCategory", unit.permissionCategory.id);
                            jo.put("title", unit.title);
                            permissions.put(jo);
                        }
                        jsonResult.put("permissions", permissions);

                        JSONArray commons = new JSONArray();
                        for (com.galvivo.PermissionView.PermissionViewUnitData unit : data.commons) {
                            JSONObject jo = new JSONObject();
                            jo.put("contents", unit.contents);
                            jo.put("nativePermissionName", unit.nativePermissionName);
                            jo.put("permissionCategory", unit.permissionCategory.id);
                            jo.put("title", unit.title);
                            commons.put(jo);
                        }
                        jsonResult.put("commons", commons);

                        // jsonResult is attached only after both arrays are built, so a partial
                        // structure never reaches the engine.
                        response.put("data", jsonResult);
                    }
                }catch(Exception e)
                {
                }

                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";

    }


    public String setEmergencyMode(final String targetObject, final JSONObject jsonParam)
    {
        // No arguments are read from jsonParam; the boolean result is returned under
        // "isEmergencyMode".
        boolean returnValue = com.galvivo.Auth.setEmergencyMode();

        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        try
        {
            response.put("isEmergencyMode", returnValue);
        }catch(Exception e)
        {
        }
        return response.toString();
    }


    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam)
    {
        //return 값이 필요한 api 들은 바로 return 함.
        if("getLoginType".equals(method)) {

            // These checks come before the activity check, so these three methods work even when
            // no HiveActivity exists.
            return getLoginType(targetObject, jsonParam);
        }else if("getAccount".equals(method)) {

            return getAccount(targetObject, jsonParam);

        }else if("setEmergencyMode".equals(method)) {

            return setEmergencyMode(targetObject, jsonParam);

        }else if(HiveActivity.getRecentActivity() == null)
        {
            LoggerImpl.eB("Plugin","HiveActivity.getRecentActivity() == null");

            return "";
        } else {

            // runOnUiThread may run the runnable later, so the "" at the end is returned without
            // waiting for the dispatched method.
            HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An unrecognized method name matches no branch and is ignored without a log
                    // or callback.
                    if ("initialize".equals(method)) {

                        initialize(targetObject, jsonParam);

                    } else if ("login".equals(method)) {

                        login(targetObject, jsonParam);

                    } else if ("showLoginSelection".equals(method)) {

                        showLoginSelection(targetObject, jsonParam);

                    } else if ("bindLogin".equals(method)) {

                        bindLogin(targetObject, jsonParam);

                    } else if ("logout".equals(method)) {

                        logout(targetObject, jsonParam);

                    } else if ("showTerms".equals(method)) {

                        showTerms(targetObject, jsonParam);

                    } else if ("checkMaintenance".equals(method)) {

                        checkMaintenance(targetObject, jsonParam);

                    } else if ("reset".equals(method)) {

                        reset(targetObject, jsonParam);

                    } else if ("requestPermissionViewData".equals(method)) {

                        requestPermissionViewData(targetObject, jsonParam);

                    }
                }
            });
        }

        return "";
    }
}
