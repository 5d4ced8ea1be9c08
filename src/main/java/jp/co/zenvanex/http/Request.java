/*
 * Parses a client's request header from its channel and derives where to forward it: remote host
 * and port, query string and a host-relative path. The constructor reads through the inherited
 * readHeader, and handleHeaderFirstLine splits the first line into method, URI and protocol. The
 * constructor then forces Connection: close and rewrites the first line with the relative path.
 * The channel is kept, switched to non-blocking, and exposed through read and write for the
 * response side.
 */
package jp.co.zenvanex.http;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidParameterException;
import java.util.StringTokenizer;

public class Request extends HttpMessage {
	
	

	/**
	 * valueOf requires the method token to match a constant exactly, case included; NONE marks an
	 * unparsed request.
	 */
	public enum REQUEST_METHOD {
		NONE,
		OPTIONS,
		GET,
		HEAD,
		POST,
		PUT,
		DELETE,
		TRACE,
		CONNECT,
		MAX,
	};

	/**
	 * 客户端请求的HTTP方法
	 */
	private REQUEST_METHOD _method = REQUEST_METHOD.NONE;
	
	/**
	 * HTTP请求的原来的URI，比如http://<主机>/setting/index.html
	 */
	protected String _oriUri;
	
	/**
	 * HTTP请求的(Proxy所)相对的URI，比如/setting/index.html
	 */
	protected String _relaUri;
	
	/**
	 * 保存请求URL的参数部分，比如(http://<主机>/index.php?a=1&b=2)的a=1&b=2部分
	 */
	protected String _queryString;
	
	
	
	
	/**
	 * 客户端Socket
	 */
	private SocketChannel _socket;

	
	// 下面的成员是从Header中取得以便外部使用的
	/**
	 * 请求的目标主机
	 */
	protected String _remoteHost;
	
	/**
	 * 请求的目标主机的Port号
	 */
	protected int _remotePort = DEFAULT_HTTP_PORT;
	
	public void setOriUri(String s)
	{
		this._oriUri = s;
	}
	
	public void setRelaUri(String s)
	{
		this._relaUri = s;
	}
	public void setRemoteHost(String s)
	{
		this._remoteHost = s;
	}
	public void setQueryString(String s)
	{
		this._queryString = s;
	}
	public void setRemotePort(int p)
	{
		this._remotePort = p;
	}
	
	public String getOriUri()
	{
		return _oriUri;
	}
	public String getRelaUri()
	{
		return _relaUri;
	}
	public String getQueryString()
	{
		return _queryString;
	}
	
	protected Request()
	{
	}
	
	public Request(SocketChannel clientSocketChannel) throws IOException, HttpMessageException
	{
		if (clientSocketChannel == null) {
			throw new InvalidParameterException();
		}
		
		_socket = clientSocketChannel;
		
		try {
			this.readHeader(clientSocketChannel);
		} catch (IllegalArgumentException e) { // REQUEST_METHOD.valueOf: a method not in the enum
			throw new HttpMessageException("Http header format error: " + e.getMessage());
		}
		
		// From here read may return 0 and writes may be partial; the write loops retry.
		_socket.configureBlocking(false);
		
		if (Dev.isEnableLog()) {
			Dev.pln(this.createHeaderString());
		}
		
	
		/**
		 * 直接采用close模式
		 */
		_headerMap.remove("Connection");
		// With every Connection field removed above, whatever its case, this single value asks the
		// remote to close after one response.
		this.addHeader("Connection", "close");
		
		
		// For example, CONNECT example.com:443 yields port 443.
		if (getRequestMethod() == REQUEST_METHOD.CONNECT && _oriUri.contains(":")) {
			int firstColon = _oriUri.indexOf(':');

			String sub = _oriUri.substring(firstColon + 1);
			int firstSlash = sub.indexOf('/');

			if (firstSlash > 0) {
				sub = sub.substring(0, firstSlash);
			}

			sub = sub.trim();

			this._remotePort = Integer.parseInt(sub);
		}
		
		String host = this.getHeader("Host");
		// A port in Host overrides the one found so far: "example.com:8080" gives host example.com
		// and port 8080.
		if (host.contains(":"))
		{
			String[] split = host.split(":");
			if (split.length == 2) {
				host = split[0].trim();
				this._remotePort = Integer.parseInt(split[1]);
			}
		}

		this._remoteHost = host;

		int qp = _oriUri.indexOf('?');
		if (qp > 0) {
			this._queryString = _oriUri.substring(qp + 1);
			this._oriUri = _oriUri.substring(0, qp);
		}

		String authority = this.getHeader("Host"); // host[:port] as the URI names it
		// In the example the Host value starts at index 7 and spans 16 characters, leaving
		// _relaUri /a/b; if it is not in the URI, _relaUri stays null.
		int hp = _oriUri.indexOf(authority);
		if (hp >= 0) {
			this._relaUri = _oriUri.substring(hp + authority.length());
		}

		
		// In the example the forwarded first line becomes GET /a/b?x=1 HTTP/1.1.
		this._httpFirstLine = _method.toString() + " " + _relaUri + (_queryString != null ? ("?" + _queryString) : "") + " " + _protocol;
	}
	
	@Override
	protected boolean handleHeaderFirstLine(String s) 
	{
		if (!super.handleHeaderFirstLine(s)) {
			return false;
		}
		
		// Fewer than three whitespace-separated tokens make this return false.
		StringTokenizer st = new StringTokenizer(s);
		
		if (st.hasMoreTokens()) {
			_method = REQUEST_METHOD.valueOf(st.nextToken());
			if (st.hasMoreTokens()) {
				_oriUri = st.nextToken();
				if (st.hasMoreTokens()) {
					_protocol = st.nextToken();
					return true;
				}
			}
		}
		return false;
	}

	
	// ---------------client side--------------------------------------
	public SocketChannel getSocketChannel() {	return _socket; }
	
	public String getRemoteHost() {
		return _remoteHost;
	}

	public int getRemotePort() {
		return _remotePort;
	}

	/**
	 * Returns 0 when nothing is ready, and -1 at end of stream or on an I/O error.
	 */
	public int read(byte[] buf, int offset, int lenLimit) {
		int read = -1;
		try {
			ByteBuffer bb = ByteBuffer.wrap(buf, offset, lenLimit);
			read = _socket.read(bb);
		} catch (IOException e) {
			Dev.printStackTrace(e);
			return -1;
		}
		return read;
	}

	public boolean write(byte[] buf, int offset, int lenLimit) {
		boolean result = false;
		ByteBuffer bb;
		
		int written = 0;
		try {
			bb = ByteBuffer.wrap(buf, offset, lenLimit);
			while (written < lenLimit)
			{
				int nw = _socket.write(bb);
				if (nw < 0) return false;
				written += nw;
			}
			result = true;
		} catch (IOException e) {
			Dev.printStackTrace(e);
		}
		return result;
	}
	
	/**
	 * Loops until bb is drained and returns the bytes sent.
	 */
	public int write(ByteBuffer bb) throws IOException
	{
		int written = 0;
			while (bb.remaining() > 0)
			{
				int nw = _socket.write(bb);
				if (nw < 0) {
					Dev.errln("Request.write() failed. _socket.write(buf) returned " + nw);
					throw new IOException();
				}
				written += nw;
			}
		return written;
	}
	
	public boolean write(String string) throws IOException
	{
		// Uses the platform default charset; returns true whenever the write completes.
		ByteBuffer buf = ByteBuffer.wrap(string.getBytes());
		return write(buf) >= 0;
	}
	
	public void closeClientSocket() throws IOException
	{
		_socket.close();
	}
	
	public REQUEST_METHOD getRequestMethod()
	{
		return _method;
	}
	
}
