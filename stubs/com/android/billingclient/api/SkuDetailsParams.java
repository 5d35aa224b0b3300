// Stand-in for Play Billing's SkuDetailsParams and its builder.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams
{
    final List<String> mSkus;

    private SkuDetailsParams(List<String> skus)
    {
        mSkus = skus;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private List<String> mSkus;

        public Builder setSkusList(List<String> skus)
        {
            mSkus = skus;
            return this;
        }

        /**
         * Drops the type, while Play Billing keeps it and queries only that type.
         */
        public Builder setType(String type)
        {
            return this;
        }

        public SkuDetailsParams build()
        {
            return new SkuDetailsParams(mSkus);
        }
    }
}
