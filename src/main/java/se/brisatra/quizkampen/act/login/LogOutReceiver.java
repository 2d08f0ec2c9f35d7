/*
 * Handles a logout broadcast. When the sender's package basename matches this app's and the
 * package name lacks "premium", it wipes local app data and the databases, then kills its own
 * process.
 */
package se.brisatra.quizkampen.act.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.annotation.NonNull;

import java.util.Locale;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;

public class LogOutReceiver extends BroadcastReceiver {

    public static final String EXTRA_PACKAGE_BASENAME = LogOutReceiver.class.getCanonicalName() + ".EXTRA_KEY_PACKAGE_BASENAME";

    private void cleanData(@NonNull Context context) {
        // Settings and other data go first; the databases are then deleted by name.
        QkSettingsHelper.clearAppDataExceptDatabase(context);
        context.deleteDatabase("quizkampen");
        context.deleteDatabase("cookies.db");
        context.deleteDatabase("cookies.db");
    }

    private void die() {
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        if (QkSettingsHelper.getPackageBasename(context).contentEquals(intent.getStringExtra(EXTRA_PACKAGE_BASENAME))) {
            // From same application (Same package basename)

            if (!context.getPackageName().toLowerCase(Locale.ENGLISH).contains("premium")) {
                // Not premium
                cleanData(context);
                // Killing the process last lets the deletions finish first, and the next start
                // begins without in-memory state.
                die();
            }
        }
    }

}
