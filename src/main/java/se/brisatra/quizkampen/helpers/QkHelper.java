/*
 * Static helpers that other screens call directly, with no shared state. md5 produces a lower-case
 * hex MD5 hash, and generatePseudoEncryption builds on it with a salt. Other methods answer
 * questions about the device and install: whether TalkBack-style touch exploration is on, which
 * store link to use, and whether the package is one of a fixed set. The dialog methods form
 * layers: OK, error and connection-error dialogs all end in getCustomDialog, while the URL-link
 * and action dialogs build their own two-button CustomDialog.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.settings.UserSettingsActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;

public class QkHelper {
    /**
     * Hashes the bytes of s in the platform default charset. If MD5 is unavailable, it prints the
     * stack trace and returns an empty string. A null s throws NullPointerException from getBytes.
     */
    public static String md5(String s) {

        // digest
        String h;
        try {
            MessageDigest.getInstance("MD5");
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Lower-case hex, two digits per byte
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Adding 256 makes every value three hex digits long, so substring(1) always
                // leaves exactly two digits with any leading zero kept. For example, byte 0x0A
                // gives 10 + 256 = 266, which is "10a", which becomes "0a". A 16-byte digest
                // therefore gives 32 characters.
                hexString.append(Integer.toString((messageDigest[i] & 0xff) + 256, 16).substring(1));
            }
            h = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            h = "";
        }
        return h;
    }

    /**
     * Returns true only when accessibility is enabled and touch exploration is on. Below the
     * version check, or when the service is missing, it returns false.
     */
    public static boolean isUsingTalkBack(Context context) {
        boolean result = false;

        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && manager != null) {
            boolean isEnabled = manager.isEnabled();
            result = manager.isTouchExplorationEnabled() && isEnabled;
        }

        return result;
    }

    /**
     * Builds a market URI for this app's own package name.
     */
    public static String getReviewURL(Context context) {
        String packageName = context.getPackageName();
        return "market://details?id=" + packageName;
    }

    /**
     * Starts from the market link for the premium package name. It switches to the Amazon web link
     * only when this app was installed by the Amazon store and some activity can open that link.
     * Any exception during the check leaves the market link in place.
     */
    public static String getPremiumURL(Context context) {
        String premiumPackageName = QkLanguageHelper.getPremiumAppName(context);

        String url = "market://details?id=" + premiumPackageName;
        try {
            if (isInstalledByAmazon(context)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String amzUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + premiumPackageName;
                intent.setData(Uri.parse(amzUrl));

                if (isIntentAvailable(context, intent)) {
                    url = amzUrl;
                }
            }
        } catch (Exception e) {
            // Intentionally dropped exception if exception is thrown.
        }
        return url;
    }

    /**
     * Returns true when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static boolean isInstalledByAmazon(Context context) {
        String installer = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        // Calling equals on the literal means a null installer name, as for a sideloaded install,
        // gives false instead of throwing.
        return "com.amazon.venezia".equals(installer);
    }

    public static boolean isSwedenOrNorway(Context context) {
        String appName = context.getPackageName();
        // Exact match against four package names. Any other package, including other variants,
        // gives false.
        return appName.equals("se.brisatra.quizkampen")
                || appName.equals("se.brisatra.quizkampen.premium")
                || appName.equals("se.brisatra.quizkampen.no.premium")
                || appName.equals("se.brisatra.quizkampen.no.lite");
    }

    public static boolean isCmo() {
        // The result depends only on this fixed literal, not on the context, package or any
        // runtime value.
        return "de_qPremium".toLowerCase(Locale.ENGLISH).contains("cmo");
    }

    public static String feoFormat(String format, Object... args) {
        // Turns "%@" placeholders into "%s" so that strings written with that placeholder work
        // with String.format. For example, "%@ of %@" with 3 and 5 gives "3 of 5". Formatting uses
        // the default locale.
        format = format.replace("%@", "%s");

        return String.format(format, args);
    }

    public static CustomDialog getConnectionErrorCustomDialog(@NonNull Context context) {
        CharSequence title = context.getString(R.string.error_oops_title);
        CharSequence description = context.getString(R.string.error_oops_mess);

        // Uses the generic oops title and message with a single OK button.
        return getCustomOkDialog(context, title, description);
    }

    public static CustomDialog getCustomDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence description, @NonNull CharSequence positiveButtonText) {
        return getCustomDialog(context, title, description, positiveButtonText, null);
    }

    public static CustomDialog getCustomDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence description, @NonNull CharSequence positiveButtonText, @Nullable View.OnClickListener onClickListener) {
        // Builds one positive button. The dialog is not cancelable and shows no close control, so
        // the user can only dismiss it with that button. A null listener is passed on unchanged.
        return new CustomDialog.Builder(context)
                .withTitle(title)
                .withText(description)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, positiveButtonText, onClickListener, true, false)
                .setCancelable(false)
                .setShowClose(false)
                .build();
    }

    public static void showConnectionErrorCustomDialog(@NonNull Context context) {
        getConnectionErrorCustomDialog(context).show();
    }

    public static CustomDialog getCustomOkDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence description) {
        return getCustomDialog(context, title, description, context.getString(R.string.general_ok));
    }

    public static CustomDialog getCustomOkDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence description, @Nullable View.OnClickListener onClickListener) {
        return getCustomDialog(context, title, description, context.getString(R.string.general_ok), onClickListener);
    }

    public static void showCustomOkDialog(@NonNull Context context, @NonNull CharSequence title, @NonNull CharSequence description) {
        getCustomOkDialog(context, title, description).show();
    }

    public static void showErrorCustomOkDialog(@NonNull Context context, @NonNull CharSequence errorMessage) {
        // Pairs the caller's message with the generic oops title.
        String errorTitle = context.getString(R.string.error_oops_title);

        showCustomOkDialog(context, errorTitle, errorMessage);
    }

    public static CustomDialog getUrlLinkCustomDialog(@NonNull final Context context, @NonNull CharSequence title, @NonNull CharSequence description, @NonNull CharSequence positiveButtonText, @NonNull final String url, @Nullable View.OnClickListener cancelOnClickListener) {
        String negativeButtonText = context.getString(R.string.general_cancel);

        // Builds a Cancel button with an optional listener and a positive button that opens the
        // URL with ACTION_VIEW. If no activity can handle the URL, startActivity throws
        // ActivityNotFoundException.
        return new CustomDialog.Builder(context)
                .withTitle(title)
                .withText(description)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, negativeButtonText, cancelOnClickListener, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, positiveButtonText, new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        context.startActivity(intent);
                    }
                }, true, false)
                .build();
    }

    public static void showUrlLinkCustomDialog(@NonNull final Context context, @NonNull CharSequence title, @NonNull CharSequence description, @NonNull CharSequence positiveButtonText, @NonNull final String url) {
        getUrlLinkCustomDialog(context, title, description, positiveButtonText, url, null).show();
    }

    public static CustomDialog getActionDialog(@NonNull final Context context, @NonNull CharSequence title, @NonNull CharSequence description, final String action) {
        String negativeButtonText = context.getString(R.string.general_cancel);
        String positiveButtonText = context.getString(R.string.general_yes);

        // Builds Cancel and Yes buttons. Only the action "email" does anything on Yes; any other
        // action string just lets the dialog close.
        return new CustomDialog.Builder(context)
                .withTitle(title)
                .withText(description)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, negativeButtonText, null, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, positiveButtonText
                        , new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                if (action.equals("email")) {
                                    long currentUserId = QkSettingsHelper.getCurrentUserId(context);
                                    // When the current user id is 0, Yes does nothing. Otherwise
                                    // the settings screen opens for that user with the
                                    // EMAIL_ACTION extra set.
                                    if (currentUserId != 0) {
                                        Intent intent1 = new Intent(context, UserSettingsActivity.class);
                                        intent1.putExtra(DatabaseHandler.KEY_USER_ID, currentUserId);
                                        intent1.putExtra("EMAIL_ACTION", true);
                                        // Start Settings activity
                                        context.startActivity(intent1);
                                    }
                                }
                            }
                        }, true, false)
                .build();
    }

    public static void showActionDialog(@NonNull final Context context, @NonNull CharSequence title, @NonNull CharSequence description, @NonNull final String action) {
        getActionDialog(context, title, description, action).show();
    }

    public static String generatePseudoEncryption(String toHash, String salt) {
        // The salt goes before the input, so salt "ab" with input "cd" hashes "abcd". Swapping the
        // two arguments changes the hash.
        String pre_hash = salt + toHash;
        return md5(pre_hash);
    }
}
