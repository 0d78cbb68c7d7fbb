package com.galvivo.impl.authv4;

import android.app.Activity;
import android.app.Dialog;

import com.galvivo.ResultAPI;

import java.util.ArrayList;

/**
 * The terms agreement dialog AuthV4 setup opens through HiveInternalActivity when the provision
 * server asks for agreement; it shows the agreement pages and answers its listener.
 */
public class AuthV4AgreementDialog extends Dialog {

    public interface AuthV4AgreementDialogListener {
        void onAuthV4AgreementDialog(ResultAPI result);
    }

    private final ArrayList<String> agreementList;
    private final AuthV4AgreementDialogListener listener;

    public AuthV4AgreementDialog(Activity activity, ArrayList<String> agreementList, AuthV4AgreementDialogListener listener) {
        super(activity);
        this.agreementList = agreementList;
        this.listener = listener;
    }
}
