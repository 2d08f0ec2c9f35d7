package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Hands out Facebook event loggers.
 */
public final class FacebookLoggerDelegateProvider {

    private FacebookLoggerDelegateProvider() { }

    /**
     * @return a new logger bound to the context
     */
    public static FacebookLoggerDelegate newLogger(@NonNull Context context) {
        return new FacebookLoggerDelegate(context);
    }
}
