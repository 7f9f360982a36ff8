/*
 * Runnable that starts an HttpClientAsync request to url with a JSON body and no params, the
 * reverse of ParamsRequestRunnable.
 */
package com.engine;

class StringRequestRunnable implements Runnable {
	private final int requestId;
	private final String jsonBody;
	private final String url;

	StringRequestRunnable(int requestId, String jsonBody, String url) {
		this.requestId = requestId;
		this.jsonBody = jsonBody;
		this.url = url;
	}

	@Override
	public void run() {
		new HttpClientAsync(requestId, jsonBody, null).execute(url);
	}
}
