/*
 * Sends HTTP POST requests in the background and reports each outcome to native code under a
 * numeric request id. sendRequest takes the next id, posts a runnable with the id, body or form
 * params and URL to the main looper, and returns the id at once. doInBackground performs the POST,
 * and onPostExecute passes the outcome to nativeHttpResponse on the main thread.
 */
package com.engine;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpClientAsync extends AsyncTask<String, Void, HttpResult> {

    /**
     * Ids start at 0 and rise by one per request across both overloads. They wrap to negative
     * after Integer.MAX_VALUE.
     */
    private static final AtomicInteger requestCounter = new AtomicInteger(0);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int requestId;
    private final String jsonBody;
    private final HttpParam[] params;

    HttpClientAsync(int requestId, String jsonBody, HttpParam[] params) {
        this.requestId = requestId;
        this.jsonBody = jsonBody;
        this.params = params;
    }

    public static void init() {
    }

    public static int sendRequest(String url, String jsonBody) {
        // Returned before the request runs, so the caller can match it against the later
        // nativeHttpResponse.
        final int requestId = requestCounter.getAndAdd(1);
        mainHandler.post(new StringRequestRunnable(requestId, jsonBody, url));
        return requestId;
    }

    public static int sendRequest(String url, HttpParam[] params) {
        final int requestId = requestCounter.getAndAdd(1);
        mainHandler.post(new ParamsRequestRunnable(requestId, params, url));
        return requestId;
    }

    @Override
    protected HttpResult doInBackground(String... urls) {
        final HttpResult result = new HttpResult();
        // Only the first URL is used. With none, the result keeps its default values.
        if (urls.length >= 1) {
            final HttpParams httpParams = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "utf-8");
            // Turning off Expect: 100-continue sends the body immediately instead of waiting for
            // the server's go-ahead.
            HttpProtocolParams.setUseExpectContinue(httpParams, false);
            final HttpClient client = new DefaultHttpClient(httpParams);
            try {
                final HttpPost request = new HttpPost(new URI(urls[0]));
                if (jsonBody != null) {
                    final StringEntity body = new StringEntity(jsonBody, "UTF-8");
                    body.setContentType("application/json; charset=UTF-8");
                    request.setEntity(body);
                }
                // When both a JSON body and params are given, the form entity replaces the JSON
                // one.
                if (params != null) {
                    final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    for (HttpParam param : params) {
                        nameValuePairs.add(new BasicNameValuePair(param.getName(), param.getValue()));
                    }
                    request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                }
                final HttpResponse response = client.execute(request);
                final StatusLine statusLine = response.getStatusLine();
                // Only status 200 counts as success. Any other status, e.g. 201 or 404, and any
                // caught exception leave the result at its defaults.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    result.success = true;
                    result.response = EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            } catch (ClientProtocolException e) {
            } catch (IOException | URISyntaxException e) {
            } finally {
                // Runs on every path, releasing the client's connections after each request.
                client.getConnectionManager().shutdown();
            }
        }
        return result;
    }

    protected void deliverResult(HttpResult result) {
        Log.Info("HttpClientAsync.onPostExecute id:" + requestId + ", success:" + result.success + ", response:" + result.response);
        JniWrapper.nativeHttpResponse(requestId, result.success, result.response);
    }

    @Override
    protected void onPostExecute(HttpResult result) {
        // Runs on the main thread once doInBackground returns.
        deliverResult(result);
    }
}
