// Stand-in for Crashlytics' CrashlyticsCore: no crash reports are sent.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    private static final CrashlyticsCore INSTANCE = new CrashlyticsCore();

    public static CrashlyticsCore getInstance() {
        return INSTANCE;
    }

    public void logException(Throwable throwable) { }
}
