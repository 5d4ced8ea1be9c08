/*
 * Routes messages from page JavaScript into native code. Console messages starting with
 * "createjs," go whole to a command parser and count as handled, while other console messages keep
 * the default handling. Every JS prompt is offered in turn to the notify, storage, photo and
 * language handlers, and every prompt is answered with an empty string.
 */
package com.ralnevan.android.createjs;

import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.obtarel.shellappclient.LanguageBridge;
import jp.obtarel.shellappclient.NotifyPool;
import jp.obtarel.shellappclient.PseudoLocalStorage;
import jp.obtarel.shellappclient.SelectPhotoFile;

public final class CreateJsWebChromeClient extends WebChromeClient
{
    private final CreateJsCommandParser mParser;

    public CreateJsWebChromeClient(CreateJsCommandParser.Delegate delegate)
    {
        mParser = new CreateJsCommandParser(delegate);
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        if (null != consoleMessage)
        {
            String message = consoleMessage.message();

            if (null != message)
            {
                String prefix = "createjs,";
                if (message.startsWith(prefix))
                {
                    mParser.parse(message);
                    return true;
                }
            }
        }

        return super.onConsoleMessage(consoleMessage);
    }

    @Override
	public final boolean onJsPrompt(
	    final WebView view, final String url, final String message,
        final String defaultValue, final JsPromptResult result)
    {
        final Context context = view.getContext();

        // The first handler that accepts the message ends the search, so this order decides which
        // handler wins.
        if (NotifyPool.parseJson(context, message))
        {
            result.confirm("");
            return true;
        }

        if (PseudoLocalStorage.parseJson(view, message))
        {
            result.confirm("");
            return true;
        }

        if (SelectPhotoFile.parseJson(view, message))
        {
            result.confirm("");
            return true;
        }

        if (LanguageBridge.parseJson(view, message))
        {
            result.confirm("");
            return true;
        }

        // Unmatched prompts are answered too, so no prompt dialog appears and the page's prompt()
        // returns an empty string.
        result.confirm("");
        return true;
	}
}
