/*
 * Runs the in-app purchase bridge end to end on the JVM. BillingStore answers the store's billing
 * bind, a real PurchaseService answers the app's own bind, and PurchaseAndroid is called on
 * EngineThread. initialize must come first: product requests are refused until Initialize has
 * started the service and the main looper has been idled. buy then plays the store's buy screen by
 * hand and feeds the store's answer into PurchaseActivity's onActivityResult, so each test can
 * read what the engine sees afterwards.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PurchaseService;
import com.telvaza.app.purchase.PurchaseActivity;
import com.telvaza.app.purchase.PurchaseAndroid;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(HostRunner.class)
public class PurchaseTest {
    private Activity activity;
    private BillingStore store;
    /**
     * Kept so initialize can deliver the started command to the same instance whose binder was
     * registered for the app's bind.
     */
    private ServiceController<PurchaseService> service;
    private PurchaseAndroid purchase;

    /**
     * Bind callbacks and work posted by the purchase code only run when the main looper is idled,
     * so tests call this after each step that posts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host part: binds the store for PurchaseService, and PurchaseService for the app. */
    @Before
    public void bindServices() throws Exception {
        activity = MauiNativeActivityTest.launch().get();
        // The bound flag is static and would carry over between tests in the same JVM, so it is
        // reset to make each test bind afresh.
        ReflectionHelpers.setStaticField(PurchaseAndroid.class, "serviceBound_", false);
        // The store offers exactly these two SKUs; gem_999, used in the last test, is not among
        // them.
        store = new BillingStore(activity, "gem_100", "gem_500");
        ShadowApplication app = shadowOf(activity.getApplication());
        // Robolectric answers bindService for the store's billing intent with the fake's binder,
        // so PurchaseService talks to BillingStore.
        app.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        Intent own = new Intent().setClassName(activity.getPackageName(), PurchaseService.class.getName());
        service = Robolectric.buildService(PurchaseService.class, own).create();
        // Registers the real service's binder, so the app's bindService to its own package reaches
        // this instance.
        app.setComponentNameAndServiceForBindServiceForIntent(own, own.getComponent(), service.get().onBind(own));
        purchase = new PurchaseAndroid(activity);
    }

    private void initialize() throws Exception {
        // Before Initialize, a product request must fail rather than queue.
        EngineThread.run(() -> assertFalse(purchase.ProductsRequest("gem_100")));
        assertTrue(purchase.Initialize());
        // Initialize only records a startService call; the test hands that intent to the
        // controller's instance as command start id 1.
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 1);
        // Lets the binding and product fetch finish before products are asked for again.
        idle();
        EngineThread.run(() -> assertTrue(purchase.ProductsRequest("gem_100,gem_500")));
    }

    /** The engine buys; PurchaseActivity runs the store's buy screen, then closes. */
    private void buy(String sku) throws Exception {
        EngineThread.run(() -> assertTrue(purchase.BuyProductItem(sku)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
        // setup runs create, start and resume, and this is where the screen launches the store's
        // buy intent sender.
        ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class, started).setup();
        idle();
        assertEquals(1001, shadowOf(screen.get()).getLastIntentSenderRequest().requestCode);
        // The store's PendingIntent travels in the BUY_INTENT entry of the BUNDLE extra. Its saved
        // intent is what the fake screen judges.
        PendingIntent buyIntent = started.getBundleExtra("BUNDLE").getParcelable("BUY_INTENT");
        // The answer is a cancel unless payNextPurchase was called first.
        Instrumentation.ActivityResult answer = store.answerBuyScreen(shadowOf(buyIntent).getSavedIntent());
        // onActivityResult is protected, so it is called by reflection with the same request code
        // 1001 that the screen used.
        ReflectionHelpers.callInstanceMethod(screen.get(), "onActivityResult", ClassParameter.from(int.class, 1001),
                ClassParameter.from(int.class, answer.getResultCode()), ClassParameter.from(Intent.class, answer.getResultData()));
        assertTrue(screen.get().isFinishing());
        // Tearing the screen down and idling delivers the result posted back to the bridge.
        screen.pause().stop().destroy();
        idle();
    }

    @Test
    public void productsAndBillingSupport() throws Exception {
        initialize();
        EngineThread.run(() -> {
            assertTrue(purchase.IsBillingSupported());
            assertEquals(2, purchase.GetProductCount());
            // Index 1 maps to gem_500, the second SKU in the request.
            assertEquals("gem_500", new JSONObject(purchase.GetProductData(1)).getString("productId"));
            assertTrue(purchase.SetDeveloperPayload("user-7"));
        });
    }

    @Test
    public void buyScreenCancelledByDefault() throws Exception {
        initialize();
        buy("gem_100");
        EngineThread.run(() -> {
            assertTrue(purchase.IsActivityReceive());
            // Response code 1 is the billing user-cancel code. A cancel leaves empty purchase data
            // and nothing owned.
            assertEquals(1, purchase.GetResponseCode());
            assertTrue(purchase.IsCancel());
            assertFalse(purchase.IsError());
            assertEquals("", purchase.GetPurchaseData());
        });
        assertTrue(store.ownedProducts().isEmpty());
    }

    @Test
    public void paidPurchaseIsReportedConfirmedAndConsumed() throws Exception {
        initialize();
        // The payload set here must reappear as developerPayload in the purchase JSON.
        EngineThread.run(() -> assertTrue(purchase.SetDeveloperPayload("user-7")));
        store.payNextPurchase();
        buy("gem_500");
        // A lambda can only capture effectively final locals, so the purchase data and signature
        // leave EngineThread through this array.
        String[] data = new String[2];
        EngineThread.run(() -> {
            assertTrue(purchase.IsActivityReceive());
            assertEquals(0, purchase.GetResponseCode());
            assertFalse(purchase.IsCancel());
            assertFalse(purchase.IsError());
            data[0] = purchase.GetPurchaseData();
            data[1] = purchase.GetDataSignature();
            // Clearing the receive flag lets the engine tell this result apart from the next one.
            purchase.ClearReciveFlag();
            assertFalse(purchase.IsActivityReceive());
        });
        JSONObject bought = new JSONObject(data[0]);
        assertEquals("gem_500", bought.getString("productId"));
        assertEquals("user-7", bought.getString("developerPayload"));
        // The signature must verify against the fake store's public key over the exact purchase
        // JSON string.
        assertTrue(PurchaseActivity.verifyPurchase(store.publicKey(), data[0], data[1]));

        String token = bought.getString("purchaseToken");
        EngineThread.run(() -> {
            assertTrue(purchase.ConfirmPurchase());
            assertEquals(data[0], purchase.GetPurchaseData());
            // A second buy of gem_500 fails while the first purchase is still owned.
            assertFalse(purchase.BuyProductItem("gem_500"));
            assertTrue(purchase.ConsumePurchase(token));
            // Consuming the same token twice fails, because the first consume removed the
            // purchase.
            assertFalse(purchase.ConsumePurchase(token));
        });
        assertTrue(store.ownedProducts().isEmpty());
    }

    @Test
    public void deleteAllTransactionsConsumesEveryPurchase() throws Exception {
        // Purchases are recorded before initialize, so they are already owned when the service
        // first queries the store.
        store.recordPurchase("gem_100", "");
        store.recordPurchase("gem_500", "");
        initialize();
        EngineThread.run(() -> purchase.DeleteAllTransactions());
        assertEquals(Collections.emptyList(), store.ownedProducts());
    }

    @Test
    public void closedWithoutResultReturnsToGame() throws Exception {
        initialize();
        EngineThread.run(() -> assertTrue(purchase.BuyProductItem("gem_100")));
        // The screen is destroyed without any result delivered.
        Robolectric.buildActivity(PurchaseActivity.class, shadowOf(activity).getNextStartedActivity()).setup().pause().stop().destroy();
        Intent started;
        // Other activities may have been started first, so the loop skips ahead to the first one
        // with the launcher category.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(new ComponentName(activity, "com.calrivan.Vision.MauiNativeActivity"), started.getComponent());
    }

    @Test
    public void unknownProductGivesNoBuyIntent() throws Exception {
        initialize();
        EngineThread.run(() -> assertFalse(purchase.BuyProductItem("gem_999")));
        // No buy screen is started for a SKU the store does not offer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
