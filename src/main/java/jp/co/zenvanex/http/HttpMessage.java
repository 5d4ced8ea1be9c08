/*
 * Holds one HTTP message head for the request and response subclasses: a first line, a
 * case-insensitive multimap of header fields and a parsed Content-Length. Each readHeader variant
 * reads until CR LF CR LF, then feeds just the header bytes to parseHeader. parseHeader hands the
 * first line to the overridable handleHeaderFirstLine, stores each field and calls
 * onGotWholeHeader. Bytes read past the header are kept in a buffer by the channel variant and
 * pushed back into the stream by the stream variant.
 */
package jp.co.zenvanex.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class HttpMessage {

	
	
	// Header names are case-insensitive: "Content-length" is found as "Content-Length".
	protected TreeMap<String, ArrayList<String>> _headerMap = new TreeMap<String, ArrayList<String>>(String.CASE_INSENSITIVE_ORDER);
	
	protected String _httpFirstLine;
	
	protected String _protocol;
	protected int _headerLen;
	/**
	 * -1 means no usable Content-Length header was found.
	 */
	protected int _contentLength =-1;
	private ByteBuffer _dataFollowingHeader;
	
	static public final int DEFAULT_HTTP_PORT = 80;
	static public final int HEADER_BUFFER_SIZE = 8 * 1024;
	
	public class HttpMessageException extends Exception
	{
		private static final long serialVersionUID = -5414873492983062413L;

		public HttpMessageException(String message)
		{
			super(message);
		}
	}
	

	/**
	 * 从SocketChannel读取一条Http头消息。主要用于Request接收请求时读消息使用。
	 * 但是这种读取方法可能读取得超过头消息长度，导致读入头消息后面的数据，
	 * 因此，通过getDataFollowingHeader方法获取读入的超额的数据。
	 * @param ch
	 * @throws IOException
	 * @throws HttpMessageException
	 */
	public void readHeader(SocketChannel ch) throws IOException, HttpMessageException
	{
		if (ch == null) {
			throw new InvalidParameterException();
		}
		int[] searchFrom = {0}; // findHeaderEnd操作的起始位置
		int hi = 0;
		int len = 0;
		ByteBuffer buf = ByteBuffer.allocate(HEADER_BUFFER_SIZE);
		byte[] b = buf.array();
		// Stops when the header end is found or 8192 bytes are buffered. Example: a 300-byte
		// header arriving with 100 body bytes in one read gives len 400 and hi 300.
		while ((hi = findHeaderEnd(b, searchFrom, len)) < 0 && len < HEADER_BUFFER_SIZE)
		{
			int read = ch.read(buf);
			if (read < 0) {
				throw new IOException("is.read(_buf, len = " + len + ", HEADER_BUFFER_SIZE - len = " + (HEADER_BUFFER_SIZE - len));
			}
			len += read;
		}
		// hi is -1 here when the buffer filled without a blank line.
		if (hi <= 0) {
			throw new HttpMessageException("Http header format error: can't find header end.");
		}
		_headerLen = hi;
		// In the example, position 300 and limit 400 leave the 100 surplus bytes for
		// getDataFollowingHeader.
		_dataFollowingHeader = buf;
		((Buffer) _dataFollowingHeader).position(hi);
		((Buffer) _dataFollowingHeader).limit(len);
		// Only the first hi bytes are parsed, so the final CR LF yields the empty line that
		// parseHeader stops at.
		parseHeader(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(b, 0, hi))));
	}
	
	/**
	 * Valid only after readHeader(SocketChannel) has run; throws BufferOverflowException if buf
	 * has less room than the surplus.
	 */
	public void readDataFollowingHeader(ByteBuffer buf)
	{
		buf.put(_dataFollowingHeader);
	}
	
	public ByteBuffer getDataFollowingHeader()
	{
		return _dataFollowingHeader;
	}
	
	private byte _buf[];
	
	/**
	 * 从PushbackInputStream读取一条Http头消息。
	 * 这种读取方法可能读取得超过头消息长度，导致读入头消息后面的数据，
	 * 因此把头消息后面多读取的数据unread回去，以便后续操作读取。
	 * @param is
	 * @throws IOException
	 * @throws HttpMessageException
	 */
	public void readHeader(PushbackInputStream is) throws IOException, HttpMessageException
	{
		if (_buf == null) {
			_buf = new byte[HEADER_BUFFER_SIZE];
		}
		int[] searchFrom = {0}; // findHeaderEnd操作的起始位置
		int hi = 0;
		int len = 0;
		while ((hi = findHeaderEnd(_buf, searchFrom, len)) < 0)
		{
			int read = is.read(_buf, len, HEADER_BUFFER_SIZE - len);
			if (read <= 0) { // 0 once the buffer is full without a header end
				throw new IOException("is.read(_buf, len = " + len + ", HEADER_BUFFER_SIZE - len = " + (HEADER_BUFFER_SIZE - len));
			}
			len += read;
		}
		// Puts back everything after the header so the next read starts with the body; the
		// stream's pushback capacity must hold len - hi bytes.
		is.unread(_buf, hi, len - hi);
		if (hi == 0) {
			throw new HttpMessageException("Http header format error: can't find header end.");
		}
		_headerLen = hi;
		parseHeader(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(_buf, 0, hi))));
	}

	/**
	 * 处理HTTP头的第一行
	 * @param s
	 * @return
	 */
	protected boolean handleHeaderFirstLine(String s) 
	{
		if (s == null) 
		{
			return false;
		}
		_httpFirstLine = s;
		return true;
	}

	protected boolean parseHeader(BufferedReader reader) throws IOException 
	{
		if (reader == null) return false;
		
		String s = reader.readLine();
		if (s == null || !handleHeaderFirstLine(s)) {
			return false;
		}
		
		
		while ( (s = reader.readLine()) != null )
		{
			// Only this path returns true and triggers onGotWholeHeader.
			if (s.isEmpty()) 
			{
				onGotWholeHeader();
				return true;
			}
			int colon = s.indexOf(':');
			if (colon < 0) 
			{
				return false;
			}
			// Splits at the first colon, so "Host: a.b:8080" gives the value "a.b:8080".
			String name = s.substring(0, colon).trim();
			String value = s.substring(colon+1).trim();

			addHeader(name, value);
		}
		return false;
	}

	protected void onGotWholeHeader()
	{
		// An absent header gives "" and keeps -1; two values join as "10, 10", fail to parse and
		// also keep -1.
		String contentLength = getHeader("Content-Length");
		if (!contentLength.isEmpty()) {
			try {
				_contentLength = Integer.parseInt(contentLength);
			}
			catch (NumberFormatException e) {
				Dev.printStackTrace(e);
			}
		}
	}
	
	public void addHeader(String name, String value)
	{
		if (_headerMap == null || name == null || value == null) return;
		// A repeated name appends, so two Set-Cookie lines keep both values.
		if (!_headerMap.containsKey(name)) {
			_headerMap.put(name, new ArrayList<String>());
		}
		ArrayList<String> head = _headerMap.get(name);

		if (head == null) return;

		head.add(value);
	}
	
	public ArrayList<String> getHeaders(String name) {
		if (name != null && _headerMap != null && _headerMap.containsKey(name))
			return _headerMap.get(name);
		return null;
	}
	
	/**
	 * Values "a" and "b" give "a, b"; an absent name gives "", never null.
	 */
	public String getHeader(String name) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> hn = getHeaders(name);
		if (hn != null)
			for (String h : hn) {
				if (sb.length() > 0) sb.append(", ");
				sb.append(h);
			}
		return sb.toString();
	}
	
	
	
	
	/**
	 * 在字节数组f中，从起始位置from开始，查找4个字节：13, 10, 13, 10
	 * @param f
	 * @param from
	 * @param end
	 * @return 13, 10, 13, 10之后的第一个字节的索引，找不到时返回-1
	 */
	private int findHeaderEnd(byte [] f, int[] from, int end)
	{
		if (f != null && from != null && f.length >= end) {

			// from[0] is only read; i + 3 < end keeps all four bytes inside the filled part. CR LF
			// CR LF at indexes 10 to 13 returns 14.
			for (int i = from[0]; i + 3 < end; ++i)
			{
				if (f[i] == 13 && f[i+1] == 10 && f[i+2] == 13 && f[i+3] == 10)
				{
					return i+4;
				}
			}
		}
		return -1;
	}
	
	/**
	 * 构造一条头消息字符串
	 * @return
	 */
	public String createHeaderString()
	{
		StringBuilder content = new StringBuilder();
		content.append(_httpFirstLine).append("\r\n");
		// Fields come out in case-insensitive name order, one line per value.
		for(Map.Entry<String, ArrayList<String>> en : _headerMap.entrySet()){
			String key = en.getKey();
			ArrayList<String> headerValues = en.getValue();
			if (headerValues == null) continue;
			int sz = headerValues.size();
			for (int i = 0; i < sz; ++i) {
				String value = headerValues.get(i);
				if (value == null) continue;
				content.append(key).append(": ").append(value).append("\r\n");
			}

		}
		return content.append("\r\n").toString();
	}
	
	public void setHttpFirstLine(String first)
	{
		_httpFirstLine = first;
	}
	
	public String getProtocolString()
	{
		return _protocol;
	}
	
	public void removeHeader(String key)
	{
		_headerMap.remove(key);
	}
}
