/*
 * Keeps owned purchases in a map keyed by SKU; IabHelper fills it while querying, and callers read
 * it or remove entries.
 */
package com.PelteTo.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned, by SKU, as read from the billing service.
 */
public class Inventory {
    Map<String, Purchase> m_PurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return m_PurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return m_PurchaseMap.get(sku);
    }

    public void erasePurchase(String sku) {
        m_PurchaseMap.remove(sku);
    }

    /**
     * Returns a new list, so changing it leaves the map as is.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(m_PurchaseMap.values());
    }

    /**
     * A later purchase with the same SKU, e.g. from the subscription query, replaces the earlier
     * one.
     */
    void addPurchase(Purchase purchase) {
        m_PurchaseMap.put(purchase.getSku(), purchase);
    }
}
