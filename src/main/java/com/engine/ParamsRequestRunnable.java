/*
 * Runnable that starts an HttpClientAsync request to url with form params and no JSON body, the
 * reverse of StringRequestRunnable.
 */
package com.engine;

class ParamsRequestRunnable implements Runnable {
	private final int requestId;
	private final HttpParam[] params;
	private final String url;

	ParamsRequestRunnable(int requestId, HttpParam[] params, String url) {
		this.requestId = requestId;
		this.params = params;
		this.url = url;
	}

	@Override
	public void run() {
		new HttpClientAsync(requestId, null, params).execute(url);
	}
}
