package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for checking and requesting runtime permissions on API 23 and later,
 * remembering which permissions have been requested.
 */
public abstract class MarshmallowPermissionHelper {

    private MarshmallowPermissionHelper() {
        throw new IllegalAccessError("No instances");
    }

    /**
     * Checks if the given permissions have been granted and if not, requests them programmatically.
     *
     * @param activity    the activity to use
     * @param requestCode the request code passed to requestPermissions
     * @param permission  the permissions to request
     * @return true if already granted, otherwise false and requests the permissions.
     */
    public static boolean checkOrRequestPermissions(@NonNull Activity activity, int requestCode, @NonNull String... permission) {

        boolean hasAllPermissions = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> listPermissionsNeeded = new ArrayList<>();

            for (String aPermission : permission) {

                if (ContextCompat.checkSelfPermission(activity, aPermission) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(aPermission);
                }

            }

            if (!listPermissionsNeeded.isEmpty()) {

                String[] myStringArray = new String[listPermissionsNeeded.size()];
                listPermissionsNeeded.toArray(myStringArray);

                for (String aPermission : listPermissionsNeeded) {
                    setHasBeenAskedFor(activity, aPermission);
                }

                ActivityCompat.requestPermissions(activity, myStringArray, requestCode);

                hasAllPermissions = false;
            }

        }

        return hasAllPermissions;
    }

    /**
     * Checks whether the given permission has been requested before.
     *
     * @param context    an activity context
     * @param permission a permission to check
     * @return true if user has been asked
     */
    public static boolean hasBeenAskedFor(@NonNull Context context, @NonNull String permission) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(permission, false);
    }

    private static void setHasBeenAskedFor(@NonNull Context context, @NonNull String permission) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(permission, true).apply();
    }
}
