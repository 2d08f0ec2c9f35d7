package se.brisatra.quizkampen.helpers.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details and the owned, not yet consumed purchases found by an inventory query, by
 * SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() { }

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasDetails(String sku) { return mSkuMap.containsKey(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }

    void addSkuDetails(SkuDetails details) { mSkuMap.put(details.getSku(), details); }
    void addPurchase(Purchase purchase) { mPurchaseMap.put(purchase.getSku(), purchase); }
}
