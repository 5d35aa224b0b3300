// Stand-in for Play Billing's product details, as the Play Store lists them.
package com.android.billingclient.api;

/**
 * Holds only price fields, while Play Billing's SkuDetails also give title, description and type.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mPrice;
    private final String mCurrencyCode;
    private final long mPriceAmountMicros;

    SkuDetails(String sku, String price, String currencyCode, long priceAmountMicros)
    {
        mSku = sku;
        mPrice = price;
        mCurrencyCode = currencyCode;
        mPriceAmountMicros = priceAmountMicros;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public String getPriceCurrencyCode()
    {
        return mCurrencyCode;
    }

    public long getPriceAmountMicros()
    {
        return mPriceAmountMicros;
    }
}
