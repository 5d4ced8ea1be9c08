/*
 * Handles each request from MyServer. CONNECT requests become a blocking byte tunnel to the remote
 * host and port. Every other request is answered by the Response from getResponse, and the client
 * socket is then closed. IOExceptions on either path are only logged through Dev.
 */
package jp.co.zenvanex.http;

import java.io.IOException;

public class HProxy implements MyServer.RequestHandler {

    public HProxy() {
    }

    @Override
    public void onRequest(Request request) {
        try {
            if (request.getRequestMethod() == Request.REQUEST_METHOD.CONNECT) {
                Thread.currentThread().setName("[Tunnel]" + request.getOriUri());
                Tunnel tun = new Tunnel(request, request.getRemoteHost(), request.getRemotePort());
                // The client receives 200 OK only for a valid tunnel, and runBlockingTunnel holds
                // this thread until the tunnel ends.
                if ( tun.isValid() ) {
                    send200OkToClient(request);
                    tun.runBlockingTunnel();
                }
            } else {
                Thread.currentThread().setName(request.getOriUri());
                getResponse(request).perform();
                request.closeClientSocket();
            }
        } catch (IOException e) {
            Dev.printStackTrace(e);
        }
    }

    private void send200OkToClient( Request req ) throws IOException {
        if ( req != null ) {
            req.write( "HTTP/1.1 200 OK\r\n\r\n" );
        }
    }

    /**
     * Subclasses can override this factory to return another Response type, such as
     * CachedResponse.
     */
    protected Response getResponse(Request request) {
        return new Response(request);
    }
}
