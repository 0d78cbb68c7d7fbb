/*
 * Builds the data a caller needs to draw its own permission-explanation screen and returns it
 * through a listener. getInstance() keeps one instance per Configuration context and replaces it
 * when that context object changes. requestPermissionViewData refuses overlapping calls with an
 * in-progress flag, which each completing branch clears before calling the listener. On API 23 and
 * above, when permissions are not yet checked and at least one is denied, it turns the permission
 * and common lists from CheckPermissionLayoutV2 into a PermissionViewData. Every other case
 * answers with the skip result code.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.PermissionView;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.auth.CheckPermission;
import com.galvivo.impl.auth.CheckPermissionLayoutV2;

import java.util.ArrayList;
import java.util.Locale;

public class PermissionViewImpl {

    // Singleton instance
    private static volatile PermissionViewImpl permissionViewImpl = null;
    /**
     * Holds the context the instance was built for; getInstance compares it by identity to detect
     * that the Configuration context has changed.
     */
    private Context context = null;

    /**
     * Set at the start of requestPermissionViewData and cleared just before each result is
     * delivered. A second call made while it is set is refused.
     */
    private boolean isInProgressRequestPermissionViewData = false;
    /**
     * Set once a request gets past the in-progress check and never cleared afterwards, so it
     * reports whether any request has started on this instance.
     */
    private boolean hasCalledRequestPermissionViewData = false;

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());

    private PermissionViewImpl( Context context ) {
        this.context = context;
    }

    public boolean getHasCalledRequestPermissionViewData() {
        return hasCalledRequestPermissionViewData;
    }

    public static PermissionViewImpl getInstance() {
        // Uses double-checked creation. A new instance, with both flags reset, replaces the old
        // one whenever Configuration.getContext() returns a different object.
        if ( permissionViewImpl == null || permissionViewImpl.context != Configuration.getContext() ) {
            synchronized (AuthV4Impl.class) {
                if ( permissionViewImpl == null || permissionViewImpl.context != Configuration.getContext() ) {
                    permissionViewImpl = new PermissionViewImpl(Configuration.getContext());
                }
            }
        }
        return permissionViewImpl;
    }


    /**
     * requestPermissionViewData
     *  HIVE를 사용하려는 권한들에 대해 설명하는 UI 데이터를 반환한다.
     *  보여줄 권한이 없으면 SKIP 상태를 반환한다.
     */
    public void requestPermissionViewData( final PermissionView.PermissionViewDataListener listener ) {
        // The captured method name is used only in the callback log of the refused-call branch.
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if ( isInProgressRequestPermissionViewData ) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.eB(PermissionView.TAG, "requestPermissionViewData is already in progress!" );
                    ResultAPI result = new ResultAPI( -3, ResultAPI.Code.AuthV4InProgress, "requestPermissionViewData is already in progress!" );
                    if ( listener != null ) {
                        LoggerImpl.apiCallbackLog( PermissionView.TAG, fApiName, result.toString() );
                        listener.onPermissionViewData(result, null);
                    }
                }
            };
            // The refusal is posted rather than called directly, so the listener hears about it
            // after this call returns. The first request's flag is left as it is.
            mainLooperHandler.post(runnable);
            return;
        }

        isInProgressRequestPermissionViewData = true;
        hasCalledRequestPermissionViewData = true;

        // Below API 23 there are no runtime permission prompts, so the screen is skipped; it is
        // also skipped once CheckPermission reports the check as done.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !CheckPermission.getInstance().isChecked(Configuration.getContext()) ) {
            LoggerImpl.iB( AuthV4.TAG, "requestPermissionViewData : "  );

            if ( CheckPermission.getInstance().getDeniedPermissionList(Configuration.getContext()).length > 0 ) {
                // 거절된 권한이 존재하는 경우

                Context context = Configuration.getContext();
                // The layout helper needs an Activity; any other context gets the skip result.
                if (context instanceof Activity)
                {
                    CheckPermissionLayoutV2 permissionLayout = new CheckPermissionLayoutV2( (Activity)context );
                    ArrayList<String> perm_list = permissionLayout.getPermissionList();
                    int cnt = perm_list.size();
                    // An empty permission list gives the skip result even though a permission was
                    // denied.
                    if( cnt > 0 ) {
                        PermissionView.PermissionViewUnitData[] permissionViewUnitDataList = new PermissionView.PermissionViewUnitData[cnt];

                        for (int i = 0; i < cnt; i++) {
                            // For each permission, getContentsStr index 0 gives the icon resource
                            // name and index 1 gives the title string key.
                            String icon_resource_name = permissionLayout.getContentsStr(perm_list.get(i), 0);
                            String title_string_key = permissionLayout.getContentsStr(perm_list.get(i), 1);
                            String key = perm_list.get(i);
                            PermissionView.PermissionCategory category = permissionLayout.getPermissionViewCategory(perm_list.get(i));

                            permissionViewUnitDataList[i] = new PermissionView.PermissionViewUnitData(icon_resource_name, title_string_key, key, category);
                        }

                        // Common entries are built in the same way, and this array may have length
                        // zero.
                        ArrayList<String> common_perm_list = permissionLayout.getCommonList();
                        int countCommonList = common_perm_list.size();
                        PermissionView.PermissionViewUnitData[] commonPermissionViewUnitDataList = new PermissionView.PermissionViewUnitData[countCommonList];

                        for (int i = 0; i < countCommonList; i++) {
                            String icon_resource_name = permissionLayout.getCommonContentsStr(common_perm_list.get(i), 0);
                            String title_string_key = permissionLayout.getCommonContentsStr(common_perm_list.get(i), 1);
                            String key = common_perm_list.get(i);
                            PermissionView.PermissionCategory category = permissionLayout.getPermissionViewCategory(common_perm_list.get(i));

                            commonPermissionViewUnitDataList[i] = new PermissionView.PermissionViewUnitData(icon_resource_name, title_string_key, key, category);
                        }

                        // The title is looked up by resource name in the app's own package and
                        // upper-cased with the US locale.
                        String permission_title = context.getString(context.getResources().getIdentifier("hive_permission_ui_title", "string", context.getPackageName())).toUpperCase(Locale.US);

                        PermissionView.PermissionViewData out_info = new PermissionView.PermissionViewData(permission_title, permissionViewUnitDataList, commonPermissionViewUnitDataList);
                        isInProgressRequestPermissionViewData = false;
                        // The flag is cleared first, so the listener may start a new request. This
                        // listener call is synchronous and, unlike the refused-call branch, does
                        // not check for null.
                        listener.onPermissionViewData(new ResultAPI(0, ResultAPI.Code.Success), out_info);
                    }
                    else {
                        LoggerImpl.iB( AuthV4.TAG, "requestPermissionViewData : " );
                        isInProgressRequestPermissionViewData = false;
                        listener.onPermissionViewData(new ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView), null);
                    }
                }
                else {
                    LoggerImpl.iB( AuthV4.TAG, "requestPermissionViewData : " );
                    isInProgressRequestPermissionViewData = false;
                    listener.onPermissionViewData(new ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView), null);
                }
            }
            else {
                LoggerImpl.iB( AuthV4.TAG, "requestPermissionViewData : " );
                isInProgressRequestPermissionViewData = false;
                listener.onPermissionViewData(new ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView), null);
            }
        }
        else {
            LoggerImpl.iB( AuthV4.TAG, "requestPermissionViewData : "  );
            isInProgressRequestPermissionViewData = false;
            listener.onPermissionViewData(new ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView), null);
        }
    }

}
