/*
 * Holds one purchase's details and turns them into a JSON object keyed by the constants below.
 */
package com.PelteTo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store transaction, sent to Unity under ADAppStoreItem's "PaymentTransaction" key: the
 * purchase's order id, its original JSON (the receipt), time, state and signature.
 */
public class PaymentTransaction {
    public static final String JSON_PAYMENT_ORDER_ID = "orderId";
    public static final String JSON_PAYMENT_RECEIPT = "receipt";
    public static final String JSON_PAYMENT_PURCHASE_TIME = "purchaseTime";
    public static final String JSON_PAYMENT_PURCHASE_STATE = "purchaseState";
    public static final String JSON_PAYMENT_SIGNATURE = "signature";

    String m_OrderID;
    String m_Receipt;
    long m_PurchaseTime;
    int m_PurchaseState;
    String m_Signature;

    public PaymentTransaction(String orderID, String receipt, long purchaseTime, int purchaseState, String signature){
        m_OrderID = orderID;
        m_Receipt = receipt;
        m_PurchaseTime = purchaseTime;
        m_PurchaseState = purchaseState;
        m_Signature = signature;
    }

    /**
     * Builds a new object on each call. org.json drops a key whose value is null, so a null order
     * id, receipt or signature leaves that key out; after a JSONException the keys already put are
     * returned.
     */
    public JSONObject ConvertToJson(){
        JSONObject jsonObj = new JSONObject();
        try{
            jsonObj.put(JSON_PAYMENT_ORDER_ID, m_OrderID);
            jsonObj.put(JSON_PAYMENT_RECEIPT, m_Receipt);
            jsonObj.put(JSON_PAYMENT_PURCHASE_TIME, m_PurchaseTime);
            jsonObj.put(JSON_PAYMENT_PURCHASE_STATE, m_PurchaseState);
            jsonObj.put(JSON_PAYMENT_SIGNATURE, m_Signature);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }
}
