package com.galvivo.impl.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Resource;
import com.galvivo.impl.AuthV4Impl;

/**
 * The maintenance / blacklist popup: title, message, button, the remaining time and the customer
 * link of a maintenance info. It tells its listener whether it was simply dismissed or closed
 * through its button, with the button's action.
 */
public class MaintenanceDialog extends Dialog {

    /**
     * Exactly one of the two calls comes per dismiss: onDismissWithButtonAction when a button or
     * the end of the countdown closed the dialog, onDismiss otherwise.
     */
    public interface OnDismissListener extends DialogInterface.OnDismissListener {
        void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType actionType);
    }

    private final AuthV4.AuthV4MaintenanceInfo maintenanceInfo;
    private final OnDismissListener listener;
    private final Context context;

    /**
     * Bound to the main looper, so countdown ticks run on the UI thread that owns
     * remainingTimeView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView remainingTimeView = null;
    private int remainingTime;
    // The action of the button (or of the time running out) that closed the dialog; null for a
    // plain dismiss (back key).
    private Auth.AuthMaintenanceActionType buttonAction = null;

    // One tick a second; at zero the dialog closes with TIMEOVER.
    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            // Counts down before checking, so the tick that reaches 0 closes the dialog and never
            // shows "00:00:00".
            remainingTime--;
            if (remainingTime <= 0) {
                close(Auth.AuthMaintenanceActionType.TIMEOVER);
                return;
            }
            // Never null here, because countDown is only posted when remainingTimeView was
            // created.
            remainingTimeView.setText(formatRemainingTime(remainingTime));
            handler.postDelayed(this, 1000);
        }
    };

    public MaintenanceDialog(Context context, AuthV4.AuthV4MaintenanceInfo maintenanceInfo, OnDismissListener listener) {
        super(context);
        this.context = context;
        this.maintenanceInfo = maintenanceInfo;
        this.listener = listener;
        // The countdown uses this copy, so maintenanceInfo.remainingTime is left unchanged.
        this.remainingTime = maintenanceInfo.remainingTime;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels. For example, at density 2.0 the padding is 32px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        titleView.setText(maintenanceInfo.title);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);

        // The blacklist answer carries an HTML form of the message; the server's message uses
        // "\n" or "<br>" for line breaks.
        String message = maintenanceInfo.message != null ? maintenanceInfo.message : "";
        if (maintenanceInfo instanceof AuthV4Impl.AuthV4MaintenanceInfoInternal
                && !TextUtils.isEmpty(((AuthV4Impl.AuthV4MaintenanceInfoInternal) maintenanceInfo).htmlMessage)) {
            message = ((AuthV4Impl.AuthV4MaintenanceInfoInternal) maintenanceInfo).htmlMessage;
        }
        TextView messageView = new TextView(context);
        // Html.fromHtml ignores raw newlines, so they become <br> first. For example, "a\nb" shows
        // on two lines.
        messageView.setText(Html.fromHtml(message.replace("\n", "<br>")));
        messageView.setPadding(0, padding, 0, padding);
        layout.addView(messageView);

        // With zero or negative time there is no countdown line, and onStart posts no ticks.
        if (remainingTime > 0) {
            remainingTimeView = new TextView(context);
            remainingTimeView.setText(formatRemainingTime(remainingTime));
            remainingTimeView.setGravity(Gravity.CENTER);
            layout.addView(remainingTimeView);
        }

        // The extra buttons replace the single one when the server sent any.
        if (maintenanceInfo.exButtons != null && !maintenanceInfo.exButtons.isEmpty()) {
            for (AuthV4.AuthV4MaintenanceExtraButton exButton : maintenanceInfo.exButtons) {
                layout.addView(createButton(exButton.button, exButton.action, exButton.url));
            }
        } else {
            layout.addView(createButton(maintenanceInfo.button, maintenanceInfo.action, maintenanceInfo.url));
        }

        // The customer link (blacklist) opens the customer page and leaves the dialog open.
        if (!TextUtils.isEmpty(maintenanceInfo.customerButton) && !TextUtils.isEmpty(maintenanceInfo.customerLink)) {
            TextView customerView = new TextView(context);
            customerView.setText(maintenanceInfo.customerButton);
            customerView.setPaintFlags(customerView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            customerView.setGravity(Gravity.CENTER);
            customerView.setPadding(0, padding, 0, 0);
            customerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(maintenanceInfo.customerLink);
                }
            });
            layout.addView(customerView);
        }

        setContentView(layout);

        // A dialog holds one dismiss listener. A later setOnDismissListener would replace this
        // one, and the countdown would no longer stop and the listener would no longer be
        // answered.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops the ticks, so a pending tick cannot call close on a dismissed dialog.
                handler.removeCallbacks(countDown);
                if (buttonAction != null) {
                    listener.onDismissWithButtonAction(dialog, buttonAction);
                } else {
                    listener.onDismiss(dialog);
                }
            }
        });
    }

    /**
     * A button with the v4 action mapped by value to the Auth action; OPEN_URL opens its url
     * first. An action the Auth type lacks (or none) reads as UNDEFINED.
     */
    private Button createButton(String text, final AuthV4.AuthV4MaintenanceActionType action, final String url) {
        Button button = new Button(context);
        // An empty label falls back to the system "OK" text.
        button.setText(TextUtils.isEmpty(text) ? context.getString(android.R.string.ok) : text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Auth.AuthMaintenanceActionType actionType = (action != null) ? Auth.AuthMaintenanceActionType.findValue(action.getValue()) : null;
                if (actionType == null) {
                    actionType = Auth.AuthMaintenanceActionType.UNDEFINED;
                }
                // The url opens before closing, and the dialog still closes if no activity can
                // open it.
                if (actionType == Auth.AuthMaintenanceActionType.OPEN_URL) {
                    openUrl(url);
                }
                close(actionType);
            }
        });
        return button;
    }

    private void close(Auth.AuthMaintenanceActionType actionType) {
        // Set before dismiss, so the dismiss listener sees the action.
        buttonAction = actionType;
        dismiss();
    }

    private void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LoggerImpl.w("MaintenanceDialog openUrl failed: " + e.toString());
        }
    }

    /**
     * "hh:mm:ss" in the hive_maintenance_remaining_time text; remaining is in seconds.
     */
    private String formatRemainingTime(int remaining) {
        // For example, 3725 seconds gives "01:02:05": 3725/3600 = 1, 125/60 = 2, 3725%60 = 5.
        // Locale.US keeps the digits ASCII.
        String time = String.format(java.util.Locale.US, "%02d:%02d:%02d", remaining / 3600, (remaining % 3600) / 60, remaining % 60);
        return Resource.getString(context, "hive_maintenance_remaining_time", time);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (remainingTimeView != null) {
            // Removes any pending tick before posting, so showing the dialog again never runs two
            // countdowns.
            handler.removeCallbacks(countDown);
            handler.postDelayed(countDown, 1000);
        }
    }
}
