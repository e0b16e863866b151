/*
 * Connects a Unity game to in-app billing through IabHelper and reports outcomes to the
 * "ADAppstoreManager" game object with UnitySendMessage. AppstoreInit starts asynchronous setup.
 * LoadProductList either holds its JSON until setup succeeds or builds m_ProductMap and queries
 * the inventory; that query consumes any owned consumables and sends "OnMarketReadyToUse" with a
 * price map. BuyProduct keeps the chosen item in m_PurchaseItem until the purchase listener
 * matches it by SKU, reports success and queries again so the purchase is consumed. The
 * constructor registers callbacks with the host activity, which forward activity results and
 * destruction to the helper.
 */
package com.PelteTo;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.PelteTo.util.IabHelper;
import com.PelteTo.util.IabResult;
import com.PelteTo.util.Inventory;
import com.PelteTo.util.Purchase;
import com.zenbevio.plugin.overrideActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IABWrapper {

    // Debug tag, for logging
    static final String TAG = "Unity::IABWrapper";
    private Activity m_Activity;
    static final String CURRENCY = "USD";
    // The helper object
    IabHelper m_Helper;
    /**
     * Passed unchanged as the second IabHelper constructor argument.
     */
    String m_CustomerSecret;
    AppstoreType m_StoreType;
    /**
     * Becomes true only in mGotInventoryListener after a successful query; AppstoreInit resets it.
     */
    boolean m_IsProductListLoaded;
    /**
     * Set, together with m_ItemsString, when LoadProductList is called before setup has finished;
     * the setup listener replays that call and then clears both.
     */
    boolean m_TryingToGetProductList;
    String m_ItemsString;
    boolean m_Inited;
    /**
     * Latest inventory, replaced by each successful query. BuyProduct and RestorePurchase read it,
     * so they depend on a query having completed.
     */
    Inventory m_Inventory;
    List<ADAppStoreItem> m_ProductList;
    /**
     * Maps SKU to item. It is rebuilt on each LoadProductList after setup, and the listeners look
     * up owned purchases here.
     */
    Map<String, ADAppStoreItem> m_ProductMap;
    /**
     * The one purchase in progress: BuyProduct sets it and a successful report clears it.
     */
    ADAppStoreItem m_PurchaseItem;
    Map<String, ADAppStoreItem> m_PurchaseItemMap;


    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    /**
     * Values of ADAppStoreItem.m_Consumable. Codes 1 and 2 use the plain purchase flow and 3 to 5
     * the subscription flow. Code 1 items are consumed after queries, while code 2 items count as
     * owned for BuyProduct and RestorePurchase.
     */
    static final int KConsumable = 1;
    static final int kNonConsumable = 2;
    static final int kAutoRenewableSubscription = 3;
    static final int kNonRenewableSubscription = 4;
    static final int kFreeSubscription = 5;
    // Listener that's called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure()) {
                Log.d(TAG, "Purchase failed.");
                UnityPlayer.UnitySendMessage("ADAppstoreManager", "OnMarketPurchaseDidFail", "Cannot buy the item");
                return;
            }

            PaymentTransaction paymentTransaction = new PaymentTransaction(purchase.getOrderId(), purchase.getOriginalJson(), purchase.getPurchaseTime(), purchase.getPurchaseState(), purchase.getSignature());

            String skuId = purchase.getSku();
            // Only one purchase is tracked at a time; a finished purchase whose SKU differs from
            // m_PurchaseItem is reported to the game as a failure.
            if(!m_PurchaseItem.m_ProductID.equals(purchase.getSku()))
            {
                Log.d(TAG,"++++can't find the purchase item with sku it" + skuId);
                UnityPlayer.UnitySendMessage("ADAppstoreManager", "OnMarketPurchaseDidFail", "Cannot buy the item");
                return;
            }
            // Copies the stored catalogue fields and attaches the transaction, so the game
            // receives its own item data plus the receipt and signature.
            m_PurchaseItem = new ADAppStoreItem(m_PurchaseItem, paymentTransaction);
            String JsonOutput = m_PurchaseItem.ConvertToJsonString();
            m_PurchaseItem = null;
            Log.d(TAG, "Purchase successful." + JsonOutput);
            UnityPlayer.UnitySendMessage("ADAppstoreManager", "OnMarketPurchaseDidSuccess", JsonOutput);
            // Querying again lets mPurchaseQueryListener consume the consumable just bought, so it
            // can be bought again.
            m_Helper.queryInventoryAsync(true, mPurchaseQueryListener);
        }
    };

    IabHelper.OnConsumeFinishedListener m_ConsumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Drops the SKU from the cached inventory, so later scans in BuyProduct and
            // RestorePurchase no longer see it.
            m_Inventory.erasePurchase(purchase.getSku());
        }
    };

    /**
     * Runs after a purchase. Unlike mGotInventoryListener, it sends no ready message; it only
     * stores the inventory and consumes owned consumables.
     */
    IabHelper.QueryInventoryFinishedListener mPurchaseQueryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                UnityPlayer.UnitySendMessage("ADAppstoreManager", "OnMarketNotAvailable", "");
                return;
            }
            m_Inventory = inventory;
            List<Purchase> purchaseList = m_Inventory.getAllPurchases();
            for(Purchase purchase : purchaseList) {
                String skuID = purchase.getSku();
                ADAppStoreItem tmpItem = m_ProductMap.get(skuID);
                if (tmpItem.m_Consumable == KConsumable) {
                    m_Helper.consumeAsync(purchase, m_ConsumeListener);
                }
            }
        }
    };
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after the query started by LoadProductList. It marks the list loaded, consumes
        // consumables still owned from earlier sessions and tells the game the market is ready.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                UnityPlayer.UnitySendMessage("ADAppstoreManager", "OnMarketNotAvailable", "");
                return;
            }

            m_Inventory = inventory;
            m_IsProductListLoaded = true;

            JSONObject JsonResult = new JSONObject();

            for(ADAppStoreItem tmpItem : m_ProductMap.values())
            {
                String skuKey = tmpItem.m_ProductID;
                try {
                    // Each SKU maps to a string built from m_Price, for example 0.99 gives
                    // "0.99_$0.99_USD".
                    JsonResult.put(skuKey, tmpItem.m_Price + "_$" + tmpItem.m_Price + "_" + CURRENCY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(tmpItem.m_Consumable == KConsumable) {
                    if (inventory.hasPurchase(tmpItem.m_ProductID))
                        m_Helper.consumeAsync(inventory.getPurchase(tmpItem.m_ProductID), m_ConsumeListener);
                }
            }
            // Sent after the loop, so the JSON holds an entry for every item in m_ProductMap.
            UnityPlayer.UnitySendMessage("ADAppstoreManager", "OnMarketReadyToUse", JsonResult.toString());
        }
    };

    /**
     * Captures the current Unity activity now, and AppstoreInit captures it again. m_Helper is
     * only created by AppstoreInit.
     */
    public IABWrapper(){
        m_Activity = UnityPlayer.currentActivity;
        overrideActivity.registerOnActivityResultCBFunc(new overrideActivity.cbEvent() {
            @Override
            public boolean cb(int requestCode, int resultCode, Intent data) {
                Log.d(TAG, "***IABWrapper on acitvity result call back....");
                // handleActivityResult returns true when the result belongs to a flow the helper
                // launched, such as one started with RC_REQUEST.
                if (!m_Helper.handleActivityResult(requestCode, resultCode, data)) {
                    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + (data != null && data.getExtras() != null ? data.getExtras().toString() : "null"));
                }
                else {
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
                return false;
            }
        });
        overrideActivity.registerOnDestroyEventCBFunc(new overrideActivity.cbDestroyEvent() {
            public boolean cbDestory() {
                Log.d(TAG, "***IABWrapper on destory result call back....");
                // After destruction the helper is disposed and gone, and only AppstoreInit creates
                // a new one.
                if (m_Helper != null) m_Helper.dispose();
                m_Helper = null;
                return false;
            }
        });
    }

    public void IABLog(String logString){
        Log.d(TAG, logString);
    }

    public void AppstoreInit(int inputStoreType, String customerSecret) {
        Log.d(TAG, "Starting setup. alex kim android plugin test");
        // inputStoreType is used as an ordinal: 0 selects the first AppstoreType constant, and an
        // index outside the enum throws ArrayIndexOutOfBoundsException.
        m_StoreType = AppstoreType .values()[inputStoreType];
        m_CustomerSecret = customerSecret;
        m_Activity = UnityPlayer.currentActivity;
        m_Helper = new IabHelper(m_Activity, m_CustomerSecret);
        m_Helper.enableDebugLogging(true);
        m_IsProductListLoaded = false;
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // On failure m_Inited stays false, so a held LoadProductList request is not
                // replayed.
                if (!result.isSuccess()) {
                    // Oh no, there was a problem.
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                m_Inited = true;
                // A product list requested before setup finished is loaded now, using the JSON
                // saved by LoadProductList.
                if(m_TryingToGetProductList)
                {
                    LoadProductList(m_ItemsString);
                    m_TryingToGetProductList = false;
                    m_ItemsString = null;
                }
            }
        });
    }

    public boolean CanMakePurchase() {
         Log.d(TAG, "Can Make Purchase");
        // Returns true without checking the helper or the store.
        return true;
    }

    public boolean ProductListLoaded(){
        Log.d(TAG, "Product list loaded" + m_IsProductListLoaded);
        return m_IsProductListLoaded;
    }

    /**
     * Expects a JSON array of item objects with the ADAppStoreItem keys, for example
     * [{"productId":"gem_10","productType":1,"itemId":"10","consumable":1,"itemPrice":0.99}].
     * Before setup succeeds, the string is only stored, and a later call replaces it.
     */
    public void LoadProductList(String itemsString) {
        if(!m_Inited)
        {
            m_ItemsString = itemsString;
            m_TryingToGetProductList = true;
        }
        else {
            Log.d(TAG, "load product list input is " + itemsString);
            try {
                JSONArray productItemArray = new JSONArray(itemsString);
                // The map is replaced before parsing. An empty array leaves it empty and starts no
                // query, so "OnMarketReadyToUse" is not sent.
                m_ProductMap = new HashMap<String, ADAppStoreItem>();
                if (productItemArray.length() > 0) {
                    List<String> skuList = new ArrayList<String>();
                    JSONObject obj;
                    for (int i = 0; i < productItemArray.length(); i++) {
                        // getString returns the element's JSON text, which is parsed again into an
                        // object.
                        obj = new JSONObject(productItemArray.getString(i));
                        ADAppStoreItem tmpItem = new ADAppStoreItem();
                        tmpItem.InitWithJsonObj(obj);
                        // A repeated productId overwrites the earlier map entry, but skuList then
                        // holds that SKU twice.
                        m_ProductMap.put(tmpItem.m_ProductID, tmpItem);
                        skuList.add(tmpItem.m_ProductID);
                    }

                    Log.d(TAG, "sku list is " + skuList.toString());
                    // The true argument asks the helper for item details as well as purchases.
                    m_Helper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs m_Inventory and m_Helper to exist, so AppstoreInit and a product list query must have
     * completed first.
     */
    public void BuyProduct(final String appstoreItemString){
        Log.d(TAG, "start buy product " + appstoreItemString);
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(appstoreItemString);

            m_PurchaseItem = new ADAppStoreItem();
            m_PurchaseItem.InitWithJsonObj(jsonObj);
            Log.d(TAG, m_PurchaseItem.m_ProductID.toString());
            Log.d(TAG, m_PurchaseItem.m_ItemID.toString());

            // A non-consumable that is already owned is reported as purchased without a new flow
            List<Purchase> purchaseList = m_Inventory.getAllPurchases();
            for(Purchase purchase : purchaseList) {
                String skuID = purchase.getSku();
                if(m_PurchaseItem.m_Consumable == kNonConsumable)
                {
                    if(m_PurchaseItem.m_ProductID.equals(skuID))
                    {
                        PaymentTransaction paymentTransaction = new PaymentTransaction(purchase.getOrderId(), purchase.getOriginalJson(), purchase.getPurchaseTime(), purchase.getPurchaseState(), purchase.getSignature());
                        m_PurchaseItem = new ADAppStoreItem(m_PurchaseItem, paymentTransaction);
                        String JsonOutput = m_PurchaseItem.ConvertToJsonString();
                        m_PurchaseItem = null;
                        Log.d(TAG, "Purchase successful." + JsonOutput);
                        UnityPlayer.UnitySendMessage("ADAppstoreManager", "OnMarketPurchaseDidSuccess", JsonOutput);
                        return;
                    }
                }
            }

            // Any consumable code outside 1 to 5 starts no flow and leaves m_PurchaseItem set.
            switch (m_PurchaseItem.m_Consumable){
                case KConsumable:
                case kNonConsumable:
                    m_Helper.launchPurchaseFlow(m_Activity, m_PurchaseItem.m_ProductID, RC_REQUEST,
                            mPurchaseFinishedListener);
                    break;
                case kAutoRenewableSubscription:
                case kNonRenewableSubscription:
                case kFreeSubscription:
                    m_Helper.launchSubscriptionPurchaseFlow(m_Activity, m_PurchaseItem.m_ProductID, RC_REQUEST, mPurchaseFinishedListener);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports owned non-consumables as three parallel arrays in the same order, for example
     * {"ProductIds":["a"],"Receipts":["{...}"],"Signatures":["..."]}.
     */
    public void RestorePurchase() {
        JSONObject returnJson = new JSONObject();
        try {
            List<Purchase> purchaseList = m_Inventory.getAllPurchases();
            for (Purchase purchase : purchaseList) {
                String skuID = purchase.getSku();
                ADAppStoreItem tmpItem = m_ProductMap.get(skuID);
                if (tmpItem.m_Consumable == kNonConsumable) {
                    // The arrays are created on first use, so when nothing qualifies the game
                    // receives "{}".
                    if (returnJson.has("ProductIds")) {
                        ((JSONArray) returnJson.get("ProductIds")).put(skuID);
                    } else {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(skuID);
                        returnJson.put("ProductIds", jsonArray);
                    }
                    if (returnJson.has("Receipts")) {
                        ((JSONArray) returnJson.get("Receipts")).put(purchase.getOriginalJson());
                    } else {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(purchase.getOriginalJson());
                        returnJson.put("Receipts", jsonArray);
                    }
                    if (returnJson.has("Signatures")) {
                        ((JSONArray) returnJson.get("Signatures")).put(purchase.getSignature());
                    } else {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(purchase.getSignature());
                        returnJson.put("Signatures", jsonArray);
                    }
                }
            }
            UnityPlayer.UnitySendMessage("ADAppstoreManager", "OnMarketPurchaseRestore", returnJson.toString());
        }catch (JSONException e) {
            // Only a JSONException leads to the failure message.
            UnityPlayer.UnitySendMessage("ADAppstoreManager", "OnMarketPurchaseRestoreFailed", "");
        }
    }
}
