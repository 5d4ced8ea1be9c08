/*
 * Signals a resource-list response that is not a 200 JSON reply.
 */
package jp.obtarel.shellappclient;

public class DownloadUtilException extends Exception {
    public DownloadUtilException(String message) {
        super(message);
    }
}
