/*
 * Hands out one shared SDK delegate, created lazily with double-checked locking.
 */
package se.brisatra.quizkampen.helpers.facebook;

public class FacebookSdkDelegateProvider {

    private static final Object LOCK = new Object();
    /**
     * volatile makes a thread that skips the lock see a fully constructed delegate.
     */
    private static volatile AbstractFacebookSdkDelegate mInstance;

    public static AbstractFacebookSdkDelegate getDelegate() {
        // The field is read once into a local so the fast path reads the volatile only one time.
        AbstractFacebookSdkDelegate sdk = mInstance;
        if (sdk == null) {
            synchronized (LOCK) {
                sdk = mInstance;
                if (sdk == null) {
                    // The second check under the lock stops two threads that both saw null from
                    // creating two delegates.
                    sdk = mInstance = new FacebookSdkDelegate();
                }
            }
        }

        return sdk;
    }
}
