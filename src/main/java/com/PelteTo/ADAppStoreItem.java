/*
 * Holds one store product's description (product id, item id, type, consumable kind and price)
 * and, once bought, the payment transaction for it. Items are filled from a JSON object whose keys
 * are the constants below. They are written back out as a JSON string, with the transaction nested
 * under its own key.
 */
package com.PelteTo;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ADAppStoreItem {
    public static final String JSON_APPSTOREITEM_PAYMENT_TANS   = "PaymentTransaction";
    public static final String JSON_APPSTOREITEM_PRODUCT_TYPE = "productType";
    public static final String JSON_APPSTOREITEM_PRODUCT_ID = "productId";
    public static final String JSON_ITEM_ID = "itemId";
    public static final String JSON_APPSTOREITEM_CONSUMABLE = "consumable";
    public static final String JSON_APPSTOREITEM_PRICE = "itemPrice";

    int m_ProductType;
    String m_ProductID;
    String m_ItemID;
    int m_Consumable;
    double m_Price;
    PaymentTransaction m_PaymentTransaction;

    public ADAppStoreItem(){
    }

    /**
     * Copies every product field from pItem and attaches PTran, so a catalogue entry becomes a
     * purchased item while pItem itself stays unchanged.
     */
    public ADAppStoreItem(ADAppStoreItem pItem, PaymentTransaction PTran){
        m_ProductType = pItem.m_ProductType;
        m_ProductID = pItem.m_ProductID;
        m_ItemID = pItem.m_ItemID;
        m_Consumable = pItem.m_Consumable;
        m_Price = pItem.m_Price;
        m_PaymentTransaction = PTran;
    }

    /**
     * Fields are read in this order. If a key is missing or has the wrong type, the getter throws
     * and the stack trace is printed. Fields read before that point keep their new values; later
     * ones keep their defaults (null, 0 or 0.0).
     */
    public void InitWithJsonObj(JSONObject inputObj){
        try {
            m_ProductID = inputObj.getString(JSON_APPSTOREITEM_PRODUCT_ID);
            m_ProductType = inputObj.getInt(JSON_APPSTOREITEM_PRODUCT_TYPE);
            m_ItemID = inputObj.getString(JSON_ITEM_ID);
            m_Consumable = inputObj.getInt(JSON_APPSTOREITEM_CONSUMABLE);
            m_Price = inputObj.getDouble(JSON_APPSTOREITEM_PRICE);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public String ConvertToJsonString(){
        String returnString;
        JSONObject jsonObj = new JSONObject();
        try{
            jsonObj.put(JSON_APPSTOREITEM_PRODUCT_TYPE, m_ProductType);
            jsonObj.put(JSON_APPSTOREITEM_PRODUCT_ID, m_ProductID);
            jsonObj.put(JSON_ITEM_ID, m_ItemID);
            jsonObj.put(JSON_APPSTOREITEM_PRICE, m_Price);
            jsonObj.put(JSON_APPSTOREITEM_CONSUMABLE, m_Consumable);
            // Requires m_PaymentTransaction to be set, as the copying constructor does; the
            // handler only catches JSONException.
            jsonObj.put(JSON_APPSTOREITEM_PAYMENT_TANS, m_PaymentTransaction.ConvertToJson());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put throws, the keys added before it are still returned in the string.
        returnString = jsonObj.toString();
        Log.d("ADAppStoreItem", returnString);
        return returnString;
    }
}
