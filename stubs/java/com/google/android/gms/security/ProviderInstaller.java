/* Stand-in for Play services' ProviderInstaller: the platform security provider is kept as it is. */
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {

    /**
     * Does nothing and never throws, unlike Play services.
     */
    public static void installIfNeeded(Context context) {
    }
}
