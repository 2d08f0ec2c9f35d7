/*
 * Runs in-app billing for a premium gift and five coin bundles, then reports each bought item to
 * the game server. The constructor starts billing setup; when setup succeeds, the available items
 * and their prices are queried, and owned items left unconsumed are consumed. A purchase goes from
 * launchPurchaseFlow to IabPurchaseFinishedListener, then to consumeAsync and
 * ConsumeFinishedListener. That listener stores the purchase in the local database and calls
 * syncGiftPremiumToServer or syncCoinsToServer. A server sync that fails on the network keeps the
 * stored record, so syncPurchasesToServer can send it again later.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.billing.IabHelper;
import se.brisatra.quizkampen.helpers.billing.IabResult;
import se.brisatra.quizkampen.helpers.billing.Inventory;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.helpers.billing.SkuDetails;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.GiftPremiumButton;

public class QkIapHelper {

	/**
	 * Request code for IAB transactions.
	 */
	private static final int REQUEST_CODE_IAP = 15325;
	/**
	 * Used as the log tag and as the key that syncPurchasesToServer passes to getPurchases to load
	 * stored gift purchases; its value matches SKU_GIFT_PREMIUM.
	 */
	public static final String APP_NAME = "gift_premium";
	/**
	 * This is the item SKU for the gift "product".
	 */
	public static final String SKU_GIFT_PREMIUM = "gift_premium";
	public static final String SKU_COINS_BUNDLE_1 = "coins_bundle_1";
	public static final String SKU_COINS_BUNDLE_2 = "coins_bundle_2";
	public static final String SKU_COINS_BUNDLE_3 = "coins_bundle_3";
	public static final String SKU_COINS_BUNDLE_4 = "coins_bundle_4";
	public static final String SKU_COINS_BUNDLE_5 = "coins_bundle_5";
	/**
	 * A SKU counts as a coin purchase only if it is in this list, in both the purchase and consume
	 * listeners.
	 */
	public static final List<String> COINS_BUNDLE_SKUS = Arrays.asList(SKU_COINS_BUNDLE_1,
			SKU_COINS_BUNDLE_2,
			SKU_COINS_BUNDLE_3,
			SKU_COINS_BUNDLE_4,
			SKU_COINS_BUNDLE_5);
	/**
	 * The gift SKU plus the five bundles; their details are requested after setup so getPrice and
	 * the purchase logging can read prices.
	 */
	private List<String> querySkus = Arrays.asList(SKU_GIFT_PREMIUM,
			SKU_COINS_BUNDLE_1,
			SKU_COINS_BUNDLE_2,
			SKU_COINS_BUNDLE_3,
			SKU_COINS_BUNDLE_4,
			SKU_COINS_BUNDLE_5);
	/**
	 * The Billing helper.
	 */
	private IabHelper iabHelper;
	/**
	 * Set once billing setup has succeeded.
	 */
	private boolean billingIsSetup = false;
	/**
	 * The database helper instance.
	 */
	private DatabaseHandler dbHandler;
	/**
	 * Stays null until the first inventory query succeeds, and getPrice returns null until then.
	 */
	public Inventory iabInventory;
	private IabListener iabListener;
	/**
	 * Internal listener with empty methods, called next to each caller's listener at every stage;
	 * the static sync methods accept null for it.
	 */
	private PurchaseListener iapPurchaseListener = new PurchaseListener() {

		@Override
		public void success() {
		}

		@Override
		public void begin() {
		}

		@Override
		public void error() {
		}

		@Override
		public void failure() {
		}
	};
	/**
	 * Cleared by disposeBilling, so the helper must not be used for dialogs or purchases after
	 * close.
	 */
	private Activity activity;

	public QkIapHelper(Activity context, DatabaseHandler handler, String publicKey, IabListener iabListener) {
		this.activity = context;
		this.dbHandler = handler;
		this.iabListener = iabListener;
		// Setup runs asynchronously; billingIsSetup stays false until its callback succeeds, so
		// gift actions started before then do nothing.
		createBilling(publicKey, new QueryInventoryFinishedListener());
		// Does not wait for billing setup: it only resends purchases already in the database.
		syncPurchasesToServer();
	}

	private void createBilling(String publicKey, IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener) {
		iabHelper = new IabHelper(activity, publicKey);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.e(APP_NAME, "Failed setting up billing" + result);
				} else if (iabHelper != null) {
					billingIsSetup = true;
					// Passing true asks for item details as well as owned purchases.
					iabHelper.queryInventoryAsync(true, querySkus, queryInventoryFinishedListener);
				}
			}

		});
	}

	/**
	 * Splits on "###"; a null payload becomes "" and gives a one-element array [""]. Because split
	 * drops trailing empty strings, "42###" gives ["42"] (length 1), not two elements.
	 */
	private static String[] deserializeDeveloperPayload(String payload) {
		if (payload == null) {
			payload = "";
		}
		return payload.split("###");
	}

	/**
	 * Null elements become "" before joining, so a gift for user 42 from "menu" gives "42###menu",
	 * and a null source gives "42###". The array passed in is changed in place.
	 */
	private static String serializeDeveloperPayload(String[] dev_payload) {
		for (int i = 0; i < dev_payload.length; i++) {
			if (dev_payload[i] == null) {
				dev_payload[i] = "";
			}
		}
		String payload = TextUtils.join("###", dev_payload);

		return payload;
	}

	public void close() {
		disposeBilling();
	}

	/**
	 * Clearing iabHelper is what the billing callbacks check so that they stop after disposal.
	 */
	public void disposeBilling() {
		if (iabHelper != null) {
			iabHelper.dispose();
		}
		iabHelper = null;
		billingIsSetup = false;
		activity = null;
	}

	private void showErrorDialog() {
		CustomDialog dialog = new CustomDialog.Builder(activity).withTitle(R.string.error_oops_title)
				.withText(R.string.error_inapp_0_message)
				.addButton(0, activity.getString(R.string.general_ok), null, true, false)
				.build();
		dialog.show();
	}

	/**
	 * Perform the action for the given button.
	 */
	public void doGiftPremiumAction(GiftPremiumButton giftPremiumButton, final User user, final String from) {
		if (!billingIsSetup) {
			return;
		}
		if (iabHelper == null) {
			return;
		}
		// The confirm button reads "Yes" and adds " (price)" only when the inventory already holds
		// the gift's price.
		String buyString = activity.getString(R.string.general_yes);
		final String giftPremiumPrice = getPrice(SKU_GIFT_PREMIUM);
		if (giftPremiumPrice != null) {
			buyString += " (" + giftPremiumPrice + ")";
		}
		final View view = giftPremiumButton;
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		String title = activity.getString(R.string.gift_premium_popup, user.getName());
		String message = title;
		builder.withTitle(title)
				.withText(message)
				.addButton(0, buyString, new View.OnClickListener() {

					@Override
					public void onClick(@NonNull View v) {
						// Keeps the button disabled while a purchase is in progress, turns it back
						// on after an error or failure, and starts the button's explode effect for
						// this user on success.
						PurchaseListener purchaseListener = new PurchaseListener() {

							@Override
							public void begin() {
								view.setEnabled(false);
							}

							@Override
							public void success() {
								giftPremiumButton.explodeButton(user.getId());
							}

							@Override
							public void error() {
								view.setEnabled(true);
							}

							@Override
							public void failure() {
								view.setEnabled(true);
							}
						};
						performGiftPremium(user.getId(), purchaseListener, from);
					}

				}, true, false)
				.addButton(1, activity.getString(R.string.general_cancel), null, true, false)
				.build().show();
	}

	/**
	 * Returns the formatted store price, or null when the inventory is not loaded or has no
	 * details for the SKU.
	 */
	public String getPrice(String product) {
		String price = null;
		if (iabInventory != null && iabInventory.hasDetails(product)) {
			SkuDetails details = iabInventory.getSkuDetails(product);
			price = details.getPrice();
		}

		return price;
	}

	/**
	 * Handle in Activity.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// True only when billing is set up and the billing helper recognised and handled this
		// result; the activity must forward onActivityResult here for purchases to finish.
		if (billingIsSetup && iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			return true;
		} else {
			return false;
		}
	}

	public void performCoinsPurchase(String product, final PurchaseListener purchaseListener, String from) {
		// The purchase is skipped without any listener call when billing is disposed or another
		// async billing operation is running.
		if (iabHelper != null && !iabHelper.isAsync()) {
			// Coin payloads hold only the source, which ConsumeFinishedListener expects at index
			// 0.
			String payload = serializeDeveloperPayload(new String[] { from });
			iapPurchaseListener.begin();
			purchaseListener.begin();
			iabHelper.launchPurchaseFlow(activity, product, REQUEST_CODE_IAP,
					new IabPurchaseFinishedListener(purchaseListener), payload);
		}
	}

	public void performGiftPremium(final long userId, final PurchaseListener purchaseListener, final String from) {
		// begin is sent before any check, so the server refusal and the stored-purchase resync
		// both end it with their own callbacks.
		iapPurchaseListener.begin();
		purchaseListener.begin();
		// A gift already bought for this user but not yet confirmed by the server is sent again
		// instead of being paid for twice; a marker with no stored purchase is cleared and the
		// normal path follows.
		if (dbHandler.hasGiftPremiumToUser(userId)) {
			Purchase purchase = dbHandler.getGiftPremium(userId);
			if (purchase != null) {
				syncGiftPremiumToServer(activity, dbHandler, purchase, purchaseListener, iapPurchaseListener, iabListener);
				return;
			} else {
				dbHandler.clearGiftPremiumUser(userId);
			}
		}
		// The server decides whether this user can get premium; a "t" value of true starts the
		// store purchase.
		QkApiWrapper.getInstance(activity).canGivePremium(userId)
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {

					@Override
					protected void onApiSuccess(JSONObject result) {
						JSONObject jsonObject = result;
						boolean success = jsonObject.optBoolean("t");
						if (success) {
							success();
						} else {
							error();
						}
					}

					private void success() {
						if (iabHelper != null && !iabHelper.isAsync()) {
							// Gift payload is [userId, from]; the recipient id must come first
							// because both the consume listener and syncGiftPremiumToServer parse
							// index 0 as a long.
							String payload = serializeDeveloperPayload(new String[] {
									String.valueOf(userId),
									from });

							iabHelper.launchPurchaseFlow(activity,
									SKU_GIFT_PREMIUM, REQUEST_CODE_IAP,
									new IabPurchaseFinishedListener(purchaseListener),
									payload);
						}
					}

					private void error() {
						Log.d(APP_NAME, "No! user already has premium. Can't give.");
						purchaseListener.error();
						iapPurchaseListener.error();
					}

				});
	}

	public void syncPurchasesToServer() {
		syncPurchasesToServer(activity, dbHandler, null, iabListener);
	}

	private class ConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
		private PurchaseListener purchaseListener;

		ConsumeFinishedListener(PurchaseListener listener) {
			purchaseListener = listener;
		}

		/**
		 * The caller listener is notified at most once and then dropped; a null result means the
		 * failure came from disposal or an unknown SKU, so there is no message to log.
		 */
		private void error(IabResult result) {
			if (purchaseListener != null) {
				purchaseListener.error();
				purchaseListener = null;
			}
			iapPurchaseListener.error();
			if (result != null) {
				Log.e(APP_NAME, "Failed to consume purchase.");
				Log.e(APP_NAME, result.getMessage());
			}
		}

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			final String TAG = APP_NAME;
			// If we were disposed of in the meantime, quit.
			if (iabHelper == null) {
				error(null);
				return;
			}

			if (result.isFailure()) {
				error(result);
				return;
			}

			Log.d(TAG, "Consumption was successful.");
			String[] deserializedPayload = deserializeDeveloperPayload(purchase.getDeveloperPayload());
			String product = purchase.getSku();
			if (product.equals(SKU_GIFT_PREMIUM)) {
				// The recipient is stored locally before the server call, so if the sync fails on
				// the network the record stays for syncPurchasesToServer to resend.
				long recipientId = Long.parseLong(deserializedPayload[0]);
				dbHandler.insertGiftPremium(recipientId, purchase);
				syncGiftPremiumToServer(activity, dbHandler, purchase, purchaseListener, iapPurchaseListener, iabListener);
				// Ownership of the caller listener passes to the sync callback; clearing it here
				// keeps a later error call from notifying it again.
				purchaseListener = null;
				// The source is logged only when the payload has two parts; a gift payload with an
				// empty source splits to one part and is not logged.
				if (deserializedPayload.length == 2) {
					String from = deserializedPayload[1];
					if (!TextUtils.isEmpty(from)) {
						String flurryEvent = String.format("%s_purchase_%s", from, SKU_GIFT_PREMIUM);
						Log.d(TAG, "Flurry logging gift premium " + flurryEvent + " to "
								+ recipientId);
						FlurryDelegateProvider.getDelegate().logEvent(flurryEvent);
					}
				}
			} else {
				for (String sku : COINS_BUNDLE_SKUS) {
					if (product.equals(sku)) {
						dbHandler.insertPurchase(purchase);
						syncCoinsToServer(activity, dbHandler, purchase, purchaseListener, iapPurchaseListener, iabListener);
						purchaseListener = null;
						// A coin payload is just [from]; an empty source splits to [""], which
						// isEmpty filters out.
						if (deserializedPayload.length == 1) {
							String from = deserializedPayload[0];
							if (!TextUtils.isEmpty(from)) {
								String flurryEvent = String.format("%s_purchase_%s", from, product);
								Log.d(TAG, "Flurry logging coins " + flurryEvent);
								FlurryDelegateProvider.getDelegate().logEvent(flurryEvent);
							}
						}
						return;
					}
				}
				// oh noes, no such sku ??
				Log.d(TAG, "Consumed unknown product id!!");
				error(null);

			}
		}
	}

	private class IabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		private PurchaseListener purchaseListener;

		IabPurchaseFinishedListener(PurchaseListener listener) {
			purchaseListener = listener;
		}

		private void error(IabResult result) {
			if (purchaseListener != null) {
				purchaseListener.error();
				purchaseListener = null;
			}
			iapPurchaseListener.error();
			if (result != null) {
				Log.e(APP_NAME, "Failed to purchase.");
				Log.e(APP_NAME, result.getMessage());
			}
		}

		/**
		 * Every successful purchase is consumed at once so the same SKU can be bought again; the
		 * listener passes to the consume step.
		 */
		private void success(Purchase purchase) {
			// consume the purchase while we at it.
			iabHelper.consumeAsync(purchase, new QkIapHelper.ConsumeFinishedListener(purchaseListener));
			purchaseListener = null;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			final String TAG = APP_NAME;

			// If we were disposed of in the meantime, quit.
			if (iabHelper == null) {
				error(null);
				return;
			}

			if (result.isFailure()) {
				error(result);
				// Only failures the user did not cause by cancelling show the error dialog.
				if (!result.isUserCanceled()) {
					showErrorDialog();
				}
				return;
			} else {
				// Turns the displayed price into a number for the purchase log: for example
				// "€4,99" becomes "4.99" after swapping the comma and stripping everything except
				// digits and dots, then 4.99f. Reading the inventory here assumes the query has
				// already loaded details for this SKU.
				Float amount = Float.valueOf(QkIapHelper.this.iabInventory.getSkuDetails(purchase.getSku())
						.getPrice()
						.replace(",", ".")
						.replaceAll("[^0-9.]", "")
						.trim());
				FacebookLoggerDelegateProvider.newLogger(activity)
						.logPurchase(amount, purchase.getSku(),
								Currency.getInstance(iabInventory.getSkuDetails(purchase.getSku()).getPriceCurrencyCode()));
			}
			Log.d(TAG, "Purchase was successful.");
			String product = purchase.getSku();
			if (product.equals(SKU_GIFT_PREMIUM)) {
				success(purchase);
			} else {
				for (String sku : COINS_BUNDLE_SKUS) {
					if (product.equals(sku)) {
						success(purchase);
						return;
					}
				}
				// oh noes, no such sku ??
				error(null);
			}
		}
	}

	/**
	 * Receives the result of the query started after setup, stores the inventory and consumes
	 * owned items that were not consumed, such as those left when the app stopped between purchase
	 * and consumption.
	 */
	private class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener {

		@Override
		// Query finished
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			final String TAG = APP_NAME;
			// If we were disposed of in the meantime, quit.

			if (iabHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				// handle error
				Log.e(TAG, "Failed to query inventory.");
				Log.e(TAG, result.getMessage());
				return;
			}
			Log.d(TAG, "Query inventory was successful.");
			iabInventory = inventory;
			if (iabListener != null) {
				iabListener.queryDone();
			}
			// Check for gift
			if (inventory.hasPurchase(SKU_GIFT_PREMIUM)) {
				Purchase gaspurchase = inventory.getPurchase(SKU_GIFT_PREMIUM);
				iabHelper.consumeAsync(gaspurchase, new ConsumeFinishedListener(null));
				return;
			}
			for (String sku : COINS_BUNDLE_SKUS) {
				if (inventory.hasPurchase(sku)) {
					Purchase gaspurchase = inventory.getPurchase(sku);
					iabHelper.consumeAsync(gaspurchase, new ConsumeFinishedListener(null));
					return;
				}
			}

		}
	}

	/**
	 * Static so it can resend stored purchases without a live helper; the recipient id is read
	 * from index 0 of the purchase's developer payload.
	 */
	public static void syncGiftPremiumToServer(final Activity activity, final DatabaseHandler dbHandler,
			final Purchase purchase, final PurchaseListener purchaseListener,
			final PurchaseListener iapPurchaseListener, final IabListener iabListener) {
		String purchaseDevloperPayloadString = purchase.getDeveloperPayload();
		final long userId = Long.parseLong(deserializeDeveloperPayload(purchaseDevloperPayloadString)[0]);
		QkApiWrapper.getInstance(activity).givePremium(userId, purchase)
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {

					@Override
					protected void onApiSuccess(JSONObject result) {
						JSONObject jsonObject = result;
						boolean success = jsonObject.optBoolean("t");
						if (success) {
							success();
						} else {
							error();
						}
					}

					// A transport failure calls only failure(), which leaves the database record,
					// so the purchase is kept for a later resend.
					@Override
					public void onFailure(Throwable error) {
						// No connection dialog here, but the progress dialog closes as on any reply.
						onFinish();
						failure();
					}

					private void success() {
						if (purchaseListener != null) {
							purchaseListener.success();
						}
						if (iapPurchaseListener != null) {
							iapPurchaseListener.success();
						}
						if (iabListener != null) {
							iabListener.syncedPurchase();
						}
						// After the server accepts, the pending gift marker is removed and the
						// user is flagged so the app shows the gift.
						dbHandler.clearGiftPremiumUser(userId);
						dbHandler.setUserShowGift(userId);
					}

					private void error() {
						if (purchaseListener != null) {
							purchaseListener.error();
						}
						if (iapPurchaseListener != null) {
							iapPurchaseListener.error();
						}
						// A server refusal also removes the marker, so the purchase is not resent;
						// iabListener gets no callback here.
						dbHandler.clearGiftPremiumUser(userId);
					}

					public void failure() {
						if (purchaseListener != null) {
							purchaseListener.failure();
						}
						if (iapPurchaseListener != null) {
							iapPurchaseListener.failure();
						}
					}

				});
	}

	/**
	 * Sends one coin purchase to the server; the stored record is deleted on acceptance or refusal
	 * and kept only on network failure.
	 */
	public static void syncCoinsToServer(final Activity activity, final DatabaseHandler dbHandler,
			final Purchase purchase, final PurchaseListener purchaseListener,
			final PurchaseListener iapPurchaseListener,
			final IabListener iabListener) {
		QkApiWrapper.getInstance(activity).addCoins(purchase)
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
					@Override
					protected void onApiSuccess(JSONObject jsonObject) {
						if (jsonObject.optBoolean("t")) {
							// The reply's "coins" object is saved as the current user's balance
							// before the listeners hear of success.
							QkGaeJsonHelper
									.saveCoins(jsonObject.optJSONObject("coins"), QkSettingsHelper.getCurrentUserId(mContext),
											dbHandler);
							success();
						} else {
							error();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						// No connection dialog here, but the progress dialog closes as on any reply.
						onFinish();
						failure();
					}

					private void success() {
						if (purchaseListener != null) {
							purchaseListener.success();
						}
						if (iapPurchaseListener != null) {
							iapPurchaseListener.success();
						}
						if (iabListener != null) {
							iabListener.syncedPurchase();
						}
						dbHandler.clearPurchase(purchase);
					}

					private void error() {
						if (purchaseListener != null) {
							purchaseListener.error();
						}
						if (iapPurchaseListener != null) {
							iapPurchaseListener.error();
						}
						if (iabListener != null) {
							iabListener.syncError();
						}
						dbHandler.clearPurchase(purchase);
					}

					private void failure() {
						if (purchaseListener != null) {
							purchaseListener.failure();
						}
						if (iapPurchaseListener != null) {
							iapPurchaseListener.failure();
						}
						if (iabListener != null) {
							iabListener.syncFailure();
						}
					}
				});

	}

	/**
	 * Resends every purchase stored locally, gifts first and then coins, each as its own
	 * independent server request; the internal listener is passed as null here.
	 */
	public static void syncPurchasesToServer(Activity activity,
			DatabaseHandler dbHandler, PurchaseListener purchaseListener, IabListener iabListener) {
		if (dbHandler.hasAnyPurchase()) {
			ArrayList<Purchase> purchases = dbHandler.getPurchases(QkIapHelper.APP_NAME);
			if (purchases != null) {
				for (Purchase purchase : purchases) {
					syncGiftPremiumToServer(activity, dbHandler, purchase, purchaseListener, null, iabListener);
				}
			}
			ArrayList<Purchase> allCoinsPurchases = dbHandler.getAllCoinsPurchases();
			if (allCoinsPurchases != null) {
				for (Purchase purchase : allCoinsPurchases) {
					syncCoinsToServer(activity, dbHandler, purchase, purchaseListener, null, iabListener);
				}
			}

		}
	}

	/**
	 * Callbacks for callers of the whole helper: inventory loaded, and the outcome of each server
	 * sync.
	 */
	public interface IabListener {
		public void queryDone();

		public void syncedPurchase();

		public void syncFailure();

		public void syncError();
	}

	/**
	 * Callbacks for one purchase: begin when it starts, success after the server accepts it, error
	 * for a billing error or a server refusal, failure when the server cannot be reached.
	 */
	public interface PurchaseListener {
		public void begin();

		public void success();

		public void error();

		public void failure();
	}
}
