// Stand-in for the store's in-app billing service (API 3), which can't be had here. It sells the
// products it is started with, owns nothing until a purchase is recorded, signs purchase data
// with a key of its own, and its buy screen answers that the user cancelled unless told before
// that the next purchase is paid. Only a test's own call records a purchase or a payment.
package host;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore extends IInAppBillingService.Stub {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final List<String> products;
    private final KeyPair key;
    /** product id to its purchase data */
    private final Map<String, String> owned = new LinkedHashMap<>();
    private boolean payNext;

    public BillingStore(Context context, String... products) throws Exception {
        this.context = context;
        this.products = Arrays.asList(products);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        key = generator.generateKeyPair();
    }

    /** The Base64 public key that verifies this store's signatures. */
    public String publicKey() {
        return Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** A test's own call: the next buy screen is paid. */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    /** A test's own call: the user owns this product, bought earlier. */
    public synchronized String recordPurchase(String sku, String developerPayload) throws JSONException {
        String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", UUID.randomUUID().toString()).toString();
        owned.put(sku, data);
        return data;
    }

    public synchronized List<String> ownedProducts() {
        return new ArrayList<>(owned.keySet());
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    /** What the buy screen started from a buy intent answers when it closes. */
    public synchronized Instrumentation.ActivityResult answerBuyScreen(Intent buyScreen) throws JSONException {
        Intent data = new Intent();
        if (!payNext) {
            data.putExtras(response(USER_CANCELED));
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        payNext = false;
        String purchase = recordPurchase(buyScreen.getStringExtra("sku"), buyScreen.getStringExtra("developerPayload"));
        data.putExtras(response(OK));
        data.putExtra("INAPP_PURCHASE_DATA", purchase);
        data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the inapp type is supported here, so subs always gets BILLING_UNAVAILABLE (3),
        // while the real API 3 service also answers OK for subscriptions.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.contains(sku)) {
                // Prices come from list position, not from settings for each product: the second
                // product given to the constructor costs 120 * 2 = ¥240, which is 240000000
                // micros.
                int yen = 120 * (products.indexOf(sku) + 1);
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "¥" + yen)
                            .put("price_amount_micros", yen * 1000000L).put("price_currency_code", "JPY")
                            .put("title", sku).put("description", sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.contains(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        if (owned.containsKey(sku)) {
            return response(ITEM_ALREADY_OWNED);
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (String data : owned.values()) {
            signatures.add(sign(data));
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> purchase : owned.entrySet()) {
            if (purchase.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
