/*
 * Lets a delegate serve WebView requests by URL: a non-null response from the delegate becomes the
 * load's content, while a null one, or no delegate, leaves the request to WebView's default
 * handling.
 */
package com.ralnevan.android.createjs;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class CreateJsWebViewClient extends WebViewClient
{
    public interface Delegate
    {
        WebResourceResponse getResponse(String url);
    };

    private final Delegate mDelegate;

    public CreateJsWebViewClient(Delegate delegate)
    {
        super();

        mDelegate = delegate;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        if (null != mDelegate)
        {
            final WebResourceResponse response = mDelegate.getResponse(url);
            if (null != response)
            {
                return response;
            }
        }

        return super.shouldInterceptRequest(view, url);
    }
}
