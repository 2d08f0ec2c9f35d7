/*
 * Starts an access-token tracker and then initializes the VK SDK with the given context. The
 * tracker's change callback does nothing. VkSdkDelegateProvider hands out the shared instance.
 */
package se.brisatra.quizkampen.helpers.vk;

import android.content.Context;
import android.support.annotation.NonNull;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

public class VkSdkDelegate {
    VKAccessTokenTracker mVkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        }
    };

    public void sdkInitialize(@NonNull Context context) {
        mVkAccessTokenTracker.startTracking();
        VKSdk.initialize(context);
    }
}
