package com.ralnevan.android.iab;

/**
 * An item bought through the platform's bank, as the bank reports it to the InAppBillingListener:
 * its price and the currency code of that price.
 */
public class PurchasedItem {
    private final double mPrice;
    private final String mCurrencyCode;

    public PurchasedItem(double price, String currencyCode) {
        mPrice = price;
        mCurrencyCode = currencyCode;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
