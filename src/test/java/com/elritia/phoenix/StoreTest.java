/*
 * Tests of DDStoreGoogle covering product setup and price formatting, orphaned products, the
 * purchase flow and its native calls, consume and acknowledge, micros conversion, and retrying
 * when billing is unavailable. The store advances one step per Host.frame, so tests run a fixed
 * number of frames and then read the private m_storeState field. Products and purchase outcomes
 * are configured on BillingClient, and native calls are read back from CALLS as "name:arg,arg"
 * strings. The default locale is set to US for each test and restored afterwards.
 */
package com.elritia.phoenix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

import static com.elritia.phoenix.NativeShadows.CALLS;
import static com.elritia.phoenix.NativeShadows.called;
import static com.elritia.phoenix.NativeShadows.count;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    private DDStoreGoogle mStore;

    @Before
    public void setUp()
    {
        // Prices format for the US until a test changes the locale.
        Locale.setDefault(Locale.US);
        Host.start();
        // Prices are in micros: 990000 is 0.99 and 4990000 is 4.99.
        BillingClient.putProduct("coins", "$0.99", "USD", 990000);
        BillingClient.putProduct("gems", "$4.99", "USD", 4990000);
        mStore = DDStoreGoogle.getInstance();
    }

    @After
    public void tearDown()
    {
        Locale.setDefault(DEFAULT_LOCALE);
    }

    private int state()
    {
        return ReflectionHelpers.getField(mStore, "m_storeState");
    }

    private void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            Host.frame();
        }
    }

    private void setUpStore()
    {
        // "Coins" is given in mixed case, yet getProductID(0) reads "coins" below.
        mStore.setupProducts(7, new String[] {"Coins", "gems"});
        // Four frames take the store from its start to fully initialised.
        frames(4);
        assertEquals(DDStore.STORE_STATE_FULLY_INITIALISED, state());
    }

    private String[] validated(String productID)
    {
        // The reduce keeps the last matching call, whose arguments are split on commas. If nothing
        // matched, the next line throws a NullPointerException.
        String call = CALLS.stream().filter(c -> c.startsWith("nativeValidatePurchase:" + productID + ",")).reduce((a, b) -> b).orElse(null);
        return call.substring(call.indexOf(':') + 1).split(",");
    }

    @Test
    public void setUpListsPricesAndEnablesPurchases()
    {
        setUpStore();
        assertEquals(1, count("nativeEnableIAP:true"));
        assertEquals("coins", mStore.getProductID(0));
        assertEquals("$0.99", mStore.getProductPrice(0));
        assertEquals("USD", mStore.getProductPriceCurrencyName(1));
        // 4990000 micros divided by one million gives 4.99.
        assertEquals(4.99, mStore.getProductPriceCurrencyValue(1), 1e-9);
        assertEquals("$1,234.50", mStore.getPrice(1234.5));
        Locale.setDefault(Locale.GERMANY);
        // getPrice uses the default locale at each call: Germany gives dot grouping, a decimal
        // comma and a no-break space before "$".
        assertEquals("1.234,50\u00a0$", mStore.getPrice(1234.5));
    }

    @Test
    public void productTheListLacksBecomesAnOrphanThatCanBeAdopted()
    {
        mStore.setupProducts(7, new String[] {"coins", "gems"});
        frames(1);
        // The prices are asked for both, then the game lists only coins before the answer.
        mStore.update();
        // The list shrinks to coins while the price request for both is still outstanding.
        mStore.setupProducts(7, new String[] {"coins"});
        Host.idle();
        // When the answer arrives, gems is not taken into the products.
        assertNull(mStore.getProduct("gems"));

        // Adoption matches ids case-insensitively and fails for an id already adopted.
        assertTrue(mStore.adoptProduct("GEMS"));
        assertFalse(mStore.adoptProduct("gems"));
        // The adopted product keeps the price that was already fetched.
        assertEquals("$4.99", mStore.getProductPrice("gems"));
        assertTrue(mStore.adoptProduct("new"));
        // An id the store never priced can be adopted but has no price.
        assertNull(mStore.getProductPrice("new"));
    }

    @Test
    public void purchasesReachNativeCode() throws Exception
    {
        setUpStore();
        mStore.buy(0, false);
        frames(2);
        // The default outcome reports error code 6 for coins.
        assertTrue(called("nativePurchaseError:coins,6"));

        BillingClient.setPurchaseOutcome(Purchase.PurchaseState.PENDING);
        mStore.buy(1, false);
        frames(2);
        // A pending purchase is reported once, with an order id of the form "GPA." followed by
        // digits.
        assertEquals(1, CALLS.stream().filter(c -> c.matches("nativePendingPurchase:gems,GPA\\.\\d+")).count());

        BillingClient.setPurchaseOutcome(Purchase.PurchaseState.PURCHASED);
        mStore.buy(0, false);
        frames(2);
        String[] purchase = validated("coins");
        // Argument layout: 1 is the order id, 3 the token, 4 the currency, 5 the price in micros,
        // 6 the base64 purchase JSON, and 8 a flag that is false here and true after restore().
        assertTrue(purchase[1].startsWith("GPA."));
        assertEquals("USD", purchase[4]);
        assertEquals("990000", purchase[5]);
        JSONObject json = new JSONObject(new String(Base64.decode(purchase[6], Base64.DEFAULT)));
        assertEquals("coins", json.getString("productId"));
        assertEquals(purchase[3], json.getString("purchaseToken"));
        assertEquals("false", purchase[8]);

        // Bought again while owned: the owned purchase is handed on again.
        CALLS.clear();
        mStore.buy(0, false);
        frames(2);
        assertEquals(purchase[1], validated("coins")[1]);

        mStore.acknowledge(purchase[1], purchase[3]);
        Host.idle();
        assertTrue(called("nativeAcknowledgeCompleted:" + purchase[1] + ",true"));

        CALLS.clear();
        mStore.restore();
        frames(2);
        assertEquals("true", validated("coins")[8]);
        CALLS.clear();
        // Pausing and resuming the activity delivers the owned purchase again with the same token.
        Host.controller.pause().resume();
        frames(2);
        assertEquals(purchase[3], validated("coins")[3]);

        mStore.consume(purchase[1], purchase[3]);
        Host.idle();
        assertTrue(called("nativeConsumeCompleted:" + purchase[1] + ",true"));
        CALLS.clear();
        mStore.restore();
        frames(2);
        // After consuming, restore reports nothing for coins.
        assertEquals(0, count("nativeValidatePurchase"));
    }

    @Test
    public void consumeAndAcknowledgeFailUntilTheStoreIsReady()
    {
        mStore.consume("order", "token");
        mStore.acknowledge("order", "token");
        assertTrue(called("nativeConsumeCompleted:order,false"));
        assertTrue(called("nativeAcknowledgeCompleted:order,false"));
        // Before setup, consume and acknowledge report false at once, and buy returns 3.
        assertEquals(3, mStore.buy(0, false));
    }

    @Test
    public void microsConvertToTheCurrencysSmallestUnit()
    {
        // USD has two decimals: 1999999 micros is 1.999999 dollars, giving 199 cents, so the value
        // is truncated rather than rounded.
        assertEquals(199, DDStore.convertMicrosToLeastSignificant("USD", 1999999));
        // JPY has no decimals, so 150000000 micros gives 150.
        assertEquals(150, DDStore.convertMicrosToLeastSignificant("JPY", 150000000));
        // KWD has three decimals, so 1234567 micros gives 1234.
        assertEquals(1234, DDStore.convertMicrosToLeastSignificant("KWD", 1234567));
        // For "XXX" the micros value comes back unchanged.
        assertEquals(1234567, DDStore.convertMicrosToLeastSignificant("XXX", 1234567));
    }

    @Test
    public void unavailableBillingRetriesOnceReachableAndTheDelayHasPassed()
    {
        ConnectivityManager connectivity = (ConnectivityManager)Host.controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BillingClient.setAvailable(false);
        mStore.setupProducts(7, new String[] {"coins"});
        frames(1);
        // With no network and billing unavailable, one frame ends in the init-failed state.
        assertEquals(DDStore.STORE_STATE_IAB_INIT_FAILED, state());
        assertFalse(ReflectionHelpers.<Boolean>getField(mStore, "m_storeReachable"));

        BillingClient.setAvailable(true);
        // Moves the main looper 11 seconds ahead so the retry delay passes. With no network the
        // store is still unreachable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        frames(1);
        assertFalse(ReflectionHelpers.<Boolean>getField(mStore, "m_storeReachable"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Once the network is back, four frames complete the setup.
        frames(4);
        assertEquals(DDStore.STORE_STATE_FULLY_INITIALISED, state());
        assertEquals("$0.99", mStore.getProductPrice(0));
    }
}
