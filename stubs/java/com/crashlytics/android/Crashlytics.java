// Stand-in for Crashlytics: no crash reports are sent.
package com.crashlytics.android;

public class Crashlytics {
    public static void logException(Throwable throwable) { }
}
