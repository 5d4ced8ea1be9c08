/*
 * Relays bytes in both directions between a client channel taken from a Request and a newly opened
 * connection to a remote host, using one selector that watches both channels. The constructor
 * opens the remote connection, registers both channels and attaches a BufferPair to each key. The
 * two pairs cross the two shared buffers, so what one side reads is what the other side writes.
 * runBlockingTunnel first forwards any body bytes that followed the request header, then loops on
 * the selector until a read or write ends the relay, and finally closes the remote channel and the
 * selector.
 */
package jp.co.zenvanex.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * TunnelはLocalHostとの通信を制御します。<br />
 * tunel通信は、localhostとself server(proxyなのでipアドレスはlocalhost)間の通信、self server(proxyなのでipアドレスはlocalhost)とremote server間の通信はそれぞれの通信が全二重な形で発生するために、
 * Selectorでそれらのイベント検知が必要なためTunnelクラスの内部でselectorを所有します。
 * </p>
 */
public class Tunnel {
    /**
     * Capacity of each direction's buffer: one read takes at most this many bytes, and a side is
     * not read while its buffer is full.
     */
    static final int BUFSIZE = 2048;
    SocketChannel _src;
    SocketChannel _dst;
    /**
     * requestBuffer carries client-to-remote bytes and responseBuffer carries remote-to-client
     * bytes; both stay in fill mode between loop steps, so position counts the bytes still waiting
     * to be sent.
     */
    ByteBuffer _requestBuffer = ByteBuffer.allocate(BUFSIZE);
    ByteBuffer _responseBuffer = ByteBuffer.allocate(BUFSIZE);
    
    Selector _selector;
    SelectionKey _srcKey;
    SelectionKey _dstKey;
    Request _request;
    
    public Tunnel(Request request, String remoteHost, int remotePort) {
        _request = request;
        _src = request.getSocketChannel();
        
        try {
            _selector = Selector.open();
            _srcKey = _src.register(_selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            
            _dst = SocketChannel.open();
            // The connect runs while the channel is still blocking, so it completes before the
            // switch to non-blocking mode that selector registration requires.
            _dst.connect(new InetSocketAddress(remoteHost, remotePort));
            _dst.configureBlocking(false);
            _dstKey = _dst.register(_selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            
            // The client's pair reads into requestBuffer and writes from responseBuffer, and the
            // remote's pair does the reverse, which is how bytes cross between the sides without
            // copying.
            _srcKey.attach(new BufferPair(_requestBuffer, _responseBuffer));
            _dstKey.attach(new BufferPair(_responseBuffer, _requestBuffer));
        } catch (IOException e) {
            // Failure closes the remote channel and the selector, so runBlockingTunnel finds the
            // tunnel invalid if the remote never connected.
            Dev.printStackTrace(e);
            close();
        }
        
    }
    
    /**
     * True only while both channels exist and are connected; a constructor failure can leave the
     * remote channel null or unconnected.
     */
    public boolean isValid() {
        return _src != null && _dst != null &&
                _src.isConnected() && _dst.isConnected();
    }
    
    public void runBlockingTunnel() {
        if (!isValid()) {
            return;
        }
        
        try {
            // Is there data after header? It will sent to server.
            ByteBuffer follows = _request.getDataFollowingHeader();
            if (follows.remaining() > 0) {
                _dst.write(follows);
            }
            
            tunnel:
            while (true) {
                // block until data is ready
                _selector.select();
                
                Set<SelectionKey> readyKeys = _selector.selectedKeys();
                Iterator<SelectionKey> iterator = readyKeys.iterator();
                BufferPair pair;
                while (iterator.hasNext()) {
                    SelectionKey key = iterator.next();
                    
                    // READ INPUT
                    if (key.isReadable()) {
                        // input stream
                        pair = (BufferPair) key.attachment();
                        // A full input buffer is skipped rather than read until the opposite
                        // side's write drains it; for example, after 2048 client bytes arrive
                        // unwritten, further client input waits in the socket.
                        if (pair._in.hasRemaining()) {
                            SocketChannel in = (SocketChannel) key.channel();
                            int n = in.read(pair._in);
                            // A read of -1 means the peer closed its side; a read of zero also
                            // ends the relay here.
                            if (n <= 0) {
                                break tunnel;
                            } else if (n > 0) {
                                if (Dev.isEnableLog()) {
                                    Dev.pln((key == _srcKey ? "client >> proxy -- server " : "client -- proxy << server ") + n);
                                }
                            }
                        }
                    }
                    
                    // WRITE OUTPUT
                    if (key.isWritable()) {
                        pair = (BufferPair) key.attachment();
                        // A position above zero means bytes are pending. flip exposes them for
                        // writing, and compact moves any unsent remainder to the front: writing
                        // 1500 of 2048 leaves 548 bytes at the start with position 548.
                        if (pair._out.position() > 0) {
                            SocketChannel out = (SocketChannel) key.channel();
                            ((Buffer) pair._out).flip();
                            int n = out.write(pair._out);
                            pair._out.compact(); // keeps what a partial write left unsent
                            if (n < 0) {
                                break tunnel;
                            } else if (n > 0) {
                                if (Dev.isEnableLog()) {
                                    Dev.pln((key == _dstKey ? "client -- proxy >> server " : "client << proxy -- server ") + n);
                                }
                            }
                        }
                    }
                }
                
                // The selector does not remove handled keys from its selected set itself, so the
                // set is cleared each round to let the next select report fresh readiness.
                readyKeys.clear();
            }
            
            if (Dev.isEnableLog()) {
                Dev.pln(Thread.currentThread().getName() + " finished");
            }
        } catch (IOException e) {
            Dev.printStackTrace(e);
        } finally {
            // Runs on every exit path, including the break out of the labelled loop and a thrown
            // IOException.
            close();
        }
    }

    /** Closes the remote channel and the selector; the client channel is closed by the server that accepted it. */
    private void close() {
        try {
            if (_dst != null) _dst.close();
            if (_selector != null) _selector.close();
        } catch (IOException e) {
            Dev.printStackTrace(e);
        }
    }
    
    class BufferPair {
        public ByteBuffer _in, _out;
        
        public BufferPair(ByteBuffer in, ByteBuffer out) {
            _in = in;
            _out = out;
        }
    };
}
