/*
 * Caches game responses whose original URI matches a whitelist pattern and ends in an image,
 * audio, video or font extension, keyed by the pattern's first capturing group. A listener added
 * in the constructor sets Access-Control-Allow-Origin to * on each response header, and its other
 * callbacks do nothing.
 */
package jp.co.zenvanex.http.game;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.zenvanex.http.CachedResponse;
import jp.co.zenvanex.http.Request;
import jp.co.zenvanex.http.Response;

public class GameCachedResponse extends CachedResponse {
    
    /**
     * cache対象のPattern。
     * whitelist制。
     */
    private Pattern mCache;
    
    public GameCachedResponse(Request request, Pattern cache) {
        super(request);
        mCache = cache;

        addListener(new ResponseListener() {
            @Override
            public void onReceivedResponseHeader(Response response) {
                // The remote's own Access-Control-Allow-Origin value is dropped first and then
                // replaced by the wildcard *.
                response.removeHeader("Access-Control-Allow-Origin");
                response.addHeader("Access-Control-Allow-Origin", "*");
            }

            @Override
            public void onPerformFinished() {
                // nothing
            }

            @Override
            public void onReceivedResponseBody(ByteBuffer buffer) {
            	// nothing
            }

            @Override
            public void onReceivedResponseRawBody(ByteBuffer buffer) {
            	// nothing
            }
        });
    }
    
    @Override
    protected String getCacheKey(Request request) {
        if (mCache == null) {
            return null;
        }
        String oriUri = request.getOriUri();
        Matcher matcher = mCache.matcher(oriUri);
        boolean isAllow = matcher.find();
        String key = null;
        if(isAllow){
	        if ((oriUri.endsWith(".png") ||
	             oriUri.endsWith(".jpeg") ||
	             oriUri.endsWith(".jpg") ||
	             oriUri.endsWith(".ogg") ||
	             oriUri.endsWith(".mp3") ||
	             oriUri.endsWith(".mp4") ||
	             oriUri.endsWith(".woff")) == false) {
	            return null;
	        } else {
	            key = matcher.group(1);
	        }
	    }
        return key;
    }

}
