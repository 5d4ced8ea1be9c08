/*
 * Stand-in for the Adjust SDK's event (com.adjust.sdk, an ad-measurement service): keeps the
 * event token and the revenue with its currency.
 */
package com.adjust.sdk;

public class AdjustEvent {
    private final String mEventToken;
    private Double mRevenue;
    private String mCurrency;

    public AdjustEvent(String eventToken) {
        mEventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }

    public String getEventToken() {
        return mEventToken;
    }

    /** The revenue set, or null when none was. */
    public Double getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }

    @Override
    public String toString() {
        return "AdjustEvent(" + mEventToken + (mRevenue != null ? ", " + mRevenue + " " + mCurrency : "") + ")";
    }
}
