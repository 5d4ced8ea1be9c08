package jp.obtarel.android.http;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import util.Pair;
import util.RequestBody;

/**
 * An object used to create the client HTTP request.
 */
public class HttpRequest implements Serializable {
    public static final String DELETE = "DELETE";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";

	private static final long serialVersionUID = 1L;
	
	/**
	 * This variable holds the request body, if the request body is a valid String object.
	 */
	private String requestBody;
	
	/**
	 * Holds all the request headers added to this request.
	 */
    private final ConcurrentHashMap<String, String> requestHeaders;
	
	/**
	 * This variable holds a reference to the request method used.
	 */
    private String requestMethod;
	
	/**
	 * Holds all the query parameters added to this request. They are appended to the request URL.
	 */
	private final ArrayList<Pair> queryParams;
	
	/**
	 * Holds the path to which this request needs to be sent.
	 */
	private String requestPath;
	
	/**
	 * Holds whether the request follows redirects or not.
	 */
    private boolean instanceFollowRedirects;

    public HttpRequest() {
        queryParams = new ArrayList<Pair>();
        requestHeaders = new ConcurrentHashMap<String, String>();
        requestPath = "";
        instanceFollowRedirects = true;
    }

    /**
     * Encode the list of params to be sent to the server. Used in case parameters are added to the query parameters
     * list to be sent to the server.
     * @return The encoded string of all the parameters to be sent to the server.
     */
	public final String encodeQueryParams() throws UnsupportedEncodingException{
		StringBuilder builder = new StringBuilder();
		for(Pair pair : queryParams)
		{
			builder.append(URLEncoder.encode((String) pair.first, "UTF-8"));
			builder.append("=");
			builder.append(URLEncoder.encode((String) pair.second, "UTF-8"));
			builder.append("&");
		}
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}
	
	/**
	 * Adds a query param to this request.
	 * @param key The key of the query parameter to be added.
	 * @param value The value of the parameter to be added.
	 */
	public void addQueryParam(final String key, final String value){
		queryParams.add(new Pair(key, value));
	}
	
	/**
	 * Removes all the previously added headers to this request.
	 */
	public void clearHeaders(){
		requestHeaders.clear();
	}
	
	/**
	 * Removes all the previously added query parameters from this request.
	 */
	public void clearQueryParams(){
		queryParams.clear();
	}
	
	/**
	 * Get the request body if added to this request object.
	 * @return The request body to be sent to this server. Null if a request body has not been set.
	 */
	public String getBody() {
		return requestBody;
	}

	/**
	 * Returns the map of request headers added to this request.
	 */
	public ConcurrentHashMap<String, String> getHeaders() {
		return requestHeaders;
	}

	/**
	 * Get the http method used for this request. Defaults to GET.
	 */
	public String getMethod() {
		return requestMethod == null ? GET : requestMethod;
	}

	/**
	 * Get the request path to be hit.
	 */
	public String getPath(){
		return requestPath;
	}

	/**
	 * Returns the list of request query parameters added to this request.
	 */
	public ArrayList<Pair> getQueryParams() {
		return queryParams;
	}
	
	/**
	 * Get the URL connection object with all the parameters set as per the set parameters.
	 * @param serverUrl
	 * @param sslSocketFactory If not null, signals the method to setup the 
	 * outgoing connection factory as per the passed socket factory. Ignored otherwise
	 * @return A map holding the {@link HttpURLConnection} under "connection" and, if one is to be sent,
	 * the request body under "body"; null if the connection could not be created.
	 */
	public Map<String, Object> getURLConnection(final String serverUrl, final SSLSocketFactory sslSocketFactory){
		Map<String, Object> urlConnectionProperties = null;
		
		// Build the full URI including the encoded query parameters
		StringBuilder uriBuilder = new StringBuilder(serverUrl);
		uriBuilder.append(requestPath);
		if(queryParams.size() != 0){
			uriBuilder.append("?");
			try {
				uriBuilder.append(encodeQueryParams());
			} catch (UnsupportedEncodingException e1) {
				throw new RuntimeException("Unsupported encoding used while encoding");
			}
		}
		
		HttpURLConnection connection = null;
		try {
			URI url = new URI(uriBuilder.toString());
			
			String protocol = url.getScheme();
			if (sslSocketFactory != null && protocol.equalsIgnoreCase("https")) {
				HttpsURLConnection httpsConnection = ((HttpsURLConnection)url.toURL().openConnection());
				connection = httpsConnection;
				httpsConnection.setSSLSocketFactory(sslSocketFactory);
			} else {
				connection = (HttpURLConnection) url.toURL().openConnection();
			}
			
			connection.setInstanceFollowRedirects(instanceFollowRedirects);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod(getMethod());
			
			//Set all the request headers specified
			for(String key : ((AbstractMap<String, String>) requestHeaders).keySet()){
				connection.setRequestProperty(key, requestHeaders.get(key));
			}
			urlConnectionProperties = new HashMap<String, Object>();
			urlConnectionProperties.put("connection", connection);
			
			/**
			 * If the method used is either POST or PUT, add the request body if set
			 */
			if(!getMethod().equals(POST) && !getMethod().equals(PUT) ){
				// Other methods such as HEAD/GET don't need an output stream.
				connection.setDoOutput(false);
			}else{
				if(requestBody != null && requestBody.length() != 0){
					connection.setDoOutput(true);
					urlConnectionProperties.put("body", requestBody);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return urlConnectionProperties;
	}
	
	/**
	 * Remove a previously added header to this request.
	 * @param key The name of the header to be removed.
	 */
	public void removeHeader(final String key) {
		requestHeaders.remove(key);
	}
	
	/**
	 * Not supported; always throws a {@link NullPointerException}.
	 * @param requestBody The request body.
	 */
	public void setBody(final RequestBody requestBody) {
		throw null;
	}
	
	/**
	 * Set the request body for this request.
	 * @param requestBody The request body to be sent to the server.
	 */
	public void setBody(final String requestBody) {
		this.requestBody = requestBody;
	}
	
	/**
	 * Add a header to this request.
	 * @param key The name of the header.
	 * @param value The value of the header.
	 */
	public void setHeader(final String key, final String value) {
		requestHeaders.put(key, value);
	}
	
	/**
	 * HttpURLConnection is forced following redirects silently at first.
	 * To disable auto-following, call this method.
	 */
	public void setInstanceFollowRedirects(final boolean followRedirects){
		instanceFollowRedirects = followRedirects;
	}
	
	/**
	 * Set the http request method to be used for this request.
	 */
	public void setMethod(final String method){
		this.requestMethod = method;
	}
	
	/**
	 * Set the path to be hit for this http request.
	 */
	public void setPath(final String path){
		this.requestPath = path;
	}
}
