/*
 * Abstract in-app purchase store that moves a platform store connection through an ordered set of
 * numbered setup states and relays purchase results to native code. The host calls initialise,
 * then setupProducts to register product IDs, then update repeatedly. Each update first advances
 * the state machine, calling the subclass's setupIAB and queryAllProducts with retry, back-off and
 * refresh timers. It then forwards at most one queued validation, pending and error entry each to
 * native methods. Subclasses report async outcomes through the setStoreState* callbacks and the
 * do* enqueue methods, and nativeEnableIAP toggles whenever the state crosses the
 * FULLY_INITIALISED threshold.
 */
package com.elritia.phoenix;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DDStore
{
  /**
   * Purchase status codes handed to native code; zero is the value update treats as a successful
   * nativeValidatePurchase, and any other value is forwarded as an error code.
   */
  protected final static int IAP_PURCHASESTATUS_NO_ERROR = 0;
  protected final static int IAP_PURCHASESTATUS_NONSPECIFIC_ERROR = 1;
  protected final static int IAP_PURCHASESTATUS_USER_ACCOUNT_NOT_READY = 2;

  protected final static int IAP_PURCHASESTATUS_STORE_NOT_INITIALISED = 3; //Sub-platform IAP API not yet initialised.
  protected final static int IAP_PURCHASESTATUS_STORE_CONNECTION_ISSUE = 4; //Couldn't connect to Store.
  protected final static int IAP_PURCHASESTATUS_STORE_PRODUCT_UNAVAILABLE = 5; //IAP product couldn't be found for purchase.
  protected final static int IAP_PURCHASESTATUS_STORE_USER_CANCELLED = 6; //e.g. IAP sheet dismissed / cancelled by user.
  protected final static int IAP_PURCHASESTATUS_STORE_PENDING_EXTERNAL_APPROVAL = 7; //Platform responded that it is pending (e.g. parental controls).
  protected final static int IAP_PURCHASESTATUS_STORE_PAYMENT_FAILED = 8; //Platform reported payment has failed.
  protected final static int IAP_PURCHASESTATUS_STORE_POLICY_NEEDS_APPROVAL = 9; //Platform reported there is a store policy issue that needs to be approved.
  protected final static int IAP_PURCHASESTATUS_BENEFIT_ALREADY_RECEIVED = 10; //User already has a product benefit.

  //These errors are detected in the validate function.
  protected final static int IAP_PURCHASESTATUS_VALIDATION_NETWORK_ERROR = 11; //No internet connection available.
  protected final static int IAP_PURCHASESTATUS_VALIDATION_TEMPORARY_FAILURE = 12; //Validation timed out or reported an issue that shouldn't occur if there's a connection (we expect a temporary issue).
  protected final static int IAP_PURCHASESTATUS_VALIDATION_INVALID = 13; //Validation data was provably not valid so won't auto-fix.
  protected final static int IAP_PURCHASESTATUS_VALIDATION_TRANSACTION_OBJECT_INVALID = 14; //Without a transaction object there's nothing to do so no commands take place at all.

  /**
   * Restore outcome codes use their own numbering, so they overlap the purchase status values and
   * must not be mixed with them.
   */
  protected final static int IAP_RESTORESTATUS_SUCCESS = 0;
  protected final static int IAP_RESTORESTATUS_OS_LEVEL_FAILURE = 1;
  protected final static int IAP_RESTORESTATUS_NETWORK_ERROR = 2;
  protected final static int IAP_RESTORESTATUS_CLOUDSERVICES_ERROR = 3;
  protected final static int IAP_RESTORESTATUS_NOT_SUPPORTED_BY_STORE = 4;
  protected final static int IAP_RESTORESTATUS_USER_ACCOUNT_NOT_READY = 5;
  protected final static int IAP_RESTORESTATUS_STORE_NOT_READY = 6;

  //Store setup states.
  protected final static int STORE_STATE_NOT_INITIALISED = 0;
  protected final static int STORE_STATE_PRODUCTS_LISTED = 1; //Setup details loaded. Products not queried yet.
  protected final static int STORE_STATE_IAB_INIT = 2; //Need to run purchase system initialise code.
  protected final static int STORE_STATE_IAB_INIT_IN_PROGRESS = 3; //IAP account currently being set up.
  protected final static int STORE_STATE_IAB_INIT_FAILED = 4; //IAP account details failed to connect, retry after a delay.
  protected final static int STORE_STATE_IAB_INIT_SUCCESS = 5; //IAP store successfully opened.
  protected final static int STORE_STATE_GET_PRICES = 6; //System initialised, about to ask store to get prices for our items.
  protected final static int STORE_STATE_GET_PRICES_IN_PROGRESS = 7; //Product prices currently being queried.
  protected final static int STORE_STATE_GET_PRICES_FAILED = 8; //Backoff timer in case of repeated price check failures.
  protected final static int STORE_STATE_GET_PRICES_SUCCESS = 9; //Pricing successfully retreived.
  protected final static int STORE_STATE_IAB_TEMP_DISCONNECT = 10; //IAP store temporarily disconnected. Need to wait before retry.
  protected final static int STORE_STATE_FULLY_INITIALISED = 11; //Store / account connected, pricing known.
  protected final static int STORE_STATE_FULLY_INITIALISED_REFRESHING = 12; //Refreshing pricing details asynchronously.

  /**
   * Current setup state. The numeric order of the STORE_STATE constants matters:
   * isPricingAvailable, isStoreFullyInitialised, setStoreState and
   * setStoreStateTemporarilyDisconnected all compare states with < or >, so inserting or
   * renumbering a state changes those checks.
   */
  private int m_storeState = STORE_STATE_NOT_INITIALISED;
  /**
   * Cleared through setStoreReachable; updateStoreState sets it back to true once DCCore reports
   * the network reachable, so it only ever recovers on update ticks.
   */
  private boolean m_storeReachable = true; //Lack of connection to the store servers.
  /**
   * Epoch-millisecond deadline, written by setStoreState on entry to IAB_INIT_FAILED or
   * GET_PRICES_FAILED and shared by both, since only one of them can be current.
   */
  private long m_retryTime = 0;
  /**
   * Deadline for leaving IAB_TEMP_DISCONNECT, written by setStoreState on entry to that state.
   */
  private long m_reinitStoreTime = 0;

  private final static long STORE_RETRY_DELAY_MS = 10000; //Wait 10 seconds before retrying connection / fetch prices.
  private final static long STORE_REINITIALISE_DELAY_MS = 60000; //After disconnection wait a minute before retrying.
  private final static long STORE_PRICES_REFRESH_INTERVAL_MS = 7200000; //Refresh product prices every 2 hours.
  private final static long STORE_PRICES_REFRESH_INTERVAL_ON_FAIL_MS = 3600000; //Refresh prices after failure every 1 hour.
  /**
   * Next time a fully initialised store re-queries prices; set two hours ahead on a successful
   * fetch and one hour ahead on a failed or unstarted one.
   */
  private long m_refreshPricesTime = 0;

  /**
   * While false, logMsg never calls nativeDebugLog, so the log strings are built but go nowhere.
   */
  protected final static boolean DEBUG = false;
  private int m_gameID = 0;

  /**
   * Null until setupProducts runs; a product's position in this list is the index used by buy and
   * the getProduct* methods, so entries are only ever appended.
   */
  protected List <Product> m_products = null;
  /**
   * Pool that adoptProduct draws from: a matching entry is moved from here to the end of
   * m_products, keeping any price data it already holds.
   */
  protected List <Product> m_orphanedProducts = null;

  protected DDStore()
  {
    logMsg("DDStore.<init>()");
  }

  /**
   * Resets to NOT_INITIALISED before nativeInit; updateStoreState has no case for that state, so
   * nothing happens until setupProducts moves it to PRODUCTS_LISTED.
   */
  protected void initialise()
  {
    logMsg("DDStore.setup()");
    setStoreState(STORE_STATE_NOT_INITIALISED);
    nativeInit();
  }

  public void update()
  {
    // The state is advanced before draining the queues so that state callbacks and their follow-up
    // calls happen in the same tick.
    updateStoreState();
    ValidateRequest request;
    PendingRequest pending;
    ErrorRequest error;
      
    // Each queue gives up at most one entry per call, so a burst of results is spread over several
    // update calls. The concurrent queues let producers on other threads enqueue without locking
    // while this runs.
    if (!m_validateRequestQueue.isEmpty())
    {
      request = m_validateRequestQueue.remove();
      final int returnValue = nativeValidatePurchase(request.productID, request.transactionID, request.payload, request.token, request.currency, request.currencyMicros, request.customData1, request.customData2, request.restore);
      // A non-zero validation result is queued as an error; because the error queue is drained
      // further down, it reaches nativePurchaseError in this same call if no older error was
      // waiting.
      if (returnValue != IAP_PURCHASESTATUS_NO_ERROR)
      {
        doPurchaseError(request.productID, returnValue);
      }
    }
    
    if (!m_pendingRequestQueue.isEmpty())
    {
      pending = m_pendingRequestQueue.remove();
      nativePendingPurchase(pending.productID, pending.transactionID);
    }
    
    if (!m_errorRequestQueue.isEmpty())
    {
      error = m_errorRequestQueue.remove();
      nativePurchaseError(error.productID, error.errorCode);
    }
  }

  public abstract int buy(int p_index, boolean p_subscription);
  public abstract void consume(final String p_productID, final String p_transactionID);
  public abstract void acknowledge(final String p_productID, final String p_transactionID);

  /**
   * The bounds check also absorbs the -1 from getProductIndex, so lookups of unknown IDs end in
   * null rather than an exception.
   */
  public Product getProduct(int p_index)
  {
    if (m_products != null && p_index >= 0 && p_index < m_products.size() && m_products.get(p_index) != null) 
    {
      return m_products.get(p_index);
    }
    return null;
  }

  public Product getProduct(String p_productID)
  {
    return getProduct(getProductIndex(p_productID));
  }

  public String getProductID (int p_index)
  {
    Product product = getProduct(p_index);
    return product != null ? product.m_productID : null;
  }

  /**
   * Linear search against the stored IDs, which passed through convertProductID, while p_productID
   * is compared as given. Returns the first match, or -1 when none matches.
   */
  public int getProductIndex (String p_productID)
  {
    for (int i = 0; i < m_products.size(); i++)
    {
      if (m_products.get(i).m_productID.equals(p_productID))
      {
        return i;
      }
    }
    return -1;
  }

  public String getProductPriceCurrencyName (int p_index)
  {
    Product product = getProduct(p_index);
    return product != null ? product.m_currencyCode : null;
  }

  /**
   * Converts micros to whole units, e.g. 1990000 micros gives 1.99. A missing product gives 0.0,
   * and a listed but unpriced one (-1 micros) gives -0.000001.
   */
  public double getProductPriceCurrencyValue (int p_index)
  {
    Product product = getProduct(p_index);
    return product != null ? product.m_currencyMicros / 1e6 : 0.0d;
  }

  public String getProductPrice (int p_index)
  {
    Product product = getProduct(p_index);
    return product != null ? product.m_price : null;
  }

  public String getProductPrice (String p_productID)
  {
    return getProductPrice(getProductIndex(p_productID));
  }

  /**
   * Formats any amount in the currency of the first product that has a currency code. Returns null
   * until at least one product has been priced, since all entries start with a null code.
   */
  public String getPrice (double value)
  {
    String currencyCode = null;
    for (int i = 0 ; i < m_products.size() ; ++i)
    {
      if (m_products.get(i).m_currencyCode != null)
      {
        currencyCode = m_products.get(i).m_currencyCode;
        break;
      }
    }
    if (currencyCode == null)
    {
      return null;
    }

    Currency currency = Currency.getInstance(currencyCode);
    if (currency == null)
    {
      return null;
    }

    Locale deviceLocale = Locale.getDefault();
    // The device locale supplies the layout and separators, and swapping the symbols' currency
    // makes the symbol and fraction digits come from the product currency instead of the locale's
    // own.
    DecimalFormat numberFormat = (DecimalFormat)DecimalFormat.getCurrencyInstance(deviceLocale);
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(deviceLocale);
    symbols.setCurrency(currency);
    numberFormat.setDecimalFormatSymbols(symbols);

    return numberFormat.format(value);
  }

  /**
   * Returns false when the converted ID is already listed. Otherwise it moves a matching orphan or
   * appends a fresh entry, returning true; either way existing indices stay unchanged because the
   * new entry goes at the end.
   */
  public boolean adoptProduct(String f_productID)
  {
    String productID = convertProductID(f_productID);

    for (int i = 0; i < m_products.size(); i++)
    {
      if (productID.equals(m_products.get(i).m_productID))
      {
        return false;
      }
    }
    for (int i = 0; i < m_orphanedProducts.size(); i++)
    {
      if (productID.equals(m_orphanedProducts.get(i).m_productID))
      {
        m_products.add(m_orphanedProducts.get(i));
        m_orphanedProducts.remove(i);
        return true;
      }
    }
    // A fresh entry is unpriced (null price and code, -1 micros) and stays so until a later
    // queryAllProducts fills it; adopting does not itself start a query.
    Product newProduct = new Product();
    newProduct.m_productID = convertProductID(productID);
    newProduct.m_price = null;
    newProduct.m_currencyCode = null;
    newProduct.m_currencyMicros = -1;
    m_products.add(newProduct);

    return true;
  }

  /**
   * Replaces both lists, discarding any prices and orphans held so far; position i in p_productIDs
   * becomes product index i. Moving to PRODUCTS_LISTED lets the next update begin setupIAB. If the
   * store was fully initialised, setStoreState also disables IAP.
   */
  public void setupProducts(int p_gameID, String[] p_productIDs)
  {
    logMsg("DDStore.setupProducts(" + p_gameID + ", [])");
    m_gameID = p_gameID;

    m_products = new ArrayList<Product>();
    m_orphanedProducts = new ArrayList<Product>();

    for (int i = 0; i < p_productIDs.length; i++)
    {
      Product newProduct = new Product();
      newProduct.m_productID = convertProductID(p_productIDs[i]);
      newProduct.m_price = null;
      newProduct.m_currencyCode = null;
      newProduct.m_currencyMicros = -1;
      m_products.add(newProduct);
      logMsg("[" + i + "] = " + p_productIDs[i]);
    }

    setStoreState(STORE_STATE_PRODUCTS_LISTED);
  }

  // Called from derived classes
  protected void doValidatePurchase(final String productID, final String transactionID, final String payload, final String token, final String currency, final long currencyMicros, final String customData1, final String customData2, final boolean restore)
  {
    // Captures every argument so the native validation call can run later on the update caller's
    // thread instead of the subclass callback's.
    final ValidateRequest validateRequest = new ValidateRequest();

    validateRequest.productID = productID;
    validateRequest.transactionID = transactionID;
    validateRequest.payload = payload;
    validateRequest.token = token;
    validateRequest.currency = currency;
    validateRequest.currencyMicros = currencyMicros;
    validateRequest.customData1 = customData1;
    validateRequest.customData2 = customData2;
    validateRequest.restore = restore;

    m_validateRequestQueue.add(validateRequest);
  }

  // Called from derived classes
  protected void doPendingPurchase(final String productID, final String transactionID)
  {
    // Queued like validations; update passes it to nativePendingPurchase, at most one per call.
    final PendingRequest pendingRequest = new PendingRequest();
    pendingRequest.productID = productID;
    pendingRequest.transactionID = transactionID;
    m_pendingRequestQueue.add(pendingRequest);
  }

  // Called from derived classes
  protected void doPurchaseError(final String productID, final int errorCode)
  {
    // Also used by update itself when native validation returns a non-zero status.
    final ErrorRequest errorRequest = new ErrorRequest();
    errorRequest.productID = productID;
    errorRequest.errorCode = errorCode;

    m_errorRequestQueue.add(errorRequest);
  }

  /**
   * Identity mapping by default; setupProducts and adoptProduct pass every registered ID through
   * it, so overriding it changes the stored IDs that lookups compare against.
   */
  protected String convertProductID(final String productID)
  {
    return productID;
  }

  protected abstract void restore();
  protected abstract boolean queryAllProducts();
  protected abstract int setupIAB();

  /**
   * Per-product price data. Price and currency code stay null and micros stay -1 until the
   * subclass fills them from a price query.
   */
  protected class Product
  {
    // This is the ID defined on the back end.
    public String m_productID;
    public String m_price;
    public String m_currencyCode;
    public long m_currencyMicros;
  }

  private class ValidateRequest
  {
    public String productID;
    public String transactionID;
    public String payload;
    public String token;
    public String currency;
    public long currencyMicros;
    public String customData1;
    public String customData2;
    public boolean restore;
  }

  private class PendingRequest
  {
    public String productID;
    public String transactionID;
  }

  private class ErrorRequest
  {
    public String productID;
    public int errorCode;
  }

  /**
   * Handoff queues between the subclass's result callbacks and update; entries leave in arrival
   * order.
   */
  private ConcurrentLinkedQueue<ValidateRequest> m_validateRequestQueue = new ConcurrentLinkedQueue<ValidateRequest>();
  private ConcurrentLinkedQueue<PendingRequest> m_pendingRequestQueue = new ConcurrentLinkedQueue<PendingRequest>();
  private ConcurrentLinkedQueue<ErrorRequest> m_errorRequestQueue = new ConcurrentLinkedQueue<ErrorRequest>();

  /**
   * Bridges into the native engine; these bodies live in the loaded native library.
   */
  private native void nativePurchaseError(final String productID, final int error);
  private native int nativeValidatePurchase(final String productID, final String transactionID, final String payload, final String token, final String currency, final long currencyMicros, final String customData1, final String customData2, final boolean restore);
  private native void nativePendingPurchase(final String productID, final String transactionID);
  protected native void nativeInit();
  protected native void nativeConsumeCompleted(final String productID, final boolean success);
  protected native void nativeAcknowledgeCompleted(final String productID, final boolean success);
  protected native void nativeEnableIAP(final boolean enable);

  /**
   * True from GET_PRICES_SUCCESS (9) upward, which by numeric order also includes
   * IAB_TEMP_DISCONNECT (10), since prices fetched earlier are kept.
   */
  protected boolean isPricingAvailable()
  {
    return (m_storeState >= STORE_STATE_GET_PRICES_SUCCESS);
  }

  /**
   * Requires both the reachability flag and a state of FULLY_INITIALISED (11) or
   * FULLY_INITIALISED_REFRESHING (12).
   */
  protected boolean isReadyToProcessTransactions()
  {
    return isStoreReachable() && isStoreFullyInitialised();
  }

  //Store management
  protected void setStoreStateIABInitSuccess()
  {
    // From IN_PROGRESS it moves on to the price fetch path; from TEMP_DISCONNECT it returns
    // straight to FULLY_INITIALISED because prices are already known. Any other state ignores the
    // callback.
    if (m_storeState == STORE_STATE_IAB_INIT_IN_PROGRESS)
    {
      setStoreState(STORE_STATE_IAB_INIT_SUCCESS);
    }
    else if (m_storeState == STORE_STATE_IAB_TEMP_DISCONNECT)
    {
      setStoreState(STORE_STATE_FULLY_INITIALISED);
    }
  }

  protected void setStoreStateIABInitFailed()
  {
    // Entering IAB_INIT_FAILED starts the 10-second retry timer in setStoreState; from other
    // states a late failure report is ignored.
    if (m_storeState == STORE_STATE_IAB_INIT_IN_PROGRESS
      || m_storeState == STORE_STATE_IAB_TEMP_DISCONNECT)
    {
      setStoreState(STORE_STATE_IAB_INIT_FAILED);
    }
  }

  protected void setStoreStateGetPricesSuccess()
  {
    // The deadline is updated whatever the state, so even a callback arriving in an unexpected
    // state pushes the next refresh two hours out.
    m_refreshPricesTime = System.currentTimeMillis() + STORE_PRICES_REFRESH_INTERVAL_MS;
    // From an initial fetch it goes to GET_PRICES_SUCCESS, which the next update promotes to
    // FULLY_INITIALISED; a refresh returns directly.
    if (m_storeState == STORE_STATE_GET_PRICES_IN_PROGRESS)
    {
      setStoreState(STORE_STATE_GET_PRICES_SUCCESS);
    }
    else if (m_storeState == STORE_STATE_FULLY_INITIALISED_REFRESHING)
    {
      setStoreState(STORE_STATE_FULLY_INITIALISED);
    }
  }

  protected void setStoreStateGetPricesFailed()
  {
    // During an initial fetch the 10-second m_retryTime governs the retry; during a refresh the
    // store drops back to FULLY_INITIALISED, so IAP stays enabled and the one-hour deadline set
    // here governs the next attempt.
    m_refreshPricesTime = System.currentTimeMillis() + STORE_PRICES_REFRESH_INTERVAL_ON_FAIL_MS;
    if (m_storeState == STORE_STATE_GET_PRICES_IN_PROGRESS)
    {
      setStoreState(STORE_STATE_GET_PRICES_FAILED);
    }
    else if (m_storeState == STORE_STATE_FULLY_INITIALISED_REFRESHING)
    {
      setStoreState(STORE_STATE_FULLY_INITIALISED);
    }
  }

  protected void setStoreStateTemporarilyDisconnected() //Iffy connection but OS reports as reachable, back off for longer period.
  {
    // A second report while already in TEMP_DISCONNECT re-initialises immediately. States 11 and
    // 12 drop to TEMP_DISCONNECT, which starts the one-minute wait and disables IAP. States 1 to 9
    // go back to IAB_INIT, and NOT_INITIALISED is left alone.
    if (m_storeState == STORE_STATE_IAB_TEMP_DISCONNECT)
    {
      setStoreState(STORE_STATE_IAB_INIT);
    }
    else if (m_storeState > STORE_STATE_IAB_TEMP_DISCONNECT)
    {
      setStoreState(STORE_STATE_IAB_TEMP_DISCONNECT);
    }
    else if (m_storeState >= STORE_STATE_PRODUCTS_LISTED)
    {
      //Not fully initialised yet, so mark IAB connection as unavailable and retry.
      setStoreState(STORE_STATE_IAB_INIT);
    }
  }

  /**
   * Returns false and does nothing when the state is unchanged, so repeated failure reports do not
   * restart timers. Crossing the FULLY_INITIALISED boundary toggles native IAP: 11→10 disables and
   * 10→11 enables, while 11→12 makes no call.
   */
  private boolean setStoreState(int p_newState)
  {
    if (p_newState != m_storeState)
    {
      logMsg("DDStore.setStoreState(" + p_newState + "): Setting new state.");
      if (m_storeState >= STORE_STATE_FULLY_INITIALISED && p_newState < STORE_STATE_FULLY_INITIALISED)
      {
        nativeEnableIAP(false);
      }
      else if (m_storeState < STORE_STATE_FULLY_INITIALISED && p_newState >= STORE_STATE_FULLY_INITIALISED)
      {
        nativeEnableIAP(true);
      }
      // Timers are set only on entry, so a retry deadline measures time since the first failure of
      // that episode.
      if (p_newState == STORE_STATE_IAB_INIT_FAILED
        || p_newState == STORE_STATE_GET_PRICES_FAILED)
      {
        m_retryTime = System.currentTimeMillis() + STORE_RETRY_DELAY_MS;
      }
      else if (p_newState == STORE_STATE_IAB_TEMP_DISCONNECT)
      {
        m_reinitStoreTime = System.currentTimeMillis() + STORE_REINITIALISE_DELAY_MS;
      }
      // Assigned last because the checks above must compare against the old state.
      m_storeState = p_newState;
      return true;
    }
    logMsg("DDStore.setStoreState(" + p_newState + "): Already in this state so ignoring.");
    return false;
  }

  private void updateStoreState()
  {
    //When the store was previously unreachable, update the state when it becomes reachable.
    if (!isStoreReachable() && DCCore.getInstance().getDCReachability().isReachable())
    {
      setStoreReachable(true);
    }

    // States without a case here, such as NOT_INITIALISED, the IN_PROGRESS states and REFRESHING,
    // wait for a subclass callback to move them on.
    switch (m_storeState)
    {
      case STORE_STATE_PRODUCTS_LISTED:
      case STORE_STATE_IAB_INIT:
      {
        if (isStoreReachable()) {
          // setupIAB's return value becomes the next state directly, so the subclass must return
          // one of the STORE_STATE constants, such as IAB_INIT_IN_PROGRESS while its result is
          // pending.
          setStoreState(setupIAB());
        }
        else
        {
          //If not reachable just set the init failed state; once the retry delay passes and the connection is back this'll call setupIAB.
          setStoreState(STORE_STATE_IAB_INIT_FAILED);
        }
      } break;
      case STORE_STATE_IAB_INIT_SUCCESS:
      case STORE_STATE_GET_PRICES:
      {
        if (isStoreReachable()) {
          // A true result means the request was started; the outcome arrives later through
          // setStoreStateGetPricesSuccess or setStoreStateGetPricesFailed.
          if (queryAllProducts())
          {
            setStoreState(STORE_STATE_GET_PRICES_IN_PROGRESS);
          }
          else
          {
            setStoreState(STORE_STATE_GET_PRICES_FAILED);
          }
        }
        else
        {
          setStoreState(STORE_STATE_GET_PRICES_FAILED);
        }
      } break;
      case STORE_STATE_GET_PRICES_SUCCESS:
      {
        // A one-tick step, so the change into the fully initialised range, and the
        // nativeEnableIAP(true) it triggers, happens only here or from TEMP_DISCONNECT recovery.
        setStoreState(STORE_STATE_FULLY_INITIALISED);
      } break;
      case STORE_STATE_IAB_TEMP_DISCONNECT:
      {
        // Strict comparison: the state leaves only once the clock has passed the deadline, e.g. a
        // minute after entering TEMP_DISCONNECT.
        if (System.currentTimeMillis() > m_reinitStoreTime)
        {
          setStoreState(STORE_STATE_IAB_INIT);
        }
      } break;
      case STORE_STATE_IAB_INIT_FAILED:
      {
        if (System.currentTimeMillis() > m_retryTime)
        {
          setStoreState(STORE_STATE_IAB_INIT);
        }
      } break;
      case STORE_STATE_GET_PRICES_FAILED:
      {
        if (System.currentTimeMillis() > m_retryTime)
        {
          setStoreState(STORE_STATE_GET_PRICES);
        }
      } break;
      case STORE_STATE_FULLY_INITIALISED:
      {
        // When a refresh cannot start, the state is left unchanged so IAP stays enabled, and only
        // the deadline moves one hour out.
        if (System.currentTimeMillis() > m_refreshPricesTime)
        {
          if (isStoreReachable()) {
            if (queryAllProducts())
            {
              setStoreState(STORE_STATE_FULLY_INITIALISED_REFRESHING);
            }
            else
            {
              m_refreshPricesTime = System.currentTimeMillis() + STORE_PRICES_REFRESH_INTERVAL_ON_FAIL_MS;
            }
          }
          else
          {
            m_refreshPricesTime = System.currentTimeMillis() + STORE_PRICES_REFRESH_INTERVAL_ON_FAIL_MS;
          }
        }
      } break;
    }
  }

  private boolean isStoreFullyInitialised()
  {
    return m_storeState >= STORE_STATE_FULLY_INITIALISED;
  }

  /**
   * Subclasses clear this on connection loss; while false, the setup states take their failure
   * branches instead of calling the store.
   */
  protected void setStoreReachable(boolean p_reachable)
  {
    m_storeReachable = p_reachable;
  }

  private boolean isStoreReachable()
  {
    return m_storeReachable;
  }

  protected static void logMsg(String p_msg)
  {
    if (DEBUG)
    {
      nativeDebugLog(p_msg);
    }
  }

  private static native void nativeDebugLog(String p_msg);

  /**
   * Turns micros into the currency's smallest unit using its decimal count. For USD (2) the
   * divisor is 10^(6-2)=10000, so 1990000 gives 199; for JPY (0) it is 1000000, so 120000000 gives
   * 120. Integer division truncates, and a code missing from the table returns the micros
   * unchanged.
   */
  public static int convertMicrosToLeastSignificant(String currencyCode, long microAmount)
  {
    Integer decimalCount = ISO_CURRENCY_DECIMAL_COUNTS.get(currencyCode);
    if (decimalCount != null)
    {
      // Math.pow yields a double, and casting these powers of ten, at most 10^6, gives the exact
      // divisor.
      long divisor = (long)Math.pow(10, 6 - decimalCount);
      return (int)(microAmount / divisor);
    }
    return (int)microAmount; //Unknown currency: leave the amount in micros.
  }

  /**
   * ISO 4217 currency codes mapped to their number of minor-unit digits; only codes listed here
   * are converted by convertMicrosToLeastSignificant.
   */
  private static final Map<String, Integer> ISO_CURRENCY_DECIMAL_COUNTS;
  static
  {
    Map<String, Integer> tempMap = new HashMap<String, Integer>();
    tempMap.put("CLF",  4);
    tempMap.put("BHD",  3);
    tempMap.put("IQD",  3);
    tempMap.put("JOD",  3);
    tempMap.put("KWD",  3);
    tempMap.put("LYD",  3);
    tempMap.put("OMR",  3);
    tempMap.put("TND",  3);
    tempMap.put("AED",  2);
    tempMap.put("AFN",  2);
    tempMap.put("ALL",  2);
    tempMap.put("AMD",  2);
    tempMap.put("ANG",  2);
    tempMap.put("AOA",  2);
    tempMap.put("ARS",  2);
    tempMap.put("AUD",  2);
    tempMap.put("AWG",  2);
    tempMap.put("AZN",  2);
    tempMap.put("BAM",  2);
    tempMap.put("BBD",  2);
    tempMap.put("BDT",  2);
    tempMap.put("BGN",  2);
    tempMap.put("BMD",  2);
    tempMap.put("BND",  2);
    tempMap.put("BOB",  2);
    tempMap.put("BOV",  2);
    tempMap.put("BRL",  2);
    tempMap.put("BSD",  2);
    tempMap.put("BTN",  2);
    tempMap.put("BWP",  2);
    tempMap.put("BZD",  2);
    tempMap.put("CAD",  2);
    tempMap.put("CDF",  2);
    tempMap.put("CHE",  2);
    tempMap.put("CHF",  2);
    tempMap.put("CHW",  2);
    tempMap.put("CNY",  2);
    tempMap.put("COP",  2);
    tempMap.put("COU",  2);
    tempMap.put("CRC",  2);
    tempMap.put("CUC",  2);
    tempMap.put("CUP",  2);
    tempMap.put("CZK",  2);
    tempMap.put("DKK",  2);
    tempMap.put("DOP",  2);
    tempMap.put("DZD",  2);
    tempMap.put("EGP",  2);
    tempMap.put("ERN",  2);
    tempMap.put("ETB",  2);
    tempMap.put("EUR",  2);
    tempMap.put("FJD",  2);
    tempMap.put("FKP",  2);
    tempMap.put("GBP",  2);
    tempMap.put("GEL",  2);
    tempMap.put("GHS",  2);
    tempMap.put("GIP",  2);
    tempMap.put("GMD",  2);
    tempMap.put("GTQ",  2);
    tempMap.put("GYD",  2);
    tempMap.put("HKD",  2);
    tempMap.put("HNL",  2);
    tempMap.put("HRK",  2);
    tempMap.put("HTG",  2);
    tempMap.put("HUF",  2);
    tempMap.put("IDR",  2);
    tempMap.put("ILS",  2);
    tempMap.put("INR",  2);
    tempMap.put("IRR",  2);
    tempMap.put("JMD",  2);
    tempMap.put("KES",  2);
    tempMap.put("KGS",  2);
    tempMap.put("KHR",  2);
    tempMap.put("KPW",  2);
    tempMap.put("KYD",  2);
    tempMap.put("KZT",  2);
    tempMap.put("LAK",  2);
    tempMap.put("LBP",  2);
    tempMap.put("LKR",  2);
    tempMap.put("LRD",  2);
    tempMap.put("LSL",  2);
    tempMap.put("MAD",  2);
    tempMap.put("MDL",  2);
    tempMap.put("MKD",  2);
    tempMap.put("MMK",  2);
    tempMap.put("MNT",  2);
    tempMap.put("MOP",  2);
    tempMap.put("MUR",  2);
    tempMap.put("MVR",  2);
    tempMap.put("MWK",  2);
    tempMap.put("MXN",  2);
    tempMap.put("MXV",  2);
    tempMap.put("MYR",  2);
    tempMap.put("MZN",  2);
    tempMap.put("NAD",  2);
    tempMap.put("NGN",  2);
    tempMap.put("NIO",  2);
    tempMap.put("NOK",  2);
    tempMap.put("NPR",  2);
    tempMap.put("NZD",  2);
    tempMap.put("PAB",  2);
    tempMap.put("PEN",  2);
    tempMap.put("PGK",  2);
    tempMap.put("PHP",  2);
    tempMap.put("PKR",  2);
    tempMap.put("PLN",  2);
    tempMap.put("QAR",  2);
    tempMap.put("RON",  2);
    tempMap.put("RSD",  2);
    tempMap.put("RUB",  2);
    tempMap.put("SAR",  2);
    tempMap.put("SBD",  2);
    tempMap.put("SCR",  2);
    tempMap.put("SDG",  2);
    tempMap.put("SEK",  2);
    tempMap.put("SGD",  2);
    tempMap.put("SHP",  2);
    tempMap.put("SLL",  2);
    tempMap.put("SOS",  2);
    tempMap.put("SRD",  2);
    tempMap.put("SSP",  2);
    tempMap.put("STD",  2);
    tempMap.put("SYP",  2);
    tempMap.put("SZL",  2);
    tempMap.put("THB",  2);
    tempMap.put("TJS",  2);
    tempMap.put("TMT",  2);
    tempMap.put("TOP",  2);
    tempMap.put("TRY",  2);
    tempMap.put("TTD",  2);
    tempMap.put("TWD",  2);
    tempMap.put("TZS",  2);
    tempMap.put("UAH",  2);
    tempMap.put("USD",  2);
    tempMap.put("USN",  2);
    tempMap.put("USS",  2);
    tempMap.put("UYU",  2);
    tempMap.put("UZS",  2);
    tempMap.put("VEF",  2);
    tempMap.put("WST",  2);
    tempMap.put("XCD",  2);
    tempMap.put("YER",  2);
    tempMap.put("ZAR",  2);
    tempMap.put("ZMW",  2);
    tempMap.put("MGA",  1);
    tempMap.put("MRO",  1);
    tempMap.put("BIF",  0);
    tempMap.put("BYR",  0);
    tempMap.put("CLP",  0);
    tempMap.put("CVE",  0);
    tempMap.put("DJF",  0);
    tempMap.put("GNF",  0);
    tempMap.put("ISK",  0);
    tempMap.put("JPY",  0);
    tempMap.put("KMF",  0);
    tempMap.put("KRW",  0);
    tempMap.put("PYG",  0);
    tempMap.put("RWF",  0);
    tempMap.put("UGX",  0);
    tempMap.put("UYI",  0);
    tempMap.put("VND",  0);
    tempMap.put("VUV",  0);
    tempMap.put("XAF",  0);
    tempMap.put("XOF",  0);
    tempMap.put("XPF",  0);

    // Wrapped as unmodifiable once the static block ends, so later code can only read the table.
    ISO_CURRENCY_DECIMAL_COUNTS = Collections.unmodifiableMap(tempMap);
  }
}
