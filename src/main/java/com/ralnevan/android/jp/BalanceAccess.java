package com.ralnevan.android.jp;

import core.BalanceInfo;

/**
 * Ralnevan Android SDK Access Control for Balance API
 */
public abstract class BalanceAccess {

    /**
     * Throws UnsupportedOperationException unless the runtime class of o is in the allowed set. A
     * null o fails on getClass(). Each allowed call returns a new BalanceInfo.
     */
    public static BalanceInfo getBalance(Object o) {
        // only whitelisted caller classes may read the balance
        if (!new BalanceFactory$1().contains(o.getClass())) {
            String errMessage = o.getClass().getCanonicalName() + " is not allowed to access to the virtual currency balance.";
            throw new UnsupportedOperationException(errMessage);
        }
        return new BalanceInfo();
    }
}
