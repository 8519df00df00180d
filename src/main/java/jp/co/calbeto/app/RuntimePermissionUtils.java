/*
 * Permission helpers that return true only when every given permission, or every grant result, is
 * PERMISSION_GRANTED; an empty permission list counts as granted.
 */
package jp.co.calbeto.app;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.os.Build;

public class RuntimePermissionUtils {
    private RuntimePermissionUtils() {}

    public static boolean hasSelfPermissions(Context context, String... permissions) {
        // Before API 23 permissions are granted at install time, so nothing is checked.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkGrantResults(int... grantResults) {
        // An empty result array, which a cancelled request can deliver, is rejected rather than
        // read as granted.
        if (grantResults.length == 0) {
            throw new IllegalArgumentException("grantResults is empty");
        }

        for (int grantResult : grantResults) {
            if (grantResult != PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
