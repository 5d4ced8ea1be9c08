/*
 * Stand-in for the Ralnevan platform SDK's error type: the reason a platform call failed, as the
 * stand-in reports it to the app's callbacks.
 */
package com.ralnevan.android;

public class Error {
    private final String mDescription;

    public Error(String description) {
        mDescription = description;
    }

    @Override
    public String toString() {
        return "Ralnevan Error: " + mDescription;
    }
}
