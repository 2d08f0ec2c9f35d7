/*
 * Reports a throwable twice: to logcat at error level, tagged with this class's name, and to
 * Crashlytics as a logged exception.
 */
package se.brisatra.quizkampen.helpers.crashlytics;

import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class CrashlyticsLoggerWrapper {
    public static void e(@NonNull final Throwable throwable) {
        Log.e(CrashlyticsLoggerWrapper.class.getCanonicalName(), throwable.getLocalizedMessage(), throwable);
        CrashlyticsCore.getInstance().logException(throwable);
    }
}
