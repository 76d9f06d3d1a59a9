/*
 * Runs BillingHelper against SamsungIapHelper under Robolectric, covering store setup, price
 * lookups, the account-then-payment purchase flow, restore and exit. The catalogue, the owned
 * list, j's call log and the helper singleton are all static, so each test clears them first and
 * disposes BillingHelper afterwards. Store presence is set through the shadow PackageManager, and
 * screen answers are fed back with receiveResult. Work posted to the main looper runs only when
 * idle() drains it.
 */
package com.lansaria.ttf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.analytics.tracking.android.EasyTracker;
import com.lansaria.ttf.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * Key of the catalogue entries; BillingHelper must ask for this group for prices to be found.
     */
    private static final String GROUP = "100000102275";

    private Application app;
    private TapTheFrog2Activity activity;

    @Before
    public void clear()
    {
        app = RuntimeEnvironment.getApplication();
        SamsungIapHelper.catalogue.clear();
        SamsungIapHelper.owned.clear();
        j.calls.clear();
    }

    @After
    public void stop()
    {
        BillingHelper.dispose();
    }

    private void installStore()
    {
        // Registers a package under the store's name so isInstalledIapPackage finds it.
        PackageInfo info = new PackageInfo();
        info.packageName = SamsungIapHelper.STORE_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds the activity through create, start and resume, then drains the looper so posted init
     * and item-list callbacks run before any assertion.
     */
    private void open()
    {
        activity = Robolectric.buildActivity(TapTheFrog2Activity.class).setup().get();
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastMessage()
    {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String sku(int index)
    {
        return BillingHelper.getSku(index).sku;
    }

    /**
     * Builds one catalogue entry in the shape ItemVO parses; the values are inserted unescaped.
     */
    private static String item(String sku, String price)
    {
        return "{\"itemId\":\"" + sku + "\",\"itemPriceString\":\"" + price + "\"}";
    }

    @Test
    public void initFollowsTheStoreState()
    {
        // With no store installed, opening is expected to start a market VIEW page for the store
        // package.
        open();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith(SamsungIapHelper.STORE_PACKAGE));
        BillingHelper.dispose();

        installStore();
        // Installed but disabled, so isValidIapPackage fails and the invalid-package dialog is
        // expected.
        app.getPackageManager().setApplicationEnabledSetting(SamsungIapHelper.STORE_PACKAGE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        open();
        assertEquals(app.getString(R.string.invalid_iap_package), lastMessage());
        BillingHelper.dispose();

        // Enabled again, but bindService now returns false, so the bind listener gets -1 and the
        // bind-failed message is expected.
        shadowOf(app).declareActionUnbindable(SamsungIapHelper.SERVICE_ACTION);
        app.getPackageManager().setApplicationEnabledSetting(SamsungIapHelper.STORE_PACKAGE,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        open();
        assertEquals(app.getString(R.string.msg_iap_service_bind_failed), lastMessage());
    }

    @Test
    public void boundStoreFillsPricesAndLookupsHoldTheirBounds() throws Exception
    {
        installStore();
        // The second entry fails JSON parsing and is skipped, so only index 0 gets a price.
        SamsungIapHelper.catalogue.put(GROUP, Arrays.asList(item("000001010722", "0,99 \u20ac"), "not json"));
        open();
        // The euro sign is expected to come back as the word Euro, in UTF-8 bytes.
        assertArrayEquals("0,99 Euro".getBytes("UTF-8"), BillingHelper.getPrices(0));
        assertNull(BillingHelper.getPrices(1));
        assertNull(BillingHelper.getSku(-1));
        // Index 7 is the first out of range, while 6 is valid, as getIndex shows next.
        assertNull(BillingHelper.getSku(7));
        assertEquals(6, BillingHelper.getIndex("000001010730"));
        assertEquals(-1, BillingHelper.getIndex("unknown"));
    }

    /** Buys the item at index 3 up to the store's payment screen, which it returns. */
    private Intent buyUpToPayment()
    {
        installStore();
        open();
        // The second argument, 2, reappears as the number in the engine call. A progress dialog is
        // expected, and the account screen opens before any payment.
        BillingHelper.doBuy(3, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent account = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SamsungIapHelper.STORE_PACKAGE + ".Account", account.getComponent().getClassName());
        // Account accepted. The looper is drained before checking that the payment screen names
        // item 3.
        shadowOf(activity).receiveResult(account, Activity.RESULT_OK, null);
        idle();
        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(sku(3), payment.getStringExtra("ITEM_ID"));
        return payment;
    }

    /**
     * Answers the payment screen with the given code, status and error. RESULT_OBJECT always names
     * item 3 and payment P-1.
     */
    private void answer(Intent payment, int resultCode, int status, String error)
    {
        Intent result = new Intent().putExtra("STATUS_CODE", status).putExtra("ITEM_ID", sku(3))
                .putExtra("ERROR_STRING", error)
                .putExtra("RESULT_OBJECT", "{\"itemId\":\"" + sku(3) + "\",\"paymentId\":\"P-1\"}");
        shadowOf(activity).receiveResult(payment, resultCode, result);
    }

    @Test
    public void paidPurchaseReachesEngineAndAnalytics()
    {
        // RESULT_OK with status 0 is the paid case. The engine gets buy 3 2, and logEvent is
        // expected to send the SKU as action and P-1 as label.
        answer(buyUpToPayment(), Activity.RESULT_OK, 0, null);
        assertEquals(Arrays.asList("buy 3 2"), j.calls);
        BillingHelper.logEvent("purchase");
        assertArrayEquals(new String[] { "purchase", sku(3), "P-1" }, EasyTracker.getTracker().lastEvent);
    }

    @Test
    public void unpaidPaymentResultsShowWhy()
    {
        // Status -1003 is expected to count as bought even with RESULT_CANCELED.
        answer(buyUpToPayment(), Activity.RESULT_CANCELED, -1003, null);
        assertEquals(Arrays.asList("buy 3 2"), j.calls);

        // Each buyUpToPayment opens a fresh activity. A non-zero status shows its error string.
        answer(buyUpToPayment(), Activity.RESULT_OK, 1, "Card declined");
        assertEquals("Card declined", lastMessage());

        answer(buyUpToPayment(), Activity.RESULT_CANCELED, 1, null);
        assertEquals(app.getString(R.string.dlg_msg_payment_cancelled), lastMessage());
        // Only the -1003 answer reached the engine, and item 3 was never added to owned.
        assertEquals(1, j.calls.size());
        assertFalse(SamsungIapHelper.owned.contains(sku(3)));
    }

    @Test
    public void cancelledAccountShowsDialog()
    {
        installStore();
        open();
        BillingHelper.doBuy(0, 1);
        Intent account = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the account screen is expected to end the flow with the
        // authentication-cancelled message, and no payment screen opens.
        shadowOf(activity).receiveResult(account, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.msg_authentication_has_been_cancelled),
                lastMessage());
    }

    @Test
    public void restoreHandsBackOwnedNonConsumables()
    {
        installStore();
        open();
        // Index 0 is owned but not handed back, and the unknown SKU is ignored; only index 4
        // reaches the engine, with number 1.
        SamsungIapHelper.owned.addAll(Arrays.asList(sku(0), sku(4), "unknown"));
        BillingHelper.restore();
        assertEquals(Arrays.asList("buy 4 1"), j.calls);
    }

    @Test
    public void exitStopsTheStoreTaskAndDropsIt() throws Exception
    {
        installStore();
        SamsungIapHelper.catalogue.put(GROUP, Arrays.asList(item("000001010730", "5 X")));
        open();
        SamsungIapHelper before = SamsungIapHelper.getInstance(activity, 0);
        // The catalogue changes to 7 Y before doBuy. exitGame then disposes the helper, which
        // removes posted callbacks and clears the singleton. So after idle the price is still 5 X,
        // and getInstance builds a new helper.
        SamsungIapHelper.catalogue.put(GROUP, Arrays.asList(item("000001010730", "7 Y")));
        BillingHelper.doBuy(1, 1);
        TapTheFrog2Activity.exitGame();
        idle();
        assertArrayEquals("5 X".getBytes("UTF-8"), BillingHelper.getPrices(6));
        assertTrue(activity.isFinishing());
        assertNotSame(before, SamsungIapHelper.getInstance(activity, 0));
    }
}
