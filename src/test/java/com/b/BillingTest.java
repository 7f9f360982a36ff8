/*
 * Robolectric tests of MainActivity's billing bridge. A shadow records JniWrapper calls as
 * strings, and the IabHelper store is cleared and then primed with SKU details, owned purchases,
 * failing queries or a paid purchase. The tests read the recorded nativeBilling calls and the
 * GameEngine log lines to check order, batching and busy-state rules. The main looper is idled so
 * posted billing work can finish.
 */
package com.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.engine.billing.IabHelper;
import com.engine.billing.Purchase;
import com.engine.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJniWrapper.class)
public class BillingTest {

    private MainActivity activity;

    @Before
    public void launch() {
        // Both static stores are reset before the activity is built, so state from an earlier test
        // can't leak in.
        ShadowJniWrapper.reset();
        IabHelper.clearStore();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Keeps only calls whose text starts with nativeBilling, such as nativeBillingInfo and
     * nativeBilling, in order, so other native calls from the activity don't change the counts.
     */
    private List<String> billingCalls() {
        List<String> calls = new ArrayList<String>();
        for (String call : ShadowJniWrapper.calls()) {
            if (call.startsWith("nativeBilling")) {
                calls.add(call);
            }
        }
        return calls;
    }

    /**
     * Collects GameEngine-tag messages with the prefix in logged order; the helper logs its own
     * queries there, which lets tests see batch sizes and consumes.
     */
    private List<String> log(String prefix) {
        List<String> lines = new ArrayList<String>();
        ShadowLog.getLogsForTag("GameEngine").forEach(item -> {
            if (item.msg.startsWith(prefix)) {
                lines.add(item.msg);
            }
        });
        return lines;
    }

    /**
     * The idle lets setup work posted to the main looper finish before the test goes on.
     */
    private void initBilling() {
        activity.initBilling();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setupMakesBillingAvailableOnceAndRunsAKeptRequest() {
        IabHelper.addSkuDetails(new SkuDetails("gold", "$1", "USD", 0.99f));
        // A request made before setup is kept and runs once setup finishes, which gives the single
        // nativeBillingInfo asserted next.
        activity.requestBillingInfo(new String[] { "gold" });
        assertFalse(activity.isBillingAvailable());
        initBilling();
        assertTrue(activity.isBillingAvailable());
        assertEquals(List.of("nativeBillingInfo true [gold] [$1] [USD] [0.99]"), billingCalls());
        // A second initBilling only logs an error, and a later request adds a second call.
        activity.initBilling();
        assertEquals(1, log("initBilling failed: billing is already inited").size());
        activity.requestBillingInfo(new String[] { "gold" });
        ShadowLooper.idleMainLooper();
        assertEquals(2, billingCalls().size());
    }

    @Test
    public void pricesOfTwentySkusComeInTwoBatches() {
        String[] skus = new String[20];
        for (int i = 0; i < skus.length; i++) {
            skus[i] = "sku" + i;
        }
        IabHelper.addSkuDetails(new SkuDetails("sku3", "$3", "USD", 3f));
        IabHelper.addSkuDetails(new SkuDetails("sku17", "17 EUR", "EUR", 17f));
        initBilling();
        activity.requestBillingInfo(skus);
        ShadowLooper.idleMainLooper();

        // The query with 0 skus comes from setup; the 20 skus then go in batches of 15 and 5, yet
        // native gets one combined call.
        assertEquals(List.of("IabHelper.queryInventoryAsync 0 skus", "IabHelper.queryInventoryAsync 15 skus",
                "IabHelper.queryInventoryAsync 5 skus"), log("IabHelper.queryInventoryAsync"));
        List<String> calls = billingCalls();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("nativeBillingInfo true [sku0, sku1, sku2, sku3,"));
        // Skus with no details come back in input order with an empty price and currency and 0.0
        // amount.
        assertTrue(calls.get(0).contains("[, , , $3, , , , , , , , , , , , , , 17 EUR, , ]"));
        assertTrue(calls.get(0).contains("[, , , USD, , , , , , , , , , , , , , EUR, , ]"));
        assertTrue(calls.get(0).endsWith("[0.0, 0.0, 0.0, 3.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 17.0, 0.0, 0.0]"));
    }

    @Test
    public void failedPriceQueryReportsFailureAndClearsTheState() {
        initBilling();
        activity.requestBillingInfo(new String[] { "gold" });
        // Runs one task so the request has started before queries are made to fail; native then
        // gets false with null prices, and the later purchase is reported unpaid rather than
        // refused, which shows the busy state was cleared.
        shadowOf(Looper.getMainLooper()).runOneTask();
        IabHelper.failQueries(true);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("nativeBillingInfo false [gold] [null] [null] [0.0]"), billingCalls());
        activity.sendBillingRequest("gold");
        ShadowLooper.idleMainLooper();
        assertEquals("nativeBilling false gold  ", billingCalls().get(1));
    }

    @Test
    public void failedInventoryQueryEndsTheLookup() {
        initBilling();
        // The lookup made while queries fail produces no nativeBilling call; only the lookup after
        // failures stop is reported, with empty price fields.
        IabHelper.failQueries(true);
        activity.requestBillingInfo(new String[] { "gold" });
        ShadowLooper.idleMainLooper();
        IabHelper.failQueries(false);
        activity.requestBillingInfo(new String[] { "gold" });
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("nativeBillingInfo true [gold] [] [] [0.0]"), billingCalls());
    }

    @Test
    public void ownedItemsAreConsumedBeforeThePriceLookup() {
        // The owned purchase is consumed after the setup query and before the two-sku price query,
        // and only one info call results.
        IabHelper.addOwnedPurchase(new Purchase("gold", "{}", "sig"));
        initBilling();
        activity.requestBillingInfo(new String[] { "gold", "gems" });
        ShadowLooper.idleMainLooper();
        List<String> lines = log("IabHelper.");
        assertEquals(List.of("IabHelper.queryInventoryAsync 0 skus", "IabHelper.consume gold",
                "IabHelper.queryInventoryAsync 2 skus"), lines);
        assertEquals(1, billingCalls().size());
    }

    @Test
    public void purchasesAreUnpaidUnlessPaidAndOneAtATime() {
        initBilling();
        // With no paid purchase queued, the request is reported false with empty data and
        // signature.
        activity.sendBillingRequest("gold");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("nativeBilling false gold  "), billingCalls());

        // The queued purchase is reported true with its JSON and signature; the overlapping second
        // request is only logged as refused, and the purchase is consumed once.
        IabHelper.payNextPurchase(new Purchase("gold", "{\"productId\":\"gold\"}", "signed"));
        activity.sendBillingRequest("gold");
        activity.sendBillingRequest("gold");
        ShadowLooper.idleMainLooper();
        assertEquals("nativeBilling true gold {\"productId\":\"gold\"} signed", billingCalls().get(1));
        assertEquals(1, log("sendBillingRequest failed: another sendBillingRequest in progress").size());
        assertEquals(1, log("IabHelper.consume gold").size());

        activity.requestBillingInfo(new String[] { "gold" });
        // A purchase during a price lookup is refused; once the lookup ends, a purchase with
        // nothing queued is unpaid again, as the fourth recorded call.
        activity.sendBillingRequest("gold");
        assertEquals(1, log("sendBillingRequest failed: requestBillingInfo already in progress").size());
        ShadowLooper.idleMainLooper();
        activity.sendBillingRequest("gold");
        ShadowLooper.idleMainLooper();
        assertEquals("nativeBilling false gold  ", billingCalls().get(3));
    }

    @Test
    public void accountNameIsTheFirstGoogleAccount() {
        // With no accounts the name is empty; a non-Google account is skipped even when it was
        // added first.
        assertEquals("", activity.getAccountName());
        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("player@other", "com.other"));
        shadowOf(accounts).addAccount(new Account("player@gmail.com", "com.google"));
        assertEquals("player@gmail.com", activity.getAccountName());
    }
}
