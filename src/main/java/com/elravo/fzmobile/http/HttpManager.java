/*
 * Sends HTTP GET and POST requests through one shared Apache HttpClient and returns the body,
 * status code and raw response as HttpResponseData. getInstance builds the single instance lazily;
 * its client uses a thread-safe connection manager with plain sockets on port 80 and
 * MySSLSocketFactory on 443. reset shuts the connections down and drops the instance, so the next
 * getInstance builds a fresh client. Each request gets its own context carrying the shared
 * cookieStore. Network IOExceptions leave the synchronous methods unchecked, while the InNewThread
 * variants report through the listener's onSuccess or onFailure instead.
 */
package com.elravo.fzmobile.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpManager {
	
	private final Logger logger = Logger.getLogger("HttpManager");

	private HttpClient httpClient;

	/**
	 * volatile so a store set on one thread is seen by request threads. It starts null, and after
	 * reset() the new instance starts without one.
	 */
	private volatile CookieStore cookieStore;

	private List<NameValuePair> createImplementationParams(List<HttpRequestParam> params) {
		List<NameValuePair> res = new ArrayList<NameValuePair>();
		for (HttpRequestParam param : params) {
			res.add(new BasicNameValuePair(param.getName(), param.getValue()));
		}
		return res;
	}


	private HttpResponseData executeHttpGetImpl(String url, List<HttpRequestParam> params, HttpRequestConfig config) {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}
		String absUrl = "";
		try {
			absUrl = MessageFormat.format("{0}?{1}", url, params != null ? URLEncodedUtils.format(createImplementationParams(params), "utf-8" ) : "");
			logger.fine(MessageFormat.format("HttpGet loading url: {0}", absUrl));
			HttpGet httpGet = new HttpGet(absUrl);
			if (config != null && config.getHeaders() != null) {
				for ( HttpRequestHeader header : config.getHeaders() ) {
					httpGet.addHeader(new BasicHeader(header.getName(), header.getValue()));
				}
			}

			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute("http.cookie-store", cookieStore);
			HttpResponse response = httpClient.execute(httpGet, localContext);
			String string = "";
			if (response.getEntity() != null) {
				// EntityUtils takes the charset from the response's Content-Type, whereas the POST
				// path always decodes as UTF-8.
				string = EntityUtils.toString(response.getEntity());
			}

			HttpResponseData responseData = new HttpResponseData();
			responseData.response = string;
			responseData.returnCode = response.getStatusLine().getStatusCode();
			responseData.responseData = response;
			// Only status 200 counts as OK; any other code, 201 and 204 included, gives HTTP_ERROR
			// with the body still filled in, and no exception is thrown.
			if (responseData.returnCode == HttpStatus.SC_OK) {
				responseData.result = HttpResultType.OK;
			} else {
				responseData.result = HttpResultType.HTTP_ERROR;
			}
			return responseData;

		} catch (IOException ex) {
			logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", ex.getMessage(), absUrl), ex);
			// sneakyThrow throws the original IOException without wrapping it, so this method
			// needs no throws clause and callers see the real type.
			throw HttpManager.<RuntimeException>sneakyThrow(ex);
		} catch (RuntimeException ex) {
			logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", ex.getMessage(), absUrl), ex);
			throw ex;
		}
	}
	
	final void executeHttpGetInNewThreadImpl(String url, HttpRequestListener requestListener, List<HttpRequestParam> params) {
		// Starts as an empty result so onFailure still gets an object when the request itself
		// throws; if onSuccess throws instead, the filled response is reused with its result
		// overwritten.
		HttpResponseData responseData = new HttpResponseData();
		try {
			responseData = executeHttpGetImpl(url, params, null);
			// An exception from the listener's onSuccess() lands in the catch below, so onFailure()
			// is called as well.
			requestListener.onSuccess(responseData);
		}
		catch (Exception ex) {
			// executeHttpGetImpl rethrows IOException unchecked
			if (ex instanceof IOException) {
				// The instanceof check works because sneakyThrow keeps the original IOException; a
				// RuntimeException, including one thrown by onSuccess, becomes UNEXPECTED_ERROR.
				responseData.result = HttpResultType.NETWORK_ERROR;
			} else {
				responseData.result = HttpResultType.UNEXPECTED_ERROR;
			}
			requestListener.onFailure(responseData);
		}
	}

	private HttpResponseData executeHttpPostImpl(String url, byte[] requestData, HttpRequestConfig config) {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}
		try {
			logger.fine(MessageFormat.format("HttpPost posting to: {0}", url));
			HttpPost httpPost = new HttpPost(url);
			// A null body sends the POST with no entity.
			if (requestData != null) {
				ByteArrayEntity entity = new ByteArrayEntity(requestData);
				httpPost.setEntity(entity);
			}

			if (config != null) {
				for (HttpRequestHeader header : config.getHeaders()) {
					httpPost.addHeader(new BasicHeader(header.getName(), header.getValue()));
				}
			}

			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute("http.cookie-store", cookieStore);
			HttpResponse response = httpClient.execute(httpPost, localContext);
			String string = "";
			if (response.getEntity() != null) {
				// The stream is read to its end as UTF-8 and closed before the response data is
				// built.
				InputStream inputStream = response.getEntity().getContent();
				string = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
				inputStream.close();
			}

			HttpResponseData responseData = new HttpResponseData();
			responseData.response = string;
			responseData.returnCode = response.getStatusLine().getStatusCode();
			responseData.responseData = response;
			if (responseData.returnCode == HttpStatus.SC_OK) {
				responseData.result = HttpResultType.OK;
			} else {
				responseData.result = HttpResultType.HTTP_ERROR;
			}
			return responseData;
		} catch (IOException ex) {
			logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", ex.getMessage(), url), ex);
			throw HttpManager.<RuntimeException>sneakyThrow(ex);
		} catch (RuntimeException ex) {
			logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", ex.getMessage(), url), ex);
			throw ex;
		}
	}

	private HttpManager() {
		try {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			
			PlainSocketFactory plainSF = PlainSocketFactory.getSocketFactory();
			
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null input creates an empty key store; it is only passed to the
			// SSLSocketFactory superclass, while MySSLSocketFactory makes its sockets from its own
			// TLS context.
			trustStore.load(null, null);

			MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			// MySSLSocketFactory runs this verifier against the requested host each time it layers
			// TLS over a socket.
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
			schemeRegistry.register(new Scheme("http", plainSF, 80));
			schemeRegistry.register(new Scheme("https", sf, 443));
			
			// One connection manager serves every thread, which matters when the InNewThread
			// methods run several requests at once.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					new BasicHttpParams(), schemeRegistry);
			
			httpClient = new DefaultHttpClient(cm, new BasicHttpParams());
		} catch (Exception e) {
			// Failures are only logged; httpClient then stays null, and each request on this
			// instance ends in the RuntimeException branch with a NullPointerException.
			logger.log(Level.SEVERE, "Exception", e);
		}
	}

	private volatile static HttpManager instance;

	public static HttpManager getInstance() {
		// Double-checked locking: the volatile field makes a fully built instance visible to
		// threads that skip the lock.
		if (instance == null)
			synchronized (HttpManager.class) {
				if (instance == null) {
					instance = new HttpManager();
				}
			}
		return instance;
	}

	/**
	 * Reset async HTTP client.
	 */
	public static synchronized void reset() {
		// reset and the locked block in getInstance both lock HttpManager.class, so they never
		// overlap. Callers still holding the old instance keep a client whose connections have
		// been shut down.
		if (instance != null) {
			instance.httpClient.getConnectionManager().shutdown();
			instance = null;
		}
	}

	public HttpResponseData executeHttpGet(String url) {
		return executeHttpGetImpl(url, null, null);
	}

	public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params) {
		return executeHttpGetImpl(url, params, null);
	}

	public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params, HttpRequestConfig config) {
		return executeHttpGetImpl(url, params, config);
	}

	public void executeHttpGetInNewThread(final String url, final HttpRequestListener requestListener) {
		// Each call starts a new thread, and the listener is called on that thread rather than on
		// the caller's.
		new Thread() {
			public void run() {
				executeHttpGetInNewThreadImpl(url, requestListener, null);
			}
		}.start();
	}

	public void executeHttpGetInNewThread(final String url, final HttpRequestListener requestListener, final List<HttpRequestParam> params) {
		new Thread() {
			public void run() {
				executeHttpGetInNewThreadImpl(url, requestListener, params);
			}
		}.start();
	}

	public HttpResponseData executeHttpPost(String url) {
		return executeHttpPostImpl(url, null, null);
	}

	public HttpResponseData executeHttpPost(String url, byte[] requestData) {
		// The assertion runs only when assertions are enabled; otherwise a null requestData sends
		// a POST with no body, as executeHttpPost(url) does.
		assert requestData != null;
		return executeHttpPostImpl(url, requestData, null);
	}

	public HttpResponseData executeHttpPost(String url, byte[] requestData, HttpRequestConfig config) {
		assert config != null;
		return executeHttpPostImpl(url, requestData, config);
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		// Null is rejected here, so the field is null on each instance only until the first call.
		if (cookieStore == null) {
			throw new NullPointerException("cookieStore must not be null");
		}
		this.cookieStore = cookieStore;
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is given as RuntimeException at the call sites, so the checked exception passes out
		// unchecked; the method never returns normally.
		throw (T) thrown;
	}

}
