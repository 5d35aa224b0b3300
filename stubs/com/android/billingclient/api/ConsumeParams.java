// Stand-in for Play Billing's ConsumeParams and its builder.
package com.android.billingclient.api;

/**
 * Builds even with no purchase token set, unlike Play Billing, which throws.
 */
public final class ConsumeParams
{
    final String mPurchaseToken;

    private ConsumeParams(String value)
    {
        mPurchaseToken = value;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String mPurchaseToken;

        public Builder setPurchaseToken(String value)
        {
            mPurchaseToken = value;
            return this;
        }

        public ConsumeParams build()
        {
            return new ConsumeParams(mPurchaseToken);
        }
    }
}
