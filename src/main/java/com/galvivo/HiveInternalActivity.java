/*
 * Hosts a single dialog chosen by the launching intent's action and forwards its lifecycle and
 * results to HiveActivity. onCreate copies the keep-screen-on flag from HiveActivity's recent
 * activity, records this instance in the static recentActivity, then intentLaunch builds the
 * dialog, stores it in runningDialog and shows it. Each dialog gets its extras from the intent and
 * a listener held by an implementation singleton. onDestroy clears recentActivity and tears down
 * whichever dialog type is stored. Resume, pause, activity results, permission results,
 * configuration changes and the base context are all routed through HiveActivity's static helpers.
 */
package com.galvivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.AuthV4HelperImpl;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.Provider.ProviderHiveImpl;
import com.galvivo.impl.SocialHiveImpl;
import com.galvivo.impl.auth.LoginCenterSelectDialog;
import com.galvivo.impl.auth.TermsDialog;
import com.galvivo.impl.authv4.AuthV4AgreementDialog;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.helper.AuthV4HelperConflictDialog;
import com.galvivo.impl.promotion.PromotionDialog;
import com.galvivo.impl.promotion.PromotionNetwork;
import com.galvivo.impl.social.SocialDialog;

import java.util.ArrayList;

/**
 * Hive Internal use FragmentActivity
 */
public class HiveInternalActivity extends FragmentActivity {

    /**
     * The one dialog shown by this instance, typed as Object because the launched dialogs share no
     * common type; onDestroy picks its teardown by checking the runtime type.
     */
    private Object runningDialog;

    /**
     * Static, so it holds one reference across all instances: set in onCreate, set to null in
     * onDestroy.
     */
    private static Activity recentActivity;
    /**
     * Returns null before any instance is created and after the latest one is destroyed.
     */
    public static Activity getRecentActivity() {
        return recentActivity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // log
        LoggerImpl.v("HiveInternalActivity onCreate - " + hashCode() + "\n" +
                "Action : " + getIntent().getAction());

        // full screen
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Only below Jelly Bean is the window forced fullscreen with a window flag; on KitKat
            // and later, onWindowFocusChanged hides the system bars with view flags instead.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Set FLAG_KEEP_SCREEN_ON flag from HiveActivity
        WindowManager.LayoutParams layoutParams = HiveActivity.getRecentActivity().getWindow().getAttributes();
        // The AND keeps only the keep-screen-on bit of HiveActivity's window flags, so the result
        // is that one bit or zero, and addFlags(0) leaves the window unchanged.
        getWindow().addFlags(layoutParams.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        // Set before intentLaunch, so the instance is already recorded while its dialog is being
        // built and shown.
        recentActivity = this;

        intentLaunch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this activity to HiveActivity's shared resume handling; onPause does the same on
        // pause.
        HiveActivity.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HiveActivity.onPause(this);
    }

    @Override
    protected void onDestroy() {
        LoggerImpl.v("HiveInternalActivity onDestroy - " + hashCode());

        super.onDestroy();
        // Cleared so that getRecentActivity returns null once this instance is gone.
        recentActivity = null;

        // Promotion, web view and social dialogs get their own onDestroy, while conflict and
        // login-center dialogs are only dismissed. Agreement and terms dialogs match no branch and
        // get no call here.
        if (runningDialog instanceof PromotionDialog) {
            ((PromotionDialog) runningDialog).onDestroy();

        } else if (runningDialog instanceof AuthV4WebViewDialog) {
            ((AuthV4WebViewDialog) runningDialog).onDestroy();

        } else if (runningDialog instanceof SocialDialog) {
            ((SocialDialog) runningDialog).onDestroy();

        } else if (runningDialog instanceof AuthV4HelperConflictDialog) {
            ((AuthV4HelperConflictDialog) runningDialog).dismiss();

        } else if (runningDialog instanceof LoginCenterSelectDialog) {
            ((LoginCenterSelectDialog) runningDialog).dismiss();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is first passed through HiveActivity.attachBaseContext, and the context
        // it returns is the one attached to this activity.
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase));
    }

    private void intentLaunch() {

        Intent intent = getIntent();
        // Only the branch whose string equals the intent action runs. If no branch matches, or the
        // action is null, no dialog is shown and runningDialog stays null.
        if ("AuthV4AgreementDialog".equals(intent.getAction())) {
            // 동의 페이지 호출
            @SuppressWarnings("unchecked")
            ArrayList<String> agreementUrlList = (ArrayList<String>) intent.getSerializableExtra("agreementList");
            // AgreementDialog 띄우기
            AuthV4AgreementDialog dialog = new AuthV4AgreementDialog(this, agreementUrlList, AuthV4Impl.getInstance().authV4AgreementDialogListener);
            // Stored before show() in every branch, so onDestroy can find the dialog even if
            // show() never returns normally.
            runningDialog = dialog;
            dialog.show();

        } else if ("AuthV4WebViewDialogShowProfile".equals(intent.getAction())) { // Auth V4
            AuthV4WebViewDialogLaunch(intent, AuthV4Impl.getInstance().showProfileListener);

        } else if ("AuthV4WebViewDialogCheckGDPRAgreement".equals(intent.getAction())) { // Auth V4 Agreement CheckGDPRAgreement
            AuthV4WebViewDialogLaunch(intent, AuthV4Impl.getInstance().checkGDPRAgreementListener);

        } else if ("AuthV4WebViewDialogHiveLogin".equals(intent.getAction())) { // Auth V4 Provider
            // Uses the same web view launcher as the two branches above, but the result goes to
            // ProviderHiveImpl's login listener instead of an AuthV4Impl listener.
            AuthV4WebViewDialogLaunch(intent, ProviderHiveImpl.getInstance().loginListener);

        } else if ("AuthV4ShowCafe".equals(intent.getAction())) { // Auth V4 Cafe
            SocialDialogLaunch(intent, AuthV4Impl.getInstance().showCafeListener);

        } else if ("AuthV4Inquiry".equals(intent.getAction())) { // Auth V4 Inquiry
            SocialDialogLaunch(intent, AuthV4Impl.getInstance().showInquiryListener);

        } else if ("ShowHiveDialog".equals(intent.getAction())) {

            SocialDialogLaunch(intent, SocialHiveImpl.getInstance().showHiveDialogListener);

        } else if ("SocialHiveLogin".equals(intent.getAction())) {

            // Built by a static factory rather than the shared SocialDialogLaunch, so it reads no
            // url or shouldShow extras.
            SocialDialog dialog = SocialDialog.loginHive(this,
                    AuthImpl.getInstance().socialLoginHiveListener);
            runningDialog = dialog;
            dialog.show();

        } else if ("SocialHiveLogout".equals(intent.getAction())) {

            SocialDialog dialog = SocialDialog.logoutHive(this,
                    AuthImpl.getInstance().socialLogoutHiveListener);
            runningDialog = dialog;
            dialog.show();

        } else if ("PromotionDialog".equals(intent.getAction())) {
            PromotionDialog dialog = new PromotionDialog(this);
            // Registers the dialog with PromotionImpl before it is shown; the offerwall branch
            // registers through setPromotionOfferwallDialog instead.
            PromotionImpl.getInstance().setPromotionDialog(dialog);

            // The init response arrives as a string extra and is parsed into a ResponseInit here.
            PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(intent.getStringExtra("responseInit"));
            runningDialog = dialog;
            // bShowAlways falls back to false when the extra is missing.
            dialog.show(responseInit, intent.getBooleanExtra("bShowAlways", false), PromotionImpl.getInstance().mPromotionDialogListener);

        } else if ("PromotionOfferwall".equals(intent.getAction())) {
            PromotionDialog dialog = new PromotionDialog(this);
            // Same steps as the promotion branch, but registered as the offerwall dialog and wired
            // to the offerwall listener.
            PromotionImpl.getInstance().setPromotionOfferwallDialog(dialog);

            PromotionNetwork.ResponseInit responseInit = new PromotionNetwork.ResponseInit(intent.getStringExtra("responseInit"));
            runningDialog = dialog;
            dialog.show(responseInit, intent.getBooleanExtra("bShowAlways", false), PromotionImpl.getInstance().mPromotionDialogOfferwallListener);

        } else if ("TermsDialogV1".equals(intent.getAction())) {
            TermsDialog dialog = new TermsDialog();
            String url = intent.getStringExtra("reviewUrl");
            // A null or empty reviewUrl extra is passed to the dialog as "".
            dialog.setUrl(TextUtils.isEmpty(url) ? "" : url);
            dialog.setOnDismissListener(AuthImpl.getInstance().showTermsDialogListener);
            runningDialog = dialog;
            // Unlike the other dialogs, TermsDialog is shown through the support fragment manager
            // with the action name as its tag; the V4 branch differs only in tag and listener.
            dialog.show(getSupportFragmentManager(), "TermsDialogV1");

        } else if ("TermsDialogV4".equals(intent.getAction())) {
            TermsDialog dialog = new TermsDialog();
            String url = intent.getStringExtra("reviewUrl");
            dialog.setUrl(TextUtils.isEmpty(url) ? "" : url);
            dialog.setOnDismissListener(AuthV4Impl.getInstance().showTermsDialogListener);
            runningDialog = dialog;
            dialog.show(getSupportFragmentManager(), "TermsDialogV4");

        } else if ("AuthV4HelperWebViewDialogShowConflictSelection".equals(intent.getAction())) {
            // Conflict 선택 페이지 호출
            AuthV4.ProviderType conflictProviderType = AuthV4.ProviderType.getProviderType(intent.getStringExtra("conflictProviderType"));
            // AuthV4HelperConflictDialog 띄우기
            AuthV4HelperConflictDialog dialog = new AuthV4HelperConflictDialog(this, conflictProviderType, AuthV4HelperImpl.getInstance().conflictListener);
            runningDialog = dialog;
            dialog.show();

        } else if ("AuthLoginCenterSelectDialog".equals(intent.getAction())) {
            // LoginCenter 선택 페이지 호출
            String recentSelectAccountUrl = intent.getStringExtra("recentSelectAccountUrl");
            String postData = intent.getStringExtra("postData");
            // LoginCenterSelectDialog 띄우기
            LoginCenterSelectDialog dialog = new LoginCenterSelectDialog(this, recentSelectAccountUrl, postData, AuthImpl.getInstance().loginCenterSelectDialogListener);
            runningDialog = dialog;
            dialog.show();
        }
    }

    /**
     * Shared by three actions, which differ only in listener. It reads the url, postData, scheme,
     * host and closeButtonType extras, casting closeButtonType from its serialized form.
     */
    private void AuthV4WebViewDialogLaunch(Intent intent, AuthV4WebViewDialog.AuthV4WebViewDialogListener listener) {
        AuthV4WebViewDialog dialog = new AuthV4WebViewDialog(
                this,
                intent.getStringExtra("url"),
                intent.getStringExtra("postData"),
                intent.getStringExtra("scheme"),
                intent.getStringExtra("host"),
                (AuthV4WebViewDialog.CloseButtonType) intent.getSerializableExtra("closeButtonType"),
                listener);
        runningDialog = dialog;
        dialog.show();
    }

    /**
     * Shared by the cafe, inquiry and Hive dialog actions. shouldShow defaults to false when the
     * extra is absent.
     */
    private void SocialDialogLaunch(Intent intent, SocialHive.ShowHiveDialogListener listener) {
        SocialDialog dialog = new SocialDialog(
                this,
                intent.getStringExtra("url"),
                intent.getBooleanExtra("shouldShow", false),
                listener);
        runningDialog = dialog;
        dialog.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each time the window regains focus on KitKat or later, immersive sticky flags are set on
        // the focused view. The null check skips this when no view holds focus.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                getCurrentFocus() != null) {
            getCurrentFocus().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LoggerImpl.v("HiveInternalActivity run onActivityResult");
        // HiveActivity receives this activity along with the result, so results arriving here
        // reach the same shared handler.
        HiveActivity.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // HiveActivity is notified before super, whereas the other forwarding overrides call super
        // first.
        HiveActivity.onConfigurationChanged(this, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void finish() {
        LoggerImpl.v("HiveInternalActivity finish - " + hashCode());
        super.finish();
        // Called right after finish() with zero animations, so the activity closes without a
        // transition.
        overridePendingTransition(0, 0);
    }
}
