// Stand-in for Play Billing's purchase, as the Play Store records it. The signature is empty: only
// the Play Store holds the key that signs purchases.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase
{
    public static final class PurchaseState
    {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mOrderId;
    private final String mSku;
    private final String mPurchaseToken;
    private final int mPurchaseState;
    private final long mPurchaseTime = System.currentTimeMillis();
    boolean mAcknowledged = false;

    Purchase(String orderId, String sku, String purchaseToken, int purchaseState)
    {
        mOrderId = orderId;
        mSku = sku;
        mPurchaseToken = purchaseToken;
        mPurchaseState = purchaseState;
    }

    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public List<String> getSkus()
    {
        return Collections.singletonList(mSku);
    }

    public String getPurchaseToken()
    {
        return mPurchaseToken;
    }

    public boolean isAcknowledged()
    {
        return mAcknowledged;
    }

    public String getDeveloperPayload()
    {
        return "";
    }

    public String getSignature()
    {
        return "";
    }

    /**
     * The JSON holds only these six fields, while the Play Store's purchase JSON also carries
     * others, such as packageName.
     */
    public String getOriginalJson()
    {
        try
        {
            return new JSONObject()
                    .put("orderId", mOrderId)
                    .put("productId", mSku)
                    .put("purchaseTime", mPurchaseTime)
                    .put("purchaseState", mPurchaseState == PurchaseState.PURCHASED ? 0 : 4)
                    .put("purchaseToken", mPurchaseToken)
                    .put("acknowledged", mAcknowledged)
                    .toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
