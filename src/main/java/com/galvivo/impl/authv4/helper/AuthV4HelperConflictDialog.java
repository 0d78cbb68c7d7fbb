/*
 * Shows a full-screen, dimmed prompt that cannot be cancelled, with a message chosen by provider
 * type and two buttons that both end in dismiss(boolean). That method reports to the listener
 * given to the constructor and then closes the dialog. The yes button sends a ResultAPI built from
 * -15 and AuthV4PlayerChange, the no button a default ResultAPI, each with null as the second
 * argument.
 */
package com.galvivo.impl.authv4.helper;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Resource;

public class AuthV4HelperConflictDialog extends Dialog {
    AuthV4.Helper.AuthV4HelperListener listener = null;
    AuthV4.ProviderType providerType = null;

    public TextView   button_yes = null;
    public TextView   button_no = null;
    public static final String AUTHV4HELPER_SHOW_CONFLICT_SELECTION_TAG = "AuthV4HelperWebViewDialogShowConflictSelection";
    private TextView mainText = null;

    public AuthV4HelperConflictDialog(Activity activity, AuthV4.ProviderType providerType, AuthV4.Helper.AuthV4HelperListener listener) {
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);

        // Must come before setContentView below, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //this is for no title
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //this is for transparent
        // With FLAG_DIM_BEHIND set, the dimAmount of 0.8 darkens whatever lies behind the
        // transparent window to 80 percent.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
        setContentView(Resource.getLayoutId(activity, "hive_authv4_helper_conflict_popup"));
        // The back key cannot close the dialog, so the listener is reached only through the
        // buttons; a plain dismiss() call still closes it without telling the listener.
        setCancelable(false);

        mainText = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_title"));

        // The yes field is bound to the layout's sub button and the no field to its main button.
        button_yes = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_sub_button"));
        button_no = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_main_button"));

        // Only GOOGLE gets the first message; every other provider type, null included, gets the
        // second.
        if(providerType == AuthV4.ProviderType.GOOGLE)
        {
            mainText.setText(Resource.getString(activity, "hive_authv4helper_dialog_conflictmsg1"));
        }
        else{
            mainText.setText(Resource.getString(activity, "hive_authv4helper_dialog_conflictmsg2"));
        }
        button_yes.setText(Resource.getString(activity, "hive_authv4helper_dialog_yesbutton"));
        button_no.setText(Resource.getString(activity, "hive_authv4helper_dialog_nobutton"));


        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        });

        button_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(false);
            }
        });


        // Set after the click handlers are attached; those handlers read listener only when
        // clicked, which is after construction has finished.
        this.providerType = providerType;
        this.listener = listener;
    }

    /**
     * The listener must be non-null, since it is called with no check. The callback runs before
     * super.dismiss(), so it sees the dialog still showing.
     */
    public void dismiss(boolean confirm) {
        if(confirm) {
            listener.onAuthV4Helper(new ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange), null);

        }else{
            listener.onAuthV4Helper(new ResultAPI(), null);
        }
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }
}
