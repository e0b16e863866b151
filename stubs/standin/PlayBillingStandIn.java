package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's Google Play billing service (not here), kept in memory. Billing is
 * supported, nothing is owned and every buy is answered "user cancelled" (unpaid). Only a test's
 * own call changes that: own() adds an owned in-app purchase, allowBuy() lets a buy go on to the
 * purchase screen. consumePurchase removes an owned purchase. No subscription is ever owned.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
    final Context m_Context;
    final Map<String, String[]> m_Owned = new LinkedHashMap<String, String[]>();
    boolean m_BuyAllowed;

    public PlayBillingStandIn(Context context) {
        m_Context = context;
    }

    public void own(String purchaseJson, String signature) throws Exception {
        JSONObject purchase = new JSONObject(purchaseJson);
        m_Owned.put(purchase.getString("purchaseToken"), new String[] {purchase.getString("productId"), purchaseJson, signature});
    }

    public void allowBuy(boolean allowed) {
        m_BuyAllowed = allowed;
    }

    public boolean owns(String sku) {
        for (String[] purchase : m_Owned.values())
            if (purchase[0].equals(sku)) return true;
        return false;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", m_BuyAllowed ? 0 : 1);
        if (m_BuyAllowed) {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // continuationToken is ignored and none is returned, so all purchases come in one answer,
        // whereas Play's service can page them.
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        if (type.equals("inapp")) {
            for (String[] purchase : m_Owned.values()) {
                skus.add(purchase[0]);
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return m_Owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
