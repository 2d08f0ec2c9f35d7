/*
 * Hands out one lazily created VkSdkDelegate. getDelegate is synchronized, so concurrent first
 * calls create only one delegate.
 */
package se.brisatra.quizkampen.helpers.vk;

public class VkSdkDelegateProvider {
    private static VkSdkDelegate mInstance;

    public static synchronized VkSdkDelegate getDelegate() {
        if (mInstance == null) {
            if (mInstance == null) {
                mInstance = new VkSdkDelegate();
            }
        }
        return mInstance;
    }
}
