// Stand-in for Play Billing's client and the Play Store's billing service behind it (no Play Store
// is on these machines). It answers as that service does, on the main looper after the call has
// returned. Its catalogue is empty, nothing is owned, no purchase is paid and the service is
// available, unless a test's own call says otherwise: a bought product comes back USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient
{
    public static final class SkuType
    {
        public static final String INAPP = "inapp";
    }

    public static final class ConnectionState
    {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class BillingResponseCode
    {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> sCatalogue = new HashMap<>();
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static int sPurchaseOutcome = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static boolean sAvailable = true;
    private static int sOrderCount = 0;

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mConnectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        mListener = listener;
    }

    /**
     * The context is ignored here, while Play Billing's builder keeps it to bind to the billing
     * service.
     */
    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        /**
         * Builds without checking that a purchases listener was set, while Play Billing's build
         * throws when none was given.
         */
        public BillingClient build()
        {
            return new BillingClient(mListener);
        }
    }

    public int getConnectionState()
    {
        return mConnectionState;
    }

    public void startConnection(BillingClientStateListener listener)
    {
        mConnectionState = ConnectionState.CONNECTING;
        mHandler.post(() ->
        {
            mConnectionState = sAvailable ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            listener.onBillingSetupFinished(new BillingResult(sAvailable ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
        });
    }

    /**
     * No call here checks the connection state, while Play Billing answers SERVICE_DISCONNECTED to
     * calls made before setup has finished.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener)
    {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.mSkus)
        {
            if (sCatalogue.containsKey(sku))
            {
                details.add(sCatalogue.get(sku));
            }
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * The activity is ignored and no purchase screen is shown, while Play Billing opens its
     * purchase flow over that activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        String sku = params.mSkuDetails.getSku();
        int state = sPurchaseOutcome;
        mHandler.post(() ->
        {
            if (owned(sku) != null)
            {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
            }
            else if (state == Purchase.PurchaseState.UNSPECIFIED_STATE)
            {
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
            else
            {
                Purchase purchase = new Purchase("GPA." + (++sOrderCount), sku, UUID.randomUUID().toString(), state);
                if (state == Purchase.PurchaseState.PURCHASED)
                {
                    sOwned.add(purchase);
                }
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * The product type is ignored, so every owned purchase comes back, where Play Billing returns
     * only purchases of the asked type.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener)
    {
        List<Purchase> purchases = new ArrayList<>(sOwned);
        mHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener)
    {
        mHandler.post(() ->
        {
            Purchase purchase = ownedToken(params.mPurchaseToken);
            sOwned.remove(purchase);
            listener.onConsumeResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.mPurchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener)
    {
        mHandler.post(() ->
        {
            Purchase purchase = ownedToken(params.mPurchaseToken);
            if (purchase != null)
            {
                purchase.mAcknowledged = true;
            }
            listener.onAcknowledgePurchaseResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
        });
    }

    private static Purchase owned(String sku)
    {
        for (Purchase purchase : sOwned)
        {
            if (purchase.getSkus().contains(sku)) return purchase;
        }
        return null;
    }

    private static Purchase ownedToken(String token)
    {
        for (Purchase purchase : sOwned)
        {
            if (purchase.getPurchaseToken().equals(token)) return purchase;
        }
        return null;
    }

    /** For tests: a product in the Play Store's catalogue. */
    public static void putProduct(String sku, String price, String currencyCode, long priceAmountMicros)
    {
        sCatalogue.put(sku, new SkuDetails(sku, price, currencyCode, priceAmountMicros));
    }

    /** For tests: the state that the next purchases complete in (PURCHASED or PENDING), or UNSPECIFIED_STATE for unpaid. */
    public static void setPurchaseOutcome(int purchaseState)
    {
        sPurchaseOutcome = purchaseState;
    }

    /** For tests: whether the billing service is available. */
    public static void setAvailable(boolean available)
    {
        sAvailable = available;
    }

    /** For tests: an empty catalogue, nothing owned, no purchase paid and the service available. */
    public static void reset()
    {
        sCatalogue.clear();
        sOwned.clear();
        sPurchaseOutcome = Purchase.PurchaseState.UNSPECIFIED_STATE;
        sAvailable = true;
    }
}
