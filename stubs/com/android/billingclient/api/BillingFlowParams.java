// Stand-in for Play Billing's BillingFlowParams and its builder.
package com.android.billingclient.api;

/**
 * Builds even when no SkuDetails were set, unlike Play Billing, which throws.
 */
public final class BillingFlowParams
{
    final SkuDetails mSkuDetails;

    private BillingFlowParams(SkuDetails value)
    {
        mSkuDetails = value;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private SkuDetails mSkuDetails;

        public Builder setSkuDetails(SkuDetails value)
        {
            mSkuDetails = value;
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(mSkuDetails);
        }
    }
}
