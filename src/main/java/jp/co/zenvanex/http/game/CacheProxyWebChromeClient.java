/*
 * Routes the page's JavaScript prompt() calls to native handlers. A prompt whose default value is
 * "AndroidCacheProxy" goes to CacheProxy. Otherwise the JSON parsers are tried in turn, and the
 * first that accepts the message handles it.
 */
package jp.co.zenvanex.http.game;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.obtarel.shellappclient.LanguageBridge;
import jp.obtarel.shellappclient.NotifyPool;
import jp.obtarel.shellappclient.PseudoLocalStorage;
import jp.obtarel.shellappclient.SelectPhotoFile;

public class CacheProxyWebChromeClient extends WebChromeClient
{
	@Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
	{
		if ("AndroidCacheProxy".equals(defaultValue))
		{
			CacheProxy.onJsCommand(view, message);
			result.confirm("");
			return true;
		}

		// Notify pool via the request.
		if (NotifyPool.parseJson(view.getContext(), message))
		{
			result.confirm("");
			return true;
		}

		// Pseudo storage via the request.
		if (PseudoLocalStorage.parseJson(view, message))
		{
			result.confirm("");
			return true;
		}

		// Start select photo via the request.
		if (SelectPhotoFile.parseJson(view, message))
		{
			result.confirm("");
			return true;
		}

		// Language bridge via the request.
		if (LanguageBridge.parseJson(view, message))
		{
			result.confirm("");
			return true;
		}

		// Every path confirms with an empty string and returns true, so no prompt dialog appears,
		// and unmatched messages get "" back.
		result.confirm("");
		return true;
	}
}
