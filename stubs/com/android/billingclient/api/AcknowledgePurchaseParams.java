// Stand-in for Play Billing's AcknowledgePurchaseParams and its builder.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams
{
    final String mPurchaseToken;

    private AcknowledgePurchaseParams(String value)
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

        public AcknowledgePurchaseParams build()
        {
            // A null token is kept here; Play Billing's build() throws instead.
            return new AcknowledgePurchaseParams(mPurchaseToken);
        }
    }
}
