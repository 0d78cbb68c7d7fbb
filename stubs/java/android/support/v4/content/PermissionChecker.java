/* Stand-in for the support library's PermissionChecker: hands on to Context's permission check. */
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {

    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;
    public static final int PERMISSION_DENIED = PackageManager.PERMISSION_DENIED;

    private PermissionChecker() {
    }

    public static int checkCallingOrSelfPermission(Context context, String permission) {
        // Only Context's check is made, with no app-op check, so the support library's
        // PERMISSION_DENIED_APP_OP never comes back.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                ? PERMISSION_GRANTED : PERMISSION_DENIED;
    }
}
