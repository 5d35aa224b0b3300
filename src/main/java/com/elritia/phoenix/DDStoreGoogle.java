/*
 * Connects a shared store base class to the Google Play Billing library: it opens a billing
 * connection, loads price details for the configured products, launches purchase flows, and passes
 * purchase, pending, error, consume and acknowledge results to the base class's hooks. Most work
 * that touches the billing client goes through addAsyncAction, which drains a concurrent queue on
 * the UI thread, so queued actions run in the order they were added. Purchases from purchase
 * updates and from purchase queries all end up in handlePurchase. The state these paths share is
 * the billing client, the SkuDetails array that shares its indexes with m_products, and the SKU of
 * the purchase currently in flight.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DDStoreGoogle extends DDStore
{
    /**
     * Replaces the static singleton with a new instance and calls initialise() before returning
     * it, so a second call discards the previous instance.
     */
    public static DDStoreGoogle createInstance()
    {
        s_instance = new DDStoreGoogle();
        s_instance.initialise();
        
        return s_instance;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static DDStoreGoogle getInstance()
    {
        return s_instance;
    }

    @Override
    protected String convertProductID(String productID)
    {
        // Applied to SKUs returned by the library before they are compared or reported, so
        // "Gem_Pack" becomes "gem_pack".
        return productID.toLowerCase();
    }

    // Returns the resulting store state: IAB_INIT_IN_PROGRESS while initialising, IAB_INIT_SUCCESS
    // when connected, IAB_INIT_FAILED on failure.
    @Override
    protected int setupIAB()
    {
        // A missing or CLOSED client is replaced by a freshly built one rather than restarted; the
        // other branches reuse the existing client according to its current connection state.
        if (m_billingClient == null || (m_billingClient != null && m_billingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED))
        {
            logMsg("DDStoreGoogle.setupIAB() new Billing Client");
            // Building and connecting run later on the UI thread. The outcome reaches
            // m_stateListener, which sets success or failure, so the caller only sees IN_PROGRESS
            // here.
            addAsyncAction(() ->
            {
                // setListener routes purchase results to m_purchasesUpdatedListener, and
                // enablePendingPurchases lets PENDING purchases reach handlePurchase.
                m_billingClient = BillingClient.newBuilder(DCCore.getInstance().getActivity())
                        .setListener(m_purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();

                m_billingClient.startConnection(m_stateListener);
            });

            return STORE_STATE_IAB_INIT_IN_PROGRESS;
        }
        else if (m_billingClient != null && m_billingClient.getConnectionState() == BillingClient.ConnectionState.DISCONNECTED)
        {
            logMsg("DDStoreGoogle.setupIAB() existing billing client DISCONNECTED");
            // Restarts the same client; the result again arrives in m_stateListener.
            addAsyncAction(() -> m_billingClient.startConnection(m_stateListener));

            return STORE_STATE_IAB_INIT_IN_PROGRESS;
        }
        else if (m_billingClient != null && m_billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING)
        {
            logMsg("DDStoreGoogle.setupIAB() existing billing client CONNECTING");

            // A connection attempt is already under way, and m_stateListener will report its
            // outcome, so nothing new is queued.
            return STORE_STATE_IAB_INIT_IN_PROGRESS;
        }
        else if (m_billingClient != null && m_billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED)
        {
            logMsg("DDStoreGoogle.setupIAB() existing billing client CONNECTED");

            return STORE_STATE_IAB_INIT_SUCCESS;
        }
        else
        {
            // Reached for any connection state not matched above.
            return STORE_STATE_IAB_INIT_FAILED;
        }
    }

    @Override
    protected boolean queryAllProducts()
    {
        // Returns false without queueing anything. A true return only means the query was queued;
        // prices arrive later through m_skuDetailsListener.
        if (m_billingClient == null || m_products == null)
        {
            logMsg("DDStoreGoogle.queryAllProducts() early return billingClientNull=" + (m_billingClient == null) + " productsNull=" + (m_products == null));
            return false;
        }

        logMsg("DDStoreGoogle.queryAllProducts()");

        addAsyncAction(() ->
        {
            // Null products and null or empty IDs are skipped. If none remain, the price step is
            // marked successful at once because there is nothing to fetch.
            List<String> productList = new ArrayList<String>();

            for (Product product : m_products)
            {
                if (product != null && product.m_productID != null && !product.m_productID.isEmpty())
                {
                    productList.add(product.m_productID);
                }
            }

            if (!productList.isEmpty())
            {
                // Only the INAPP type is queried, so subscription SKUs get no details from this
                // path.
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                        .setSkusList(productList)
                        .setType(BillingClient.SkuType.INAPP);

                m_billingClient.querySkuDetailsAsync(params.build(), m_skuDetailsListener);
            }
            else
            {
                logMsg("DDStoreGoogle.queryAllProducts() completed successfully");

                setStoreStateGetPricesSuccess();
            }
        });

        return true;
    }

    @Override
    protected void restore()
    {
        // Needs a ready store, a client and m_skuDetails from an earlier successful price query.
        // The query is issued directly rather than through the queue, and its results go to
        // m_purchasesQueriedRestoreListener.
        if (!isReadyToProcessTransactions())
        {
            return;
        }

        if (m_billingClient == null || m_products == null || m_skuDetails == null)
        {
            return;
        }

        logMsg("DDStoreGoogle.restore()");

        m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, m_purchasesQueriedRestoreListener);
    }

    /**
     * Returns 0 once the purchase flow is queued. Returns 3 when the store is not ready, the index
     * falls outside m_skuDetails, or that product got no details. Example: if only products 0 and
     * 2 matched a SKU, buy(1) returns 3 because m_skuDetails[1] stayed null.
     */
    @Override
    public int buy(int productIndex, boolean forSubscription)
    {
        logMsg("DDStoreGoogle.buy(" + productIndex + ")");

        if (!isReadyToProcessTransactions())
        {
            return 3;
        }

        if (m_billingClient == null || m_products == null || m_skuDetails == null || (productIndex < 0 || productIndex >= m_skuDetails.length) || m_skuDetails[productIndex] == null)
        {
            return 3;
        }

        addAsyncAction(() ->
        {
            // Records the SKU in flight so later errors and handlePurchase can attribute results
            // to it. It is cleared when the launch fails, when an error is signalled, or when a
            // purchase containing it is handled.
            m_activePurchaseSkuDetails = m_skuDetails[productIndex];

            Activity activity = DCCore.getInstance().getActivity();

            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setSkuDetails(m_activePurchaseSkuDetails)
                    .build();

            // Only the launch itself is checked here; the purchase outcome arrives in
            // m_purchasesUpdatedListener. Example: USER_CANCELED at launch is reported as error 6.
            int launchResultCode = m_billingClient.launchBillingFlow(activity, params).getResponseCode();
            if (launchResultCode != BillingClient.BillingResponseCode.OK)
            {
                logMsg("DDStoreGoogle.buy() FAILED launching billing flow");
                signalPurchaseErrorForActivePurchaseSku(billingResponseToDDStoreError(launchResultCode));
                m_activePurchaseSkuDetails = null;
            }
        });

        return 0;
    }

    /**
     * Every path ends in nativeConsumeCompleted for this transactionID. It is called at once with
     * false when the store is not ready or there is no client, and otherwise from
     * DDStoreConsumeListener once the library answers. Only the purchaseToken is sent to the
     * library; transactionID just tags the callback.
     */
    @Override
    public void consume(String transactionID, String purchaseToken)
    {
        logMsg("DDStoreGoogle.consume(" + transactionID + ", " + purchaseToken + ")");

        if (!isReadyToProcessTransactions())
        {
            logMsg("DDStoreGoogle.consume(..) cannot purchase");
            nativeConsumeCompleted(transactionID, false);
            return;
        }

        if (m_billingClient == null)
        {
            logMsg("DDStoreGoogle.consume(..) no billing client");
            nativeConsumeCompleted(transactionID, false);
            return;
        }

        logMsg("DDStoreGoogle.consume(..) adding async action");

        addAsyncAction(() ->
        {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            m_billingClient.consumeAsync(consumeParams, new DDStoreConsumeListener(this, transactionID));
        });
    }

    /**
     * Follows the same pattern as consume: an immediate false through nativeAcknowledgeCompleted
     * on the early exits, otherwise a result from DDStoreAcknowledgeListener.
     */
    @Override
    public void acknowledge(String transactionID, String purchaseToken)
    {
        logMsg("DDStoreGoogle.acknowledge(" + transactionID + ", " + purchaseToken + ")");

        if (!isReadyToProcessTransactions())
        {
            logMsg("DDStoreGoogle.acknowledge(..) cannot purchase");
            nativeAcknowledgeCompleted(transactionID, false);
            return;
        }

        if (m_billingClient == null)
        {
            logMsg("DDStoreGoogle.acknowledge(..) no billing client");
            nativeAcknowledgeCompleted(transactionID, false);
            return;
        }

        logMsg("DDStoreGoogle.acknowledge(..) adding async action");

        addAsyncAction(() ->
        {
            AcknowledgePurchaseParams consumeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();

            m_billingClient.acknowledgePurchase(consumeParams, new DDStoreAcknowledgeListener(this, transactionID));
        });
    }

    /**
     * Has the same preconditions as restore, but results go to m_purchasesQueriedOnResumeListener,
     * which replays every owned in-app purchase the library returns through handlePurchase.
     */
    public void resume()
    {
        if (!isReadyToProcessTransactions())
        {
            return;
        }

        if (m_billingClient == null || m_products == null || m_skuDetails == null)
        {
            return;
        }

        logMsg("DDStoreGoogle.resume()");

        m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, m_purchasesQueriedOnResumeListener);
    }
    
    /**
     * Only SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE mark the store unreachable.
     * DEVELOPER_ERROR, ERROR and every other code, OK included, mark it reachable; only the log
     * text differs between those branches. Every listener in this class calls this before acting
     * on its result.
     */
    private void checkResultForUnreachable(BillingResult result)
    {
        int code = result.getResponseCode();
        
        if (code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
            || code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
        {
            logMsg("DDStoreGoogle.checkResultForUnreachable() Is UNREACHABLE");
            setStoreReachable(false);
        }
        else if (code == BillingClient.BillingResponseCode.DEVELOPER_ERROR
                 || code == BillingClient.BillingResponseCode.ERROR)
        {
            logMsg("DDStoreGoogle.checkResultForUnreachable() Is in ERROR");
            setStoreReachable(true);
        }
        else
        {
            logMsg("DDStoreGoogle.checkResultForUnreachable() Is REACHABLE");
            setStoreReachable(true);
        }
    }

    /**
     * Dispatches on the purchase state; the acknowledged flag is passed unchanged to
     * doValidatePurchase.
     */
    private void handlePurchase(Purchase purchase, boolean acknowledged)
    {
        int purchaseState = purchase.getPurchaseState();
        
        logMsg("DDStoreGoogle.handlePurchase(" + purchase.getOrderId() + ", " + acknowledged + ") = " + purchaseState);
        
        if (purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            // A purchase can list several SKUs. Each one is validated separately with the same
            // order ID, token and signature.
            List<String> signedProductIDs = purchase.getSkus();
            
            for (String productID : signedProductIDs)
            {
                Product product = getProduct(productID);
            
                // The purchase's original JSON is Base64 encoded (the DEFAULT flag inserts line
                // breaks) and passed along with the signature the library returns for that JSON.
                byte[] base64 = Base64.encode(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);
                String base64String = new String(base64);
                
                logMsg("DDStore.doValidatePurchase(null, " + purchase.getOrderId() + ", " + purchase.getDeveloperPayload() + ", " + purchase.getPurchaseToken() + ", " + product.m_currencyCode + ", " + product.m_currencyMicros + ", " + base64String + ", " + purchase.getSignature() + ", " + acknowledged + ")");
                
                doValidatePurchase(productID,
                        purchase.getOrderId(),
                        purchase.getDeveloperPayload(),
                        purchase.getPurchaseToken(),
                        product.m_currencyCode,
                        product.m_currencyMicros,
                        base64String,
                        purchase.getSignature(),
                        acknowledged);
            }
        }
        else if (purchaseState == Purchase.PurchaseState.PENDING)
        {
            // Each SKU is only reported as pending with its order ID. Nothing is validated until a
            // later update or query returns the purchase as PURCHASED.
            List<String> signedProductIDs = purchase.getSkus();
            
            for (String productID : signedProductIDs)
            {
                logMsg("DDStore.doPendingPurchase(" + productID + ", " + purchase.getOrderId() + ")");
                
                doPendingPurchase(productID, purchase.getOrderId());
            }
        }
        else
        {
            // Any other state is reported as error 1 against the in-flight SKU, or with a null
            // product ID when no purchase is in flight.
            signalPurchaseErrorForActivePurchaseSku(1);
        }
        
        // Clears the in-flight SKU only when this purchase includes it, so purchases for other
        // products replayed by restore or resume leave an ongoing purchase tracked.
        if (m_activePurchaseSkuDetails != null && purchase.getSkus().contains(m_activePurchaseSkuDetails.getSku()))
        {
            m_activePurchaseSkuDetails = null;
        }
    }

    /**
     * Only the call that finds the queue empty posts a drain task to the UI thread; later calls
     * just append and are picked up by that task's loop. Example: three actions added in quick
     * succession produce one post and run in order A, B, C.
     */
    private void addAsyncAction(Runnable action)
    {
        boolean wasEmpty = m_asyncQueue.isEmpty();

        m_asyncQueue.add(action);

        if (wasEmpty)
        {
            DCCore.runOnUiThread(() ->
            {
                while (!m_asyncQueue.isEmpty())
                {
                    Runnable asyncAction = m_asyncQueue.remove();
                    asyncAction.run();
                }
            });
        }
    }

    /**
     * Reports the error against the in-flight SKU and clears it. With nothing in flight, the error
     * is sent with a null product ID.
     */
    private void signalPurchaseErrorForActivePurchaseSku(int error)
    {
        if (m_activePurchaseSkuDetails != null)
        {
            doPurchaseError(m_activePurchaseSkuDetails.getSku(), error);
            m_activePurchaseSkuDetails = null;
        }
        else
        {
            doPurchaseError(null, error);
        }
    }

    /**
     * Maps library response codes to store error numbers: OK gives 0, ITEM_UNAVAILABLE gives 5,
     * USER_CANCELED gives 6, the three service codes give 4, and everything else gives 1 (for
     * example DEVELOPER_ERROR or ITEM_ALREADY_OWNED).
     */
    private int billingResponseToDDStoreError(int billingError)
    {
        switch (billingError)
        {
            case BillingClient.BillingResponseCode.OK:
            {
                return 0;
            }

            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            {
                return 5;
            }

            case BillingClient.BillingResponseCode.USER_CANCELED:
            {
                return 6;
            }

            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            {
                return 4;
            }

            default:
            {
                return 1;
            }
        }
    }

    /**
     * Carries the transaction ID through the library's callback so the completion can be matched
     * to the acknowledge request that started it.
     */
    public class DDStoreAcknowledgeListener implements AcknowledgePurchaseResponseListener
    {
        private final DDStoreGoogle m_ddStoreGoogle;
        private final String m_transactionID;

        public DDStoreAcknowledgeListener(DDStoreGoogle ddStoreGoogle, String transactionId)
        {
            m_ddStoreGoogle = ddStoreGoogle;
            m_transactionID = transactionId;
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result)
        {
            logMsg("DDStoreGoogle.DDStoreAcknowledgeListener.onAcknowledgePurchaseResponse(): " + result.getDebugMessage());

            m_ddStoreGoogle.checkResultForUnreachable(result);

            boolean success = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);

            // ITEM_NOT_OWNED is treated like OK, so the native side gets true for either code and
            // false for every other code.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
            {
                success = true;
            }

            m_ddStoreGoogle.nativeAcknowledgeCompleted(m_transactionID, success);
        }
    }

    /**
     * Carries the transaction ID through the consume callback, the same way
     * DDStoreAcknowledgeListener does for acknowledgements.
     */
    public class DDStoreConsumeListener implements ConsumeResponseListener
    {
        private final DDStoreGoogle m_ddStoreGoogle;
        private final String m_transactionID;

        public DDStoreConsumeListener(DDStoreGoogle ddStoreGoogle, String transactionID)
        {
            m_ddStoreGoogle = ddStoreGoogle;
            m_transactionID = transactionID;
        }

        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken)
        {
            logMsg("DDStoreGoogle.DDConsumeListener.onConsumeResponse(): " + result.getDebugMessage());

            m_ddStoreGoogle.checkResultForUnreachable(result);

            boolean success = (result.getResponseCode() == BillingClient.BillingResponseCode.OK);

            // As with acknowledgement, ITEM_NOT_OWNED is reported as a successful consume.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
            {
                success = true;
            }
            
            m_ddStoreGoogle.nativeConsumeCompleted(m_transactionID, success);
        }
    }

    private static DDStoreGoogle s_instance = null;

    private BillingClient m_billingClient = null;
    /**
     * Shares its indexes with m_products and is sized to m_products.size() whenever prices load.
     * Products the library returned no details for keep a null entry. It stays null until the
     * first successful price query, and buy, restore and resume all refuse to run while it is
     * null.
     */
    private SkuDetails[] m_skuDetails = null;
    /**
     * SkuDetails of the purchase flow started by buy, or null when no purchase is in flight.
     */
    private SkuDetails m_activePurchaseSkuDetails = null;
    /**
     * A concurrent queue, so actions can be added and removed from different threads while the UI
     * thread drains it.
     */
    private ConcurrentLinkedQueue<Runnable> m_asyncQueue = new ConcurrentLinkedQueue<Runnable>();

    private final BillingClientStateListener m_stateListener = new BillingClientStateListener()
    {
        @Override
        public void onBillingServiceDisconnected()
        {
            logMsg("DDStoreGoogle.m_stateListener.onBillingServiceDisconnected()");
            
            // Only records the disconnected state. The listener does not reconnect by itself;
            // setupIAB's DISCONNECTED branch restarts the same client.
            setStoreStateTemporarilyDisconnected();
        }

        @Override
        public void onBillingSetupFinished(BillingResult result)
        {
            logMsg("DDStoreGoogle.m_stateListener.onBillingSetupFinished(): " + result.getDebugMessage()); 
            
            checkResultForUnreachable(result);

            // Reachability has already been updated by this point, so a BILLING_UNAVAILABLE result
            // leaves the store both init-failed and unreachable.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                logMsg("DDStoreGoogle.m_stateListener.onBillingSetupFinished() setting State " + "STORE_STATE_IAB_INIT_SUCCESS");
                setStoreStateIABInitSuccess();
            }
            else
            {
                logMsg("DDStoreGoogle.m_stateListener.onBillingSetupFinished() Billing Response Code was NOT OK");
                setStoreStateIABInitFailed();
            }
        }
    };

    private final SkuDetailsResponseListener m_skuDetailsListener = new SkuDetailsResponseListener()
    {
        @Override
        public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList)
        {
            logMsg("DDStoreGoogle.m_skuDetailsListener.onSkuDetailsResponse(): " + result.getDebugMessage());
            
            checkResultForUnreachable(result);
            
            // On failure only the failed state is set, and m_skuDetails keeps whatever it held
            // before.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                setStoreStateGetPricesFailed();
                return;
            }

            addAsyncAction(() ->
            {
                // The array is rebuilt on every successful response, so details from an earlier
                // query are dropped. Example: with products [a, b, c] and details returned for b
                // and d, m_skuDetails becomes [null, b, null], b receives its price fields, and d
                // becomes an orphan.
                m_skuDetails = new SkuDetails[m_products.size()];

                for (SkuDetails skuDetails : skuDetailsList)
                {
                    String productID = convertProductID(skuDetails.getSku());
                    boolean foundProduct = false;

                    for (int idx = 0; idx < m_products.size(); ++idx)
                    {
                        Product product = m_products.get(idx);

                        // The comparison is exact, so a match needs m_productID to equal the
                        // lowercased SKU; the first match ends the search.
                        if (productID.equals(product.m_productID))
                        {
                            m_skuDetails[idx] = skuDetails;
                            product.m_price = skuDetails.getPrice();
                            product.m_currencyCode = skuDetails.getPriceCurrencyCode();
                            product.m_currencyMicros = skuDetails.getPriceAmountMicros();

                            logMsg("[" + idx + "] " + productID + " = " + product.m_price + " (micro " + product.m_currencyCode + " " + product.m_currencyMicros + ")");

                            foundProduct = true;
                            break;
                        }
                    }

                    // SKUs that match no configured product are kept with their prices in
                    // m_orphanedProducts. They get no m_skuDetails slot, so buy cannot target
                    // them.
                    if (!foundProduct)
                    {
                        Product product = new Product();
                        product.m_productID = productID;
                        product.m_price = skuDetails.getPrice();
                        product.m_currencyCode = skuDetails.getPriceCurrencyCode();
                        product.m_currencyMicros = skuDetails.getPriceAmountMicros();

                        logMsg("[ORPHAN] " + productID + " = " + product.m_price + " (micro " + product.m_currencyCode + " " + product.m_currencyMicros + ")");

                        m_orphanedProducts.add(product);
                    }
                }

                // Success is reported even when some products received no details.
                setStoreStateGetPricesSuccess();
            });
        }
    };

    /**
     * Failed queries are ignored without reporting an error; otherwise each owned in-app purchase
     * is replayed through handlePurchase with its own acknowledged flag.
     */
    private final PurchasesResponseListener m_purchasesQueriedRestoreListener = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList)
        {
            logMsg("DDStoreGoogle.m_purchasesQueriedRestoreListener.onQueryPurchasesResponse(): " + result.getDebugMessage());

            checkResultForUnreachable(result);
            
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                return;
            }

            // Purchases are not replayed while the product list is missing or empty.
            if (m_products == null || m_products.size() == 0)
            {
                return;
            }

            addAsyncAction(() ->
            {
                for (Purchase purchase : purchaseList)
                {
                    handlePurchase(purchase, purchase.isAcknowledged());
                }
            });
        }
    };

    /**
     * Handles results the same way as the restore listener; only the log tag differs.
     */
    private final PurchasesResponseListener m_purchasesQueriedOnResumeListener = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList)
        {
            logMsg("DDStoreGoogle.m_purchasesQueriedOnResumeListener.onQueryPurchasesResponse(): " + result.getDebugMessage());
            
            checkResultForUnreachable(result);

            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                return;
            }

            if (m_products == null || m_products.size() == 0)
            {
                return;
            }

            addAsyncAction(() ->
            {
                for (Purchase purchase : purchaseList)
                {
                    handlePurchase(purchase, purchase.isAcknowledged());
                }
            });
        }
    };
    
    /**
     * Used after a purchase attempt reports ITEM_ALREADY_OWNED. Unlike the restore and resume
     * listeners, it reports failures as purchase errors against the in-flight SKU, so the purchase
     * still gets an outcome. When the query succeeds, replaying the owned purchases lets
     * handlePurchase clear the in-flight SKU if one of them contains it.
     */
    private final PurchasesResponseListener m_purchasesQueriedProcessAlreadyOwnedItemsListener = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList)
        {
            logMsg("DDStoreGoogle.m_purchasesQueriedProcessAlreadyOwnedItemsListener.onQueryPurchasesResponse(): " + result.getDebugMessage());
            
            checkResultForUnreachable(result);

            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                signalPurchaseErrorForActivePurchaseSku(billingResponseToDDStoreError(result.getResponseCode()));
                return;
            }

            if (m_products == null || m_products.size() == 0)
            {
                signalPurchaseErrorForActivePurchaseSku(1);
                return;
            }

            addAsyncAction(() ->
            {
                for (Purchase purchase : purchaseList)
                {
                    handlePurchase(purchase, purchase.isAcknowledged());
                }
            });
        }
    };

    /**
     * Receives the results of launchBillingFlow along with any other purchase updates; all
     * handling is queued to the UI thread.
     */
    private final PurchasesUpdatedListener m_purchasesUpdatedListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList)
        {
            logMsg("DDStoreGoogle.m_purchasesUpdatedListener.onPurchasesUpdated(): " + result.getDebugMessage());
            
            checkResultForUnreachable(result);
            
            addAsyncAction(() ->
            {
                int responseCode = result.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK && purchaseList != null)
                {
                    for (Purchase purchase : purchaseList)
                    {
                        handlePurchase(purchase, purchase.isAcknowledged());
                    }
                }
                else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                {
                    logMsg("DDStoreGoogle.m_purchasesUpdatedListener.onPurchasesUpdated() Item Already Owned, reprocessing!");
                    
                    // Instead of failing the purchase, re-queries the owned in-app purchases so
                    // the existing one goes through handlePurchase.
                    m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, m_purchasesQueriedProcessAlreadyOwnedItemsListener);
                }
                else
                {
                    if (purchaseList != null)
                    {
                        for (Purchase purchase : purchaseList)
                        {
                            for (String sku : purchase.getSkus())
                            {
                                // Errors are reported for each SKU of the returned purchases,
                                // lowercased by convertProductID. The in-flight SKU is then
                                // cleared without an error of its own.
                                doPurchaseError(convertProductID(sku), billingResponseToDDStoreError(responseCode));
                            }
                        }
                        
                        m_activePurchaseSkuDetails = null;
                    }
                    else
                    {
                        // Example: USER_CANCELED with a null list reports error 6 against the
                        // in-flight SKU. OK with a null list also lands here and reports 0.
                        signalPurchaseErrorForActivePurchaseSku(billingResponseToDDStoreError(responseCode));
                    }
                }
            });
        }
    };
}
