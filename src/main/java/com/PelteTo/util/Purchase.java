/*
 * Parses a purchase's JSON once, at construction, and keeps the raw text and signature beside the
 * extracted fields.
 */
package com.PelteTo.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON and the store's signature of it.
 */
public class Purchase {
    String m_ItemType;
    String m_OriginalJson;
    String m_Signature;
    String m_OrderId;
    String m_Sku;
    long m_PurchaseTime;
    int m_PurchaseState;
    String m_Token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        m_ItemType = itemType;
        m_OriginalJson = jsonPurchaseInfo;
        m_Signature = signature;
        // Throws JSONException when the text is not a JSON object; missing fields become empty
        // strings or 0.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        m_OrderId = o.optString("orderId");
        m_Sku = o.optString("productId");
        m_PurchaseTime = o.optLong("purchaseTime");
        m_PurchaseState = o.optInt("purchaseState");
        // Reads the token from token, falling back to purchaseToken, e.g.
        // {"purchaseToken":"tok-coins"} gives tok-coins; with neither key it is empty.
        m_Token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() { return m_Sku; }
    public String getOrderId() { return m_OrderId; }
    public String getOriginalJson() { return m_OriginalJson; }
    public long getPurchaseTime() { return m_PurchaseTime; }
    public int getPurchaseState() { return m_PurchaseState; }
    public String getSignature() { return m_Signature; }
    /**
     * Package-private: only this package, such as IabHelper's consume call, reads the token.
     */
    String getToken() { return m_Token; }
}
