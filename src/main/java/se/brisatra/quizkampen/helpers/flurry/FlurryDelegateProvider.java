/*
 * Lazily creates one shared FlurryDelegate and hands it out from getDelegate.
 */
package se.brisatra.quizkampen.helpers.flurry;

public final class FlurryDelegateProvider {
    /**
     * Volatile lets the unlocked first read safely see a fully built delegate.
     */
    private static volatile AbstractFlurryDelegate mInstance = null;
    private static final Object LOCK = new Object();

    public static AbstractFlurryDelegate getDelegate() {
        AbstractFlurryDelegate localInstance = mInstance;
        if (localInstance == null) {
            synchronized (LOCK) {
                // Re-read under the lock so two threads that both saw null create only one
                // delegate.
                localInstance = mInstance;
                if (localInstance == null) {
                    mInstance = localInstance = new FlurryDelegate();
                }
            }
        }

        return localInstance;
    }

}
