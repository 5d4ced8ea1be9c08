/*
 * Stand-in for the Adjust SDK's log level (com.adjust.sdk, an ad-measurement service). VERBOSE
 * makes the stand-in log every call it keeps.
 */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
