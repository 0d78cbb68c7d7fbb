/*
 * Runs app-wide setup when Android creates this content provider, which happens at process start
 * before the Application's onCreate. onCreate stores the context and app id in Configuration and
 * starts a Firebase app from hard-coded options. On pre-Lollipop devices it also asks Google Play
 * services to update the security provider. The data methods are inert: queries, type lookups and
 * inserts return null, and deletes and updates report 0 rows.
 */
package com.galvivo.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.galvivo.Configuration;

// Sets up the configuration and the Firebase app when the content provider is created
public final class HiveInitProvider extends ContentProvider
{
    private static final String TAG = "HiveInitProvider";

    @Override
    public boolean onCreate()
    {
        // Configuration constants
        Configuration.setContext(getContext());

        // Depends on the context stored just above, so setContext must run first.
        Configuration.setAppId(Android.getPackageName(Configuration.getContext()));

        try {
            // The API key is kept Base64-encoded and is decoded with the platform default charset
            // before it goes to the builder.
            String api_key = new String(Base64.decode("QUm2FWZ9MtvGf5wlHYTJxSZFLvVyBhj9HQGbL4viK4OPPDUxI3hT",Base64.DEFAULT ) );
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setApiKey(api_key)
                    .setDatabaseUrl("https://sample-project.firebaseio.example")
                    .setStorageBucket("sample-project.appspot.example");

            // Called without a name, this creates the default FirebaseApp.
            FirebaseApp app = FirebaseApp.initializeApp(getContext(),
                builder.build());

            if( app == null ) {
                Log.i(TAG, TAG + "  initialization unsuccessful");
            }else{
                Log.i(TAG, TAG + "  initialization successful");
            }
        }catch(IllegalStateException e1){
            Log.i(TAG, TAG + "  " + e1.toString() + "\n    Skip Hive FirebaseApp Initialization");
        }catch(Exception e2){
            Log.i(TAG, TAG + "  " + e2.toString() + "\n    Ignore Hive FirebaseApp Initialization");
        }

        // Older devices get their security provider updated through Play services. Any failure,
        // for example when Play services is missing, is ignored.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            try {
                ProviderInstaller.installIfNeeded(getContext());
            } catch (Exception e) {

            }
		}


        return false;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder)
    {
        return null;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri)
    {
        return null;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        return 0;
    }
}
