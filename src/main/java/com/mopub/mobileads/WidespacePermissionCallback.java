/*
 * Static permission-result hook that does nothing; the throwing private constructor blocks any
 * instance.
 */
package com.mopub.mobileads;

import android.support.annotation.NonNull;

public abstract class WidespacePermissionCallback {
    private WidespacePermissionCallback() {
        throw new IllegalAccessError("No instances");
    }

    public static void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {}
}
