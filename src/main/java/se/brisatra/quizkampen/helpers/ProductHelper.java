/*
 * Derives the product and backend URL from the installed app. getProduct classifies the lowercased
 * package name by fixed character positions, and getBackendLink picks one of two URL string
 * resources through isStaging. The throwing private constructor keeps the class static-only, and
 * the Product annotation limits annotated ints to the three constants.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

import se.brisatra.quizkampen.base.R;

public abstract class ProductHelper {

    /**
     * Values returned by getProduct; the Product annotation lists exactly these three.
     */
    public static final int PRODUCT_QUIZKAMPEN = 0x0;
    public static final int PRODUCT_PIXDUEL = 0x1;
    public static final int PRODUCT_QUIZKAMPEN_ENTERPRISE = 0x2;

    private ProductHelper() {
        throw new IllegalAccessError("No instances.");
    }

    /**
     * Returns the backend base URL, using the staging one for staging builds.
     */
    @NonNull
    public static CharSequence getBackendLink(@NonNull Context context) {
        return context.getText(isStaging(context) ? R.string.url_basic_staging : R.string.url_basic);
    }

    @Product
    public static int getProduct(@NonNull Context context) {
        String packageName = context.getPackageName().toLowerCase();
        int product;

        // Index 12 must exist, so a package name shorter than 13 characters throws
        // StringIndexOutOfBoundsException. A 'p' there gives PIXDUEL without checking the
        // enterprise marker.
        switch (packageName.charAt(12)) {
            case 'p':
                product = PRODUCT_PIXDUEL;
                break;
            default:
                // Enterprise needs more than 26 characters and "ent" at indexes 23 to 25; any
                // other name falls back to QUIZKAMPEN.
                if (packageName.length() > 26 && packageName.charAt(23) == 'e' && packageName.charAt(24) == 'n' && packageName.charAt(25) == 't') {
                    product = PRODUCT_QUIZKAMPEN_ENTERPRISE;
                } else {
                    product = PRODUCT_QUIZKAMPEN;
                }
        }

        return product;
    }

    /**
     * True if the app was not installed from a store and the version name contains "fulmium".
     */
    public static boolean isFulmium(@NonNull Context context) {
        return !(context.getPackageManager().getInstallerPackageName(context.getPackageName()) != null) &&
                "4.5.4".toLowerCase(Locale.ENGLISH).contains("fulmium");
    }

    /**
     * True if the app was not installed from a store and the version name contains "staging".
     */
    public static boolean isStaging(@NonNull Context context) {
        return !(context.getPackageManager().getInstallerPackageName(context.getPackageName()) != null) &&
                "4.5.4".toLowerCase(Locale.ENGLISH).contains("staging");
    }

    /**
     * Source retention means this check exists only for lint and the compiler, not at run time.
     */
    @IntDef(value = {PRODUCT_QUIZKAMPEN, PRODUCT_PIXDUEL, PRODUCT_QUIZKAMPEN_ENTERPRISE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Product { }
}
