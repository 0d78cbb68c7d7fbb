/*
 * Passes each Activity callback to the HiveActivity static method of the same name, with this
 * activity as the first argument and the callback's own arguments after it. In every callback,
 * super runs first and HiveActivity second, so HiveActivity always sees the state Android has
 * already set. attachBaseContext is the exception: it hands super the context that
 * HiveActivity.attachBaseContext returns, not the one it was given.
 */
package com.galvivo.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.galvivo.HiveActivity;

/** The game's activity: it forwards every lifecycle call to HiveActivity. */
public class GameActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every later lookup through this activity's context goes through whatever context
        // HiveActivity returns here.
        super.attachBaseContext(HiveActivity.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Under Robolectric, Host builds this activity with setup(), which runs onCreate, onStart
        // and onResume in that order.
        HiveActivity.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        HiveActivity.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HiveActivity.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HiveActivity.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HiveActivity.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        HiveActivity.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HiveActivity.onDestroy(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        HiveActivity.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Host routes intents whose component is GameActivity here through newIntent, rather than
        // building a second instance.
        HiveActivity.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Host calls receiveResult when an activity started for a result finishes, or when no
        // class handles the intent; the second case echoes the intent with RESULT_OK.
        HiveActivity.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HiveActivity.onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        HiveActivity.onSaveInstanceState(this, outState);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        HiveActivity.onMultiWindowModeChanged(this, isInMultiWindowMode, newConfig);
    }
}
