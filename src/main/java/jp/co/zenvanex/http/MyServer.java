/*
 * Listens on a TCP port and hands each accepted connection to the RequestHandler on its own
 * thread. start binds the port, launches a never-ending accept thread and returns the bound port,
 * or -1 when binding fails. Each connection thread builds a Request, which parses the header, then
 * calls onRequest and finally closes the client channel. main installs a handler whose responses
 * come from GameCachedResponse.
 */
package jp.co.zenvanex.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import jp.co.zenvanex.http.game.CacheRequest;
import jp.co.zenvanex.http.game.GameCachedResponse;

/**
 * 提供一个简单的可以处理请求的服务器。请使用 setRequestHandler() 方法设置处理请求的实现。
 *
 * 启动代码： start(8080);
 */
public class MyServer 
{
	public interface RequestHandler
	{
		/**
		 * 处理整个Request请求，包括实现：client连接，发送请求的Header给remote，以及从remote处转发response给client。
		 * @param request
		 */
		public void onRequest(Request request);
	}
	
	/**
	 * Each connection thread reads this when it runs, so a new handler applies to connections
	 * dispatched afterwards.
	 */
	RequestHandler _requestHandler = new HProxy();
	
	public void setRequestHandler(RequestHandler h)
	{
		_requestHandler = h;
	}
	
	int _port = -1; // default not set valid port
	
	public int start(int port) 
	{
		ServerSocketChannel serverSocket = null;
 		try 
 		{
			serverSocket = ServerSocketChannel.open();
		} catch (IOException e1) 
		{
			e1.printStackTrace();
		}

 		try 
 		{
			// Port 0 lets the system choose a free port, which getLocalPort then reports.
			serverSocket.socket().bind(new InetSocketAddress(port));
			
		} 
 		catch (IOException e) 
 		{
			Dev.printStackTrace(e);
			return -1;
		}
 		
 		final int localPort = serverSocket.socket().getLocalPort();
 		
 		final ServerSocketChannel finalServerSocket = serverSocket;
		new Thread(new Runnable() 
		{
			public void run() 
			{
				while (true)
				{
					try 
					{
						// Accept failures are logged and the loop keeps accepting.
						final SocketChannel accepted = finalServerSocket.accept();
						new Thread(new Runnable() 
						{
							public void run() 
							{
								if (_requestHandler != null) 
								{
									Request req = null;
									try 
									{
										req = new Request(accepted);
										// The handler receives a Request whose header is already
										// parsed.
										_requestHandler.onRequest(req);
									} 
									catch (IOException e) 
									{
										Dev.printStackTrace(e);
									} catch (HttpMessage.HttpMessageException e) 
									{
										Dev.printStackTrace(e);

									} 
									finally 
									{
										try {
											accepted.close(); // also when new Request() threw and req is null
										} catch (IOException e) {
											Dev.printStackTrace(e);
										}
									}
										
								}
							}
						}).start();
						
						
					}
					catch (IOException e) 
					{
						Dev.printStackTrace(e);
					}
					
				}
			}
		}).start();
		
		// Until start binds, getPort returns -1.
		_port = localPort;
		return _port;
	}
	
	public int getPort()
	{
		return _port;
	}

	public static void main(String[] args) 
	{
		Dev.enableLog(true);
		
		MyServer server = new MyServer();
		server.setRequestHandler(new HProxy()
		{
			@Override
			protected Response getResponse(Request request) 
			{
					// If wrapping fails, the plain Request goes to GameCachedResponse.
					try {
						request = new CacheRequest(request);
					} catch (URISyntaxException e) {
						Dev.printStackTrace(e);
					}
					return new GameCachedResponse(request, null);
			}

		});
		
		Dev.pln("" + server.start(8080));
		
	}
}
