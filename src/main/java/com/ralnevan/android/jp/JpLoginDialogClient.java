/*
 * Reacts to events from the login web view and to commands from its pages. Most methods fetch the
 * shared controller from LoginControllerBase.getInstance(), cast it to JPLoginManager and update
 * its dialog, state, loginSequence or outgoing URL; a failed cast throws ClassCastException. Auth
 * and login results arrive as query strings, which are parsed into a Bundle. On errors,
 * loginSequence is reset to NOT_IN_SEQUENCE and every registered listener receives onLoginError.
 * Navigation to a fixed set of login paths stays inside the web view, while other URLs are handed
 * to the proxy activity as VIEW intents.
 */
package com.ralnevan.android.jp;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.ralnevan.android.ConfigStore;
import com.ralnevan.android.Error;
import com.ralnevan.android.ListenerRegistry;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.LoginControllerBase;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.activity.RalnevanProxyActivity;
import com.ralnevan.android.lang.SDKException;

import core.LoginDialog;
import core.LogoutCallback;
import core.LogoutHandler;
import core.ServerConfig;

import java.util.Iterator;

import model.DialogOptions;
import model.UserSession;

import util.UrlUtils;

import web.MobageWebViewClient;

public final class JpLoginDialogClient extends MobageWebViewClient {
    /**
     * This is the dialog this client serves. Its progressDialog, progressEnabled and portrait
     * fields drive showDialog, dismissDialog and the layout script.
     */
    public final LoginDialog owner;

    public JpLoginDialogClient(LoginDialog dialog, WebView webView) {
        super(webView);
        this.owner = dialog;
    }

    @Override
    public final void cancelDialog() throws SDKException {
        JPLoginManager controller = (JPLoginManager) LoginControllerBase.getInstance();
        // The cancel only runs when a dialog exists and is showing. Calling this before the dialog
        // opens, or a second time, therefore does nothing.
        if ((controller.loginDialog != null) && (controller.loginDialog.isShowing())) {
            controller.loginDialog.cancel();
        }
    }

    @Override
    public final void dismissDialog() {
        // This dismisses only the progress indicator; the login dialog itself stays open.
        this.owner.progressDialog.dismiss();
    }

    @Override
    public final void handleCommand(String command) throws SDKException {
        LoginControllerBase.getInstance().handleCommand(command);
    }

    @Override
    public final void logout() throws SDKException {
        LoginControllerBase base = LoginControllerBase.getInstance();
        LogoutHandler handler = new LogoutHandler();
        JPLoginManager controller = (JPLoginManager) base;
        DialogOptions options = new DialogOptions();
        options.fullScreen = false;
        options.cancelable = true;
        options.showProgress = true;
        // The open call returns the client for the new page, or null. A null result means no
        // logout page is loaded.
        MobageWebViewClient client = controller.loginDialog.open(options);
        String logoutUrl;
        try {
            // The URL is built before the null check. If reading the config fails, the exception
            // is printed and the method returns without loading anything.
            logoutUrl = ((ServerConfig) ConfigStore.getConfig()).baseUrl + "/_logout";
            if (client == null) {
                return;
            }
        } catch (SDKException e) {
            e.printStackTrace();
            return;
        }
        client.load(logoutUrl, new LogoutCallback(controller, logoutUrl, handler));
    }

    @Override
    public final void onAuthTokens(String query) throws SDKException {
        JPLoginManager controller = (JPLoginManager) LoginControllerBase.getInstance();
        // The dialog is closed before the query is parsed, so it is closed even if parsing below
        // throws.
        controller.closeDialog();
        Bundle params = UrlUtils.parseQuery(query);
        String userId = params.getString("user_id");
        // The user_id parameter is optional. When it is absent, the existing session user ID is
        // kept.
        if (userId != null) {
            UserSession.current.userId = userId;
        }
        // Integer.parseInt throws NumberFormatException when oauth_expires_in is missing or not
        // numeric. For example, "3600" yields 3600. Any such throw happens after the dialog has
        // closed and the user ID has been stored.
        controller.onAuthorized(params.getString("oauth_token"), params.getString("oauth_token_secret"),
                Integer.parseInt(params.getString("oauth_expires_in")), params.getString("app_info"));
    }

    @Override
    public final void onLoginResult(String query) throws SDKException {
        JPLoginManager controller = (JPLoginManager) LoginControllerBase.getInstance();
        Bundle params = UrlUtils.parseQuery(query);
        controller.closeDialog();
        try {
            // A failure to change state is only printed, and processing of the result continues.
            controller.setState(JPLoginController.State.ON_LOGIN);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        String userId = params.getString("user_id");
        String outgoingPath = params.getString("sdk_out");
        // Both user_id and sdk_out must be present. The path is appended to baseUrl exactly as
        // given, with no separator added.
        if (userId != null && outgoingPath != null) {
            UserSession.current.userId = userId;
            // A missing hash only produces a warning; the login result is still applied.
            if (params.getString("user_id_hash") == null) {
                Log.w("JPLoginController", "Failed to restore user ID hash");
            }
            String outgoingUrl;
            try {
                outgoingUrl = ((ServerConfig) ConfigStore.getConfig()).baseUrl + outgoingPath;
            } catch (SDKException e) {
                e.printStackTrace();
                outgoingUrl = null;
            }
            if (outgoingUrl != null) {
                // pendingOutgoing and outgoingUrl are set together. On any failure neither is
                // touched, so earlier values remain.
                controller.pendingOutgoing = true;
                controller.outgoingUrl = outgoingUrl;
            } else {
                Log.w("JPLoginController", "Failed to generate outgoing URL");
            }
        } else {
            Log.w("JPLoginController", "Failed to restore user ID or outgoing path");
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

        // The typeof guard makes the call harmless on pages that define no layout function.
        // Exactly one of the two layout scripts runs, chosen by the owner's portrait flag.
        if (this.owner.portrait) {
            webView.loadUrl("javascript:if (typeof layout_portrait == 'function') {layout_portrait();}");

            return;
        }

        webView.loadUrl("javascript:if (typeof layout_landscape == 'function') {layout_landscape();}");
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // With no errorCallback set, the login sequence is reset and every registered listener
        // gets onLoginError. Otherwise the superclass handles the error. Each listener must be a
        // Ralnevan.PlatformListener or the cast throws.
        if (errorCallback == null) {
            Error error = new Error();

            error.setCode(errorCode);
            error.setDescription(description);
            try
            {
                JPLoginManager controller = (JPLoginManager) LoginControllerBase.getInstance();
                // The sequence is reset before listeners are notified, so any listener that
                // inspects the controller sees NOT_IN_SEQUENCE.
                controller.loginSequence = LoginController.LoginSequence.NOT_IN_SEQUENCE;
                Iterator iterator = ListenerRegistry.getInstance().getListeners().iterator();

                while (iterator.hasNext())
                {
                    Ralnevan.PlatformListener listener = (Ralnevan.PlatformListener) iterator.next();

                    listener.onLoginError(error);
                }
            }
            catch (SDKException e) {
                Log.e("JPLoginDialog", "LoginController is not initialized.", e);
            }
            return;
        }

        super.onReceivedError(webView, errorCode, description, failingUrl);
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
        // Unlike onReceivedError, this notifies listeners whether or not errorCallback is set, and
        // only after the superclass has handled the error. The code is always 400, and the
        // description comes from sslError.toString().
        super.onReceivedSslError(webView, handler, sslError);

        Error error = new Error();

        error.setCode(400);
        error.setDescription(sslError.toString());
        try
        {
            JPLoginManager controller = (JPLoginManager) LoginControllerBase.getInstance();
            controller.loginSequence = LoginController.LoginSequence.NOT_IN_SEQUENCE;
            Iterator iterator = ListenerRegistry.getInstance().getListeners().iterator();

            while (iterator.hasNext())
            {
                Ralnevan.PlatformListener listener = (Ralnevan.PlatformListener) iterator.next();

                listener.onLoginError(error);
            }
        } catch (SDKException e) {
            Log.e("JPLoginDialog", "LoginController is not initialized.", e);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // The superclass gets the first chance to claim the URL.
        if (super.shouldOverrideUrlLoading(webView, request)) {
            return true;
        }
        Uri uri = request.getUrl();
        String path = uri.getPath();
        // Only the path is compared, and it must match exactly. Host and query are ignored, so
        // these paths load in the web view whatever their host.
        if (("/_lg".equals(path)) || ("/_logout".equals(path)) || ("/_sdk_auth".equals(path)) || ("/_sdk_chk2".equals(path)) || ("/_sdk_chk_initialize".equals(path)) || ("/_sdk_chk_and_auth".equals(path)))
        {
            return false;
        }

        Intent intent = new Intent("android.intent.action.VIEW", uri);

        // anything outside the login flow opens in an external viewer
        RalnevanProxyActivity.startActivityViaProxy(webView.getContext(), intent);

        // Returning true stops the web view from also loading the URL itself.
        return true;
    }

    @Override
    public final void handleBillingCommand(String command) throws SDKException
    {
        // This passes the command to handleResponse on the base controller without a cast.
        // handleBillingResponse casts to JPLoginManager first, but both paths end in
        // handleResponse.
        LoginControllerBase.getInstance().handleResponse(command);
    }

    @Override
    public final void handleUnsupportedCommand(String command)
    {
        // The rejected command is not included in the log message.
        Log.w("JPLoginDialog", "Cannot handle in-app billing command:");
    }

    @Override
    public final void handleBillingResponse(String response) throws SDKException
    {
        JPLoginManager controller = (JPLoginManager) LoginControllerBase.getInstance();
        controller.handleResponse(response);
    }

    @Override
    public final void showDialog()
    {
        // The progress dialog is shown only when the owner has enabled progress. dismissDialog
        // performs no such check.
        if (this.owner.progressEnabled)
            this.owner.progressDialog.show();
    }
}
