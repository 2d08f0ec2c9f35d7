/*
 * Wraps VK SDK login for one activity. If a token already exists, login reports it to the listener
 * at once; otherwise it starts the SDK login screen. onActivityResult hands that screen's result
 * to the SDK, whose callback then reports success. Login results from the screen only reach the
 * listener if the hosting activity forwards its onActivityResult calls here.
 */
package se.brisatra.quizkampen.helpers.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import java.util.Locale;

import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.vk.QkVkListener;

public class VkHelper {
	private final Activity mActivity;
	private final QkVkListener mListener;
	
	public VkHelper(@NonNull Activity activity, @NonNull QkVkListener listener) {
		mActivity = activity;
		mListener = listener;
	}
	
	public static boolean shouldShowVk(@NonNull Context context) {
		// True for PixDuel when the default locale's country contains "ru" after lowercasing and
		// stripping underscores and hyphens. Also true for Quizkampen when QkLanguageHelper
		// reports the Russian version.
		return (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL
					&& Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH).replace("_", "").replace("-", "").contains("ru")) ||
			   (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN
			   		&& QkLanguageHelper.isRussianVersion(context));
	}
	
	public void login() {
		if (! VKSdk.isLoggedIn())
			VKSdk.login(mActivity);
		else {
			// Already logged in: passes the current token's user id, access token and email, with
			// an empty string in the third slot, and shows no login screen.
			mListener.vkLoginSucceeded(VKAccessToken.currentToken().userId, VKAccessToken.currentToken().accessToken, "", VKAccessToken.currentToken().email);
		}
	}
	
	public void logout() {
		VKSdk.logout();
	}
	
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		VKSdk.onActivityResult(requestCode, resultCode, intent, new VKCallback<VKAccessToken>() {
			@Override
			public void onResult(VKAccessToken vkAccessToken) {
				mListener.vkLoginSucceeded(vkAccessToken.userId, vkAccessToken.accessToken, "", vkAccessToken.email);
			}

			// Errors are dropped, so the listener only ever hears of success.
			@Override
			public void onError(VKError vkError) {
			}
        });
	}
	
	public void makeFriendsRequest() {
	
	}
}
