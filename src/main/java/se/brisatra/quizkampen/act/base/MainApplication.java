package se.brisatra.quizkampen.act.base;

import android.app.Application;

import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookSdkDelegateProvider;
import se.brisatra.quizkampen.helpers.vk.VkSdkDelegateProvider;

/**
 * The application: holds the running instance for code without a context of its own, and starts
 * the Facebook and VK SDKs once per process.
 */
public class MainApplication extends Application {

    private static MainApplication app;

    public static MainApplication getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        FacebookSdkDelegateProvider.getDelegate().sdkInitialize(this, null);
        FacebookLoggerDelegate.activateApp(this);
        VkSdkDelegateProvider.getDelegate().sdkInitialize(this);
    }
}
