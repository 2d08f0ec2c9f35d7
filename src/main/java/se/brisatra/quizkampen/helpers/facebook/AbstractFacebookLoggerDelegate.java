/*
 * Declares the Facebook analytics events the app can log: plain named events, events with a bundle
 * of parameters, the install, a coin purchase with its button label and currency, and the flag
 * screen's showing, selection and false-flag report; each concrete logger decides how they are
 * sent.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Currency;

/**
 * The analytics events the app sends to Facebook. Get one from
 * {@link FacebookLoggerDelegateProvider#newLogger(android.content.Context)}.
 */
public abstract class AbstractFacebookLoggerDelegate {

    public abstract void logEvent(String event);

    public abstract void logEvent(String event, Bundle bundle);

    public abstract void logInstall();

    public abstract void logPurchase(float coins, String buttonLabel, Currency currency);

    public abstract void logFalseFlagEventReport();

    public abstract void logFlagScreenShown(ArrayList<String> listOfCountries);

    public abstract void logFlagSelected(String countrySelected);
}
