/*
 * Wraps the billing service's AIDL interface behind listener callbacks. startSetup binds and
 * stores the connected interface in m_Service, and every later query, consume and purchase call
 * uses it. Before the connection arrives, or after dispose or a disconnect, those calls fail with
 * IABHELPER_REMOTE_EXCEPTION or IABHELPER_SEND_INTENT_FAILED. A purchase is split in two:
 * launchPurchaseFlow records the request code, item type and listener, and handleActivityResult
 * matches the activity's answer against them and reports the verified Purchase.
 */
package com.PelteTo.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks Google Play's in-app billing v3 to the device's billing service. Each asynchronous call
 * answers its listener from the main thread's queue, after the call has returned. Every purchase
 * must carry a valid signature (SHA1withRSA over its JSON) for the public key given here; one that
 * does not is never accepted.
 */
public class IabHelper {
    /**
     * Response codes from the billing service; only 0 is success, and any other value, including
     * ones not listed here, counts as failure in IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Codes made by this class for failures where the service gave no usable answer.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    static final int API_VERSION = 3;
    static final String TAG = "IabHelper";

    Context m_Context;
    String m_PublicKey;
    boolean m_DebugLog;
    IInAppBillingService m_Service;
    ServiceConnection m_ServiceConn;
    /**
     * All asynchronous work, including the service calls inside queryInventoryAsync and
     * consumeAsync, runs on the main thread through this handler.
     */
    Handler m_Handler = new Handler(Looper.getMainLooper());
    /**
     * Request code, item type and listener of the purchase in progress; only one is tracked, so a
     * second launch before the first answers replaces them.
     */
    int m_RequestCode;
    String m_PurchasingItemType;
    OnIabPurchaseFinishedListener m_PurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the bind is not tied to the activity passed in.
        m_Context = ctx.getApplicationContext();
        m_PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        m_DebugLog = enable;
    }

    void logDebug(String msg) {
        if (m_DebugLog) Log.d(TAG, msg);
    }

    /**
     * Binds to the billing service; set-up fails with "billing unavailable" when none answers.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The same result object serves both unavailable paths: a failed bind and a null
        // interface.
        final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        m_ServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, m_Service is null, so later calls throw inside their try
                // blocks and report a failure code.
                m_Service = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                m_Service = IInAppBillingService.Stub.asInterface(service);
                if (m_Service == null) {
                    listener.onIabSetupFinished(unavailable);
                    return;
                }
                try {
                    // The service's answer becomes the result code unchanged, e.g. 3 gives a
                    // failure with the v3-support message; any exception, not only
                    // RemoteException, gives IABHELPER_REMOTE_EXCEPTION.
                    int response = m_Service.isBillingSupported(API_VERSION, m_Context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // false means no service matched; the connection is dropped so dispose will not unbind it,
        // and the failure is still posted rather than delivered inside this call.
        if (!m_Context.bindService(serviceIntent, m_ServiceConn, Context.BIND_AUTO_CREATE)) {
            m_ServiceConn = null;
            m_Handler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(unavailable);
                }
            });
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only after a bind succeeded; clearing the purchase listener makes a later
        // handleActivityResult return false.
        if (m_ServiceConn != null) m_Context.unbindService(m_ServiceConn);
        m_ServiceConn = null;
        m_Service = null;
        m_PurchaseListener = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * Reads the owned purchases of both item types. SKU details are not fetched: no caller reads
     * them.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        m_Handler.post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                // Subscriptions are read only when the in-app query succeeded; both fill the same
                // Inventory, and on failure the listener still gets the partly filled Inventory
                // with the failing code.
                int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                if (response == BILLING_RESPONSE_RESULT_OK) response = queryPurchases(inv, ITEM_TYPE_SUBS);
                listener.onQueryInventoryFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory."), inv);
            }
        });
    }

    int queryPurchases(Inventory inv, String itemType) {
        String continueToken = null;
        try {
            // Pages through owned items: each reply may carry a continuation token, and the loop
            // stops on a null or empty one.
            do {
                Bundle owned = m_Service.getPurchases(API_VERSION, m_Context.getPackageName(), itemType, continueToken);
                int response = owned.getInt("RESPONSE_CODE");
                // A non-zero code ends the query with that code; purchases added from earlier
                // pages stay in inv.
                if (response != BILLING_RESPONSE_RESULT_OK) return response;
                ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Purchase data and signatures are paired by index; a missing list or a shorter
                // signature list throws, which is caught below as IABHELPER_REMOTE_EXCEPTION. A
                // purchase whose signature fails is logged and left out while the query still
                // succeeds.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                        inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                    else
                        Log.w(TAG, "Purchase signature verification FAILED, skipped: " + purchaseDataList.get(i));
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continueToken != null && continueToken.length() > 0);
        } catch (Exception e) {
            Log.e(TAG, "Error querying owned items", e);
            return IABHELPER_REMOTE_EXCEPTION;
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        m_Handler.post(new Runnable() {
            public void run() {
                int response;
                try {
                    // Consumes by the purchase's token; any exception, such as a null m_Service
                    // before set-up, becomes IABHELPER_REMOTE_EXCEPTION.
                    response = m_Service.consumePurchase(API_VERSION, m_Context.getPackageName(), purchase.getToken());
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Consumed " + purchase.getSku() + ", response " + response);
                // This listener takes the purchase first and the result second, the reverse of the
                // other listeners.
                listener.onConsumeFinished(purchase, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Opens the store's purchase screen; its answer comes back through handleActivityResult.
     */
    void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, final OnIabPurchaseFinishedListener listener) {
        int response;
        try {
            // The last argument is the developer payload, always empty here.
            Bundle buyIntentBundle = m_Service.getBuyIntent(API_VERSION, m_Context.getPackageName(), sku, itemType, "");
            response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The pending state is recorded before the purchase screen starts, so
                // handleActivityResult can recognise the answer by its request code.
                m_RequestCode = requestCode;
                m_PurchasingItemType = itemType;
                m_PurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch the purchase flow", e);
            response = IABHELPER_SEND_INTENT_FAILED;
        }
        // Reached on a non-zero buy-intent code, which is passed on, or on an exception, which
        // gives IABHELPER_SEND_INTENT_FAILED; the listener gets a null purchase.
        final IabResult result = new IabResult(response, "Unable to buy item " + sku);
        m_Handler.post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /**
     * Takes the purchase screen's answer; returns false for a request this helper did not start.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is taken and cleared first, so a second result with the same code returns
        // false instead of notifying twice.
        if (requestCode != m_RequestCode || m_PurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = m_PurchaseListener;
        m_PurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra counts as 0; no data at all gives IABHELPER_BAD_RESPONSE.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Any incomplete answer fails: RESULT_CANCELED with code 0 reports USER_CANCELED (1),
        // while a non-zero service code is reported as it is.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null || dataSignature == null) {
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed.");
        } else if (!verifyPurchase(purchaseData, dataSignature)) {
            // The signature does not verify against m_PublicKey, so no Purchase is created.
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                // The item type comes from the launch that started this purchase; JSON that does
                // not parse gives IABHELPER_BAD_RESPONSE.
                purchase = new Purchase(m_PurchasingItemType, purchaseData, dataSignature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded from Base64 X.509 form on every check; a malformed key or
            // signature, or null input, throws and yields false, so the purchase is rejected.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
