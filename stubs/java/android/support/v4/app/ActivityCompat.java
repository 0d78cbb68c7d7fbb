/* Stand-in for the support library's ActivityCompat: hands on to the framework Activity. */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }
}
