/*
 * Runs IABWrapper against PlayBillingStandIn inside Robolectric and checks the messages it sends
 * to Unity, read through Host.sent(). Each test binds a store or none, loads the same two products
 * with a fresh RSA key, and then drives set-up, buying or restoring. sent() is read as the full
 * list so far, so later assertions index into it; e.g. get(1) is the message after READY.
 */
package com.PelteTo;

import static com.zenbevio.plugin.Host.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.zenbevio.plugin.overrideActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import standin.PlayBillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Product descriptions given to LoadProductList; in the tests below, coins ends up consumed
     * while no_ads stays owned.
     */
    static final String COINS = "{\"productId\":\"coins\",\"productType\":0,\"itemId\":\"c\",\"consumable\":1,\"itemPrice\":0.99}";
    static final String NO_ADS = "{\"productId\":\"no_ads\",\"productType\":0,\"itemId\":\"n\",\"consumable\":2,\"itemPrice\":2.99}";
    /**
     * The exact messages expected when set-up loads both products and when a buy fails.
     */
    static final String READY = "ADAppstoreManager.OnMarketReadyToUse({\"coins\":\"0.99_$0.99_USD\",\"no_ads\":\"2.99_$2.99_USD\"})";
    static final String FAIL = "ADAppstoreManager.OnMarketPurchaseDidFail(Cannot buy the item)";

    Application app;
    overrideActivity player;
    PlayBillingStandIn store;
    /**
     * A new 1024-bit RSA pair for each test; its public key goes to AppstoreInit and its private
     * key signs purchases.
     */
    KeyPair key;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildActivity(overrideActivity.class).setup().get();
        store = new PlayBillingStandIn(app);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        key = generator.generateKeyPair();
    }

    void bindStore(PlayBillingStandIn service) {
        // Binding lets IabHelper's bindService reach the given store; tests that skip it leave
        // set-up with no billing service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), service);
    }

    IABWrapper storeWithProducts() {
        IABWrapper wrapper = new IABWrapper();
        // Store type 0 is AppstoreType.GooglePlay by ordinal; the key is passed as unwrapped
        // Base64 of its X.509 encoding, the form IabHelper decodes.
        wrapper.AppstoreInit(0, Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
        wrapper.LoadProductList("[" + COINS + "," + NO_ADS + "]");
        sent();
        return wrapper;
    }

    String[] signed(String sku, KeyPair signer) throws Exception {
        // Builds purchase JSON with the token tok-SKU and signs it with SHA1withRSA, the algorithm
        // IabHelper verifies with; a signer other than key gives a signature that fails.
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok-" + sku + "\"}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes("UTF-8"));
        return new String[] {json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)};
    }

    @Test
    public void productListGivenBeforeSetUpIsLoadedWhenItEnds() {
        bindStore(store);
        IABWrapper wrapper = storeWithProducts();
        assertEquals(Arrays.asList(READY), sent());
        assertTrue(wrapper.ProductListLoaded());
    }

    @Test
    public void noBillingServiceLeavesTheListPending() {
        // Without bindStore no billing service answers, so set-up fails, nothing is sent and the
        // list stays unloaded.
        IABWrapper wrapper = storeWithProducts();
        assertEquals(Arrays.asList(), sent());
        assertFalse(wrapper.ProductListLoaded());
    }

    @Test
    public void failedInventoryQueryReportsMarketNotAvailable() {
        bindStore(new PlayBillingStandIn(app) {
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle answer = new Bundle();
                // A non-zero getPurchases code fails the inventory query, which turns into
                // OnMarketNotAvailable instead of the ready message.
                answer.putInt("RESPONSE_CODE", 6);
                return answer;
            }
        });
        storeWithProducts();
        assertEquals(Arrays.asList("ADAppstoreManager.OnMarketNotAvailable()"), sent());
    }

    @Test
    public void unpaidBuyFails() {
        bindStore(store);
        // The store has not been told to allow buying, so the buy fails after the ready message.
        storeWithProducts().BuyProduct(COINS);
        assertEquals(Arrays.asList(READY, FAIL), sent());
    }

    @Test
    public void paidPurchaseSucceedsOnlyWithTheRightSignature() throws Exception {
        bindStore(store);
        IABWrapper wrapper = storeWithProducts();
        store.allowBuy(true);
        String[] purchase = signed("coins", key);
        // The purchase is placed in the store so that consuming it after a successful buy shows up
        // in owns().
        store.own(purchase[0], purchase[1]);
        wrapper.BuyProduct(COINS);
        // IABWrapper launches the purchase screen with request code 10001, and the result
        // delivered below must use the same code.
        assertEquals(10001, shadowOf(player).getNextStartedActivityForResult().requestCode);
        player.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]));
        String success = sent().get(1);
        // The payload is the text between the first '(' and the final character, parsed as the
        // JSON item.
        JSONObject item = new JSONObject(success.substring(success.indexOf('(') + 1, success.length() - 1));
        assertTrue(success.startsWith("ADAppstoreManager.OnMarketPurchaseDidSuccess("));
        assertEquals("coins", item.getString("productId"));
        assertEquals(purchase[0], item.getJSONObject("PaymentTransaction").getString("receipt"));
        assertEquals(purchase[1], item.getJSONObject("PaymentTransaction").getString("signature"));
        // A successful coins buy is consumed, so the store no longer owns it.
        assertFalse(store.owns("coins"));

        // Signed by a newly generated pair, so the signature does not match key and the buy is
        // reported as failed.
        String[] forged = signed("coins", KeyPairGenerator.getInstance("RSA").generateKeyPair());
        wrapper.BuyProduct(COINS);
        player.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", forged[0]).putExtra("INAPP_DATA_SIGNATURE", forged[1]));
        assertEquals(FAIL, sent().get(2));
    }

    @Test
    public void ownedItemsAreConsumedRestoredAndNotBoughtAgain() throws Exception {
        String[] coins = signed("coins", key), noAds = signed("no_ads", key);
        // Both items are owned before binding, so set-up's inventory query finds them, and coins
        // is consumed while the products load.
        store.own(coins[0], coins[1]);
        store.own(noAds[0], noAds[1]);
        bindStore(store);
        IABWrapper wrapper = storeWithProducts();
        assertFalse(store.owns("coins"));

        wrapper.BuyProduct(NO_ADS);
        // Buying the already owned no_ads starts no purchase screen and reports success directly.
        assertNull(shadowOf(player).getNextStartedActivityForResult());
        assertTrue(sent().get(1).startsWith("ADAppstoreManager.OnMarketPurchaseDidSuccess({\"productType\":0,\"productId\":\"no_ads\""));
        wrapper.RestorePurchase();
        // The regex keeps only the JSON between OnMarketPurchaseRestore( and the closing
        // parenthesis.
        JSONObject restored = new JSONObject(sent().get(2).replaceFirst("^ADAppstoreManager.OnMarketPurchaseRestore\\((.*)\\)$", "$1"));
        assertEquals("[\"no_ads\"]", restored.getJSONArray("ProductIds").toString());
        assertEquals(noAds[0], restored.getJSONArray("Receipts").getString(0));
        assertEquals(noAds[1], restored.getJSONArray("Signatures").getString(0));
    }

    @Test
    public void restoreWithNothingOwnedSendsAnEmptyObject() {
        bindStore(store);
        storeWithProducts().RestorePurchase();
        // With nothing owned, the restore message carries an empty object rather than empty
        // arrays.
        assertEquals("ADAppstoreManager.OnMarketPurchaseRestore({})", sent().get(1));
    }
}
