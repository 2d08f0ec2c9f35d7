// Stand-in for the Facebook SDK's AppEventsLogger: analytics events go nowhere.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Every method discards its arguments, unlike the SDK, which records and uploads events.
 */
public class AppEventsLogger {

    private AppEventsLogger() { }

    public static void activateApp(Application application) { }

    public static void deactivateApp(Application application) { }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) { }

    public void logEvent(String eventName, Bundle parameters) { }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) { }
}
