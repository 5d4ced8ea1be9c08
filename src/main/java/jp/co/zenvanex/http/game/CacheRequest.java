/*
 * Wraps an incoming Request whose query string carries a full target URI after the uriOri= prefix,
 * and rewrites the wrapped request so it is sent as an ordinary request to that URI's host. The
 * constructor splits the URI into path, query, host and port, rebuilds the HTTP request line and
 * replaces the Host header, storing each result on the wrapped request. Every override forwards to
 * the wrapped request, so callers see the rewritten values. Inherited members not overridden here
 * act on this object's own state instead.
 */
package jp.co.zenvanex.http.game;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import jp.co.zenvanex.http.HttpMessage;
import jp.co.zenvanex.http.Request;

public class CacheRequest extends Request {

    private static final String URL_PREFIX = "uriOri=";
    /**
     * The wrapped request that holds all state; every override below reads from it or writes to
     * it.
     */
    private Request _request;

    public CacheRequest(Request request) throws URISyntaxException {
        _request = request;

        // the original URI is passed in the query string
        String oriUri = request.getQueryString().substring(URL_PREFIX.length());
        URI uri = new URI(oriUri);

        String remoteHost = uri.getHost();

        String queryString = null;
        int queryIndex = oriUri.indexOf('?');
        if (queryIndex >= 0) {
            queryString = oriUri.substring(queryIndex + 1);
            oriUri = oriUri.substring(0, queryIndex);
        }

        String relaUri = null;
        // The path is whatever follows the raw authority text, here host:8080, which gives
        // /a/b.png; relaUri stays null if that text is not found.
        int hostIndex = oriUri.indexOf(uri.getRawAuthority());
        if (hostIndex >= 0) {
            relaUri = oriUri.substring(hostIndex + uri.getRawAuthority().length());
        }

        // Builds the request line from the method, relative path, optional query and protocol
        // string, for example GET /a/b.png?x=1 HTTP/1.1 for a GET over HTTP/1.1.
        String httpFirstLine = request.getRequestMethod().toString() + " ";
        httpFirstLine += relaUri;
        httpFirstLine += (queryString != null ? ("?" + queryString) : "");
        httpFirstLine += " ";
        httpFirstLine += request.getProtocolString();

        int temp = uri.getPort();
        // getPort returns -1 when the URI gives no explicit port, and that case falls back to
        // DEFAULT_HTTP_PORT; the example yields 8080.
        int remotePort = temp >= 0 ? temp : DEFAULT_HTTP_PORT;

        _request.setOriUri(oriUri);
        _request.setRelaUri(relaUri);
        _request.setRemoteHost(remoteHost);
        _request.setRemotePort(remotePort);
        // Overwrites the query string, so getQueryString afterwards returns x=1 rather than the
        // uriOri= form.
        _request.setQueryString(queryString);
        _request.setHttpFirstLine(httpFirstLine);
        // Any existing Host header is removed before the target host name is added; the new value
        // carries no port even when the URI gave one.
        _request.removeHeader("Host");
        _request.addHeader("Host", remoteHost);
    }

    @Override
    public String getOriUri() {
        return _request.getOriUri();
    }

    @Override
    public String getRelaUri() {
        return _request.getRelaUri();
    }

    @Override
    public String getQueryString() {
        return _request.getQueryString();
    }

    @Override
    public SocketChannel getSocketChannel() {
        return _request.getSocketChannel();
    }

    @Override
    public String getRemoteHost() {
        return _request.getRemoteHost();
    }

    @Override
    public int getRemotePort() {
        return _request.getRemotePort();
    }

    @Override
    public int read(byte[] b, int offset, int length) {
        return _request.read(b, offset, length);
    }

    @Override
    public boolean write(byte[] b, int offset, int length) {
        return _request.write(b, offset, length);
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
        return _request.write(buffer);
    }

    @Override
    public boolean write(String httpMessage) throws IOException {
        return _request.write(httpMessage);
    }

    @Override
    public void closeClientSocket() throws IOException {
        _request.closeClientSocket();
    }

    @Override
    public REQUEST_METHOD getRequestMethod() {
        return _request.getRequestMethod();
    }

    @Override
    public void readHeader(SocketChannel socket) throws IOException, HttpMessage.HttpMessageException {
        _request.readHeader(socket);
    }

    @Override
    public void readDataFollowingHeader(ByteBuffer temp) {
        _request.readDataFollowingHeader(temp);
    }

    @Override
    public ByteBuffer getDataFollowingHeader() {
        return _request.getDataFollowingHeader();
    }

    @Override
    public void readHeader(PushbackInputStream stream) throws IOException, HttpMessage.HttpMessageException {
        _request.readHeader(stream);
    }

    @Override
    public void addHeader(String key, String value) {
        _request.addHeader(key, value);
    }

    @Override
    public ArrayList<String> getHeaders(String name) {
        return _request.getHeaders(name);
    }

    @Override
    public String getHeader(String name) {
        return _request.getHeader(name);
    }

    @Override
    public String createHeaderString() {
        return _request.createHeaderString();
    }

}
