package com.galvivo.impl.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galvivo.Auth;
import com.galvivo.AuthV4;

/**
 * The maintenance / blacklist popup: title, message, button, the remaining time and the customer
 * link of a maintenance info. It tells its listener whether it was simply dismissed or closed
 * through its button, with the button's action.
 */
public class MaintenanceDialog extends Dialog {

    public interface OnDismissListener extends DialogInterface.OnDismissListener {
        void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType);
    }

    private final AuthV4.AuthV4MaintenanceInfo maintenanceInfo;
    private final OnDismissListener listener;

    public MaintenanceDialog(Context context, AuthV4.AuthV4MaintenanceInfo maintenanceInfo, OnDismissListener listener) {
        super(context);
        this.maintenanceInfo = maintenanceInfo;
        this.listener = listener;
    }
}
