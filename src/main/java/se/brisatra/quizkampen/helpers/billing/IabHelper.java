// Stand-in for the Google Play in-app billing service client: the store is not reached, every purchase
// answers unpaid (cancelled by the user), and only a test's call to completeNextPurchase() lets one go through.
package se.brisatra.quizkampen.helpers.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's in-app billing calls without reaching any store: setup and inventory queries
 * succeed, a consume succeeds when the purchase has a token, and a purchase is cancelled unless
 * completeNextPurchase() armed it. Each answer is posted to the main looper, so listeners always
 * run on the main thread and never from inside the call that asked.
 */
public class IabHelper {

    /**
     * Response codes carried in IabResult: only 0 counts as success, and both 1 and -1005 count as
     * a user cancel in IabResult.isUserCanceled().
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The stand-in store's catalogue: SKU, title, price in micros of {@link #CURRENCY_CODE}.
     */
    private static final Object[][] CATALOGUE = {
            {"gift_premium", "Gift premium", 2990000L},
            {"coins_bundle_1", "Coins bundle 1", 990000L},
            {"coins_bundle_2", "Coins bundle 2", 1990000L},
            {"coins_bundle_3", "Coins bundle 3", 4990000L},
            {"coins_bundle_4", "Coins bundle 4", 9990000L},
            {"coins_bundle_5", "Coins bundle 5", 19990000L},
    };
    private static final String CURRENCY_CODE = "USD";
    /**
     * The store signs a purchase with its private key; the stand-in store has none and marks its
     * purchases with this instead.
     */
    private static final String SIGNATURE = "standin-store-signature";

    /**
     * Set by completeNextPurchase() and cleared by takeCompleteNextPurchase(); it is static, so
     * one arming is shared by every helper and used by at most one purchase flow.
     */
    private static boolean sCompleteNextPurchase;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Posts run in the order the calls were made, so listeners hear answers in request order.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True from when an operation is posted until its runnable starts; it is cleared before the
     * listener is called, so a listener may start the next operation.
     */
    private boolean mAsyncInProgress;

    /**
     * Neither argument is kept, and no connection is made or key checked.
     */
    public IabHelper(Activity activity, String base64PublicKey) { }

    /**
     * For tests only: the next purchase flow completes, with a purchase of the SKU and payload it
     * was asked for. Every other purchase answers unpaid.
     */
    public static synchronized void completeNextPurchase() {
        sCompleteNextPurchase = true;
    }

    /**
     * Reads and clears the flag in one locked step, so two flows launched after one arming cannot
     * both complete.
     */
    private static synchronized boolean takeCompleteNextPurchase() {
        boolean complete = sCompleteNextPurchase;
        sCompleteNextPurchase = false;
        return complete;
    }

    /**
     * Always succeeds, one turn of the main looper later; none of the other calls here check that
     * setup has finished.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Reports whether an answer is still waiting in the handler; dispose() also clears it.
     */
    public boolean isAsync() {
        return mAsyncInProgress;
    }

    /**
     * Answers with the catalogue's details of the SKUs asked for; the stand-in store holds no
     * unconsumed purchase.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // With no details asked for, or no SKU list, the inventory comes back empty
                    // but successful. SKUs not in the catalogue are skipped, so hasDetails() is
                    // false for them; a SKU listed twice is added once, and no purchase is ever
                    // added.
                    if (querySkuDetails && moreSkus != null) {
                        for (Object[] product : CATALOGUE) {
                            if (moreSkus.contains(product[0])) {
                                inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, skuDetailsJson(product)));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // One bad product fails the whole result, yet the details added before it stay
                    // in the inventory handed on.
                    result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Error parsing product details.");
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Builds the product JSON that SkuDetails parses. The price text comes from the micros:
     * 2990000 / 1000000.0 = 2.99, giving "$2.99"; Locale.US keeps the decimal point a dot on any
     * device.
     */
    private static String skuDetailsJson(Object[] product) throws JSONException {
        long micros = (Long) product[2];
        return new JSONObject()
                .put("productId", product[0])
                .put("type", ITEM_TYPE_INAPP)
                .put("price", String.format(java.util.Locale.US, "$%.2f", micros / 1000000.0))
                .put("price_amount_micros", micros)
                .put("price_currency_code", CURRENCY_CODE)
                .put("title", product[1])
                .put("description", product[1])
                .toString();
    }

    /**
     * No purchase screen is shown: the flow answers later, on the main looper, that the user
     * cancelled, unless a test called completeNextPurchase().
     */
    public void launchPurchaseFlow(final Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        mAsyncInProgress = true;
        // Taken now rather than inside the runnable, so an arming made after this call is kept for
        // the next launch.
        final boolean complete = takeCompleteNextPurchase();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                if (!complete) {
                    // No Purchase is passed on a cancel, so listeners get null here.
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                    return;
                }
                try {
                    // The purchase gets state 0 and a random order id and token; a null extraData
                    // becomes an empty payload, so getDeveloperPayload() returns "" rather than
                    // null. The activity is used only for its package name, and requestCode is not
                    // used.
                    String json = new JSONObject()
                            .put("orderId", "standin." + UUID.randomUUID())
                            .put("packageName", activity.getPackageName())
                            .put("productId", sku)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0)
                            .put("developerPayload", extraData == null ? "" : extraData)
                            .put("purchaseToken", "standin-purchase-" + UUID.randomUUID())
                            .toString();
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new Purchase(ITEM_TYPE_INAPP, json, SIGNATURE));
                } catch (JSONException e) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Error building the purchase."), null);
                }
            }
        });
    }

    /**
     * No purchase screen is ever open, so no activity result is billing's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, so callers handle every activity result themselves.
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                // Purchase reads the token with optString, so JSON without a purchaseToken yields
                // an empty token and lands here.
                if (purchase.getToken().isEmpty()) {
                    listener.onConsumeFinished(purchase, new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token."));
                } else {
                    listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                }
            }
        });
    }

    public void dispose() {
        // Only clears the busy flag; answers already posted to the handler still reach their
        // listeners.
        mAsyncInProgress = false;
    }
}
