/*
 * Stand-in for the VK SDK's VKUtil: the SHA-1 fingerprints (hex) of the package's signing
 * certificates. When the package manager reports none (as under a test runner), it answers one
 * empty entry, so callers reading the first entry still get a value.
 */
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class VKUtil {
    public static String[] getCertificateFingerprint(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                String[] result = new String[info.signatures.length];
                for (int i = 0; i < info.signatures.length; i++) {
                    Signature signature = info.signatures[i];
                    byte[] digest = MessageDigest.getInstance("SHA1").digest(signature.toByteArray());
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest) {
                        hex.append(String.format("%02X", b));
                    }
                    result[i] = hex.toString();
                }
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String[]{""};
    }
}
