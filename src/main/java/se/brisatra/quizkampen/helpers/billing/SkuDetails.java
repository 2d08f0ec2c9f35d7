/*
 * Parses one product's listing JSON into fields once, in the constructor, and exposes them through
 * getters; the raw string is kept for toString.
 */
package se.brisatra.quizkampen.helpers.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;
    String mJson;
    String mPriceCurrencyCode;
    Double mPriceValue;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Without an explicit item type, the product is treated as "inapp".
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        // Malformed JSON throws JSONException here, but missing keys don't, because optString
        // returns an empty string for them.
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        // The micro-unit amount is scaled to whole currency units, so 9990000 becomes 9.99. If the
        // key is absent, optDouble yields NaN, which stays NaN after the division.
        mPriceValue = o.optDouble("price_amount_micros") / 1000000;
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getDescription() { return mDescription; }
    public String getPrice() { return mPrice; }
    public String getPriceCurrencyCode() {return mPriceCurrencyCode; }
    public Double getPriceValue() { return mPriceValue; }
    public String getSku() { return mSku; }
    public String getTitle() { return mTitle; }
    public String getType() { return mType; }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
