/*
 * Forwards one parsed Request to its remote host and relays the reply to the client. perform runs
 * a fixed order: open a blocking socket to the request's host and port, send the request header
 * and body, and parse the response header into this object through the inherited readHeader. It
 * then writes that header to the client, copies the body either chunked or by Content-Length, and
 * closes the socket. Listeners see the parsed header before the client does and each body slice as
 * it is copied. They get a final notice only when every step succeeded.
 */
package jp.co.zenvanex.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Response extends HttpMessage
{
	public interface ResponseListener {
		/**
		 * 在Response处理完毕之后此回调会被调用
		 */
		public void onPerformFinished();
		public void onReceivedResponseBody(ByteBuffer bb);
		public void onReceivedResponseRawBody(ByteBuffer bb);
		public void onReceivedResponseHeader(Response response);
	}
	
	ArrayList<ResponseListener> _listeners = new ArrayList<ResponseListener>();
	
	public void addListener(ResponseListener listener)
	{
		if (listener == null) return;
		_listeners.add(listener);
	}
	
	
	Socket _remoteSocket;
	
	PushbackInputStream _is;
	OutputStream _os;

	int _statusCode = 500;
	String _statusComment = "";
	
	protected Request _request;
	
	/**
	 * Shared by the request-body and response-body copy loops; it is distinct from HttpMessage's
	 * private buffer.
	 */
	byte[] _buf = new byte[HEADER_BUFFER_SIZE];
	
	public Response(Request request)
	{
		this._request = request;
		
	}
	
	public final boolean perform()
	{
		return performImpl();
	}
	
	protected boolean performImpl()
	{
		try {
			connectToRemote();
			sendRequestToRemote();
			handleResponseHeaderFromRemote();
			handleResponseBodyFromRemote();
			// The socket is also closed in finally; closing a closed Socket does nothing.
			closeRemoteSocket();
			
			/**
			 * 执行完毕，呼叫回调
			 */
			for (ResponseListener l : _listeners) {
				l.onPerformFinished();
			}
			
			return true;
		} catch (IOException e) {
			Dev.printStackTrace(e);
		} catch (HttpMessageException e) {
			Dev.printStackTrace(e);
		} finally {
			try {
				if (_remoteSocket != null) closeRemoteSocket(); // also when an exception skipped it above
			} catch (IOException e) {
				Dev.printStackTrace(e);
			}
		}
		// Reached after an I/O or header format failure, in which case onPerformFinished is
		// skipped.
		return false;
	}
	
	void connectToRemote() throws IOException
	{
		_remoteSocket = new Socket(this._request.getRemoteHost(), this._request.getRemotePort());

		// Pushback capacity matches the header buffer so readHeader can unread everything it read
		// past the header.
		_is = new PushbackInputStream(_remoteSocket.getInputStream(), HEADER_BUFFER_SIZE);
		_os = _remoteSocket.getOutputStream();
	}
	
	/**
	 * 发送请求。
	 * 请求包括两部分：请求头+请求数据部分。
	 * 1. 请求头：使用createHeaderString()来组装请求头，然后发送。
	 * 2. 请求数据部分：
	 *    a. 有些请求无请求数据，例如HEAD或者GET请求。
	 *    b. 有些请求有请求数据，例如POST请求，此时，请求头包含"Content-Length"信息，
	 *    			调用_request的getDataFollowingHeader()方法获取读请求头时得到的一同读上来的请求数据部分。
	 *    			然后根据请求头中"Content-Length"值的大小确定需要读原始请求数据的大小，然后从_request的同一个channel中循环读完。
	 * @throws IOException 
	 */
	void sendRequestToRemote() throws IOException
	{
		// 组装请求头并发送给remote
		String headerString = _request.createHeaderString();
		_os.write(headerString.getBytes());
		
		
		/**
		 * 在_request有的，比如POST后的数据，发送给Remote
		 */
		int total = _request._contentLength;
		int nfs = 0;
		// Without Content-Length, total is -1 and no body is sent.
		if (total > 0)
		{
			ByteBuffer dfh = _request.getDataFollowingHeader();
			if (dfh.remaining() > 0) {
				// Bytes read along with the header go first; write leaves dfh's position
				// unchanged, so remaining still counts them.
				_os.write(dfh.array(), dfh.position(), dfh.remaining());
				nfs = dfh.remaining();
				((Buffer) dfh).clear();
			}
		}
		while (total > nfs)
		{
			if (_buf == null) {
				_buf = new byte[HEADER_BUFFER_SIZE];
			}
			// Content-Length 10000 with 1000 bytes already sent reads up to 8192, then 808; a 0
			// from the non-blocking channel just loops again.
			int sz = _request.read(_buf, 0, Math.min(HEADER_BUFFER_SIZE, total - nfs));
			if (sz < 0) {
				throw new IOException();
			}
			if (sz > 0) {
				_os.write(_buf, 0, sz);
				nfs += sz;
			}
			
		}
	}
	
	void handleResponseHeaderFromRemote() throws IOException, HttpMessageException
	{
		super.readHeader(_is);
		
		for (ResponseListener l : _listeners) {
			// Listeners run before createHeaderString, so header changes they make reach the
			// client.
			l.onReceivedResponseHeader(this);
		}
		String headerString = this.createHeaderString();
		_request.write(headerString);
	}
	
	void handleResponseBodyFromRemote() throws IOException
	{
		if (this._headerMap.containsKey("Transfer-Encoding")) {
			ArrayList<String> encodings = this._headerMap.get("Transfer-Encoding");
			for (String t : encodings) {
				// The field name matches case-insensitively, but the value matches only as an
				// exact "chunked".
				if (t.equals("chunked")) 
				{
					handleResponseBodyFromRemote_chunkedTransferEncoding();
					return;
				}
			}
		}
			handleResponseBodyFromRemote_byContentLength();
	}
	
	void handleResponseBodyFromRemote_chunkedTransferEncoding() throws IOException
	{
		ChunkedResponseBodyReader reader = new ChunkedResponseBodyReader(_is);
		reader.addDataHandler(new ChunkedResponseBodyReader.DataHandler()
		{
			// Each callback slice is a wrapper over the array the reader passes, not a copy.
			@Override
			public void onData(byte[] buf, int offset, int len) {
				for (ResponseListener l : _listeners) {
					l.onReceivedResponseBody(ByteBuffer.wrap(buf, offset, len));
				}
			}
			@Override
			public void onRawData(byte[] buf, int offset, int len) {
				for (ResponseListener l : _listeners) {
					l.onReceivedResponseRawBody(ByteBuffer.wrap(buf, offset, len));
				}
			}
		});
		while (!reader.isCompleted()) {
			int sz = reader.read(_buf);
			if (sz < 0) {
				throw new IOException();
			}
			_request.write(_buf, 0, sz);
		}
	}
	
	void handleResponseBodyFromRemote_byContentLength() throws IOException
	{
		int total = 0;
		// The stream starts with any bytes readHeader pushed back; without Content-Length the
		// limit is -1 and nothing is read.
		while (total < _contentLength)
		{
			int sz = _is.read(_buf, 0, Math.min(HEADER_BUFFER_SIZE, _contentLength - total));
			if (sz <= 0) {
				throw new IOException();
			}
			total += sz;
			_request.write(_buf, 0, sz);
			for (ResponseListener l : _listeners) {
				// Both callbacks get the same bytes, each wrapping _buf, which the next read
				// overwrites.
				l.onReceivedResponseBody(ByteBuffer.wrap(_buf, 0, sz));
				l.onReceivedResponseRawBody(ByteBuffer.wrap(_buf, 0, sz));
			}
		}
	}
	
	void closeRemoteSocket() throws IOException
	{
		this._remoteSocket.close();
	}
	
	/**
	 * 解析响应的状态行
	 * @param s
	 * @return
	 */
	@Override
	protected boolean handleHeaderFirstLine(String s) 
	{
		if (! super.handleHeaderFirstLine(s)) {
			return false;
		}
		
		/**
		 * 这里认为状态码必然存在，并且后面跟着一个空格
		 */
		int firstBlank = s.indexOf(' ');
		// "HTTP/1.1 200 OK" gives protocol HTTP/1.1, status 200 and comment OK; "HTTP/1.1 200"
		// lacks a second space and returns false, so parseHeader then stores no fields.
		if (firstBlank >= 0) {
			_protocol = s.substring(0, firstBlank);
			int secondBlank = s.indexOf(' ', firstBlank+1);
			if (secondBlank >= 0) {
				_statusCode = Integer.parseInt(s.substring(firstBlank+1, secondBlank));
				if (s.length() > secondBlank) {
					_statusComment = s.substring(secondBlank+1);
				}
				return true;
			}
		}
		return false;
	}
}
