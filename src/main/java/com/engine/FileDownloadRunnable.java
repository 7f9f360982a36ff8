/*
 * Runnable that starts a new HttpFileAsync download of url to filePath each time it runs.
 */
package com.engine;

class FileDownloadRunnable implements Runnable {
	private final String url;
	private final String filePath;

	FileDownloadRunnable(String url, String filePath) {
		this.url = url;
		this.filePath = filePath;
	}

	@Override
	public void run() {
		new HttpFileAsync(url, filePath).execute();
	}
}
