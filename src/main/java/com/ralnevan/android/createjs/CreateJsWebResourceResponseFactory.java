/*
 * Wraps a stream in a WebResourceResponse whose MIME type comes from a file kind, with an empty
 * encoding.
 */
package com.ralnevan.android.createjs;

import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.InputStream;

public final class CreateJsWebResourceResponseFactory
{
    /**
     * Below Jelly Bean, responses are recycled from this 16-slot ring, which is created on first
     * use.
     */
    private static WebResourceResponse[] mSpool = null;
    private static int mIndex = 0;

    private static final int RESPONSES = 16;

    public static final WebResourceResponse getResponse(int kind, InputStream stream)
    {
        String type = CreateJsFile.getMimeType(kind);

        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT)
        {
            return new WebResourceResponse(type, "", stream);
        }
        else
        {
            // Older platforms reuse a small ring of response objects
            if (null == mSpool)
            {
                mSpool = new WebResourceResponse[RESPONSES];
                mIndex = 0;
            }

            // Masking with 0xf maps the ever-growing index to slots 0–15, even after it overflows;
            // e.g. index 17 reuses slot 1 and replaces the type and stream of the response handed
            // out 16 calls before.
            WebResourceResponse response = mSpool[mIndex & 0xf];

            if (null == response)
            {
                response = new WebResourceResponse(type, "", stream);
                mSpool[mIndex & 0xf] = response;
            }
            else
            {
                response.setMimeType(type);
                response.setEncoding("");
                response.setData(stream);
            }
            mIndex++;

            return response;
        }
    }
}
