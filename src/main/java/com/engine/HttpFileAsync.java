/*
 * Downloads a URL to a file path in the background. download() posts a runnable with the URL and
 * path to the main looper. doInBackground streams the body to the file in 4096-byte chunks,
 * publishing progress after each one. Progress and the final success flag reach native code, keyed
 * by URL and path.
 */
package com.engine;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class HttpFileAsync extends AsyncTask<Void, Integer, Boolean> {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final String filePath;

    public HttpFileAsync(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    public static void download(String url, String filePath) {
        mainHandler.post(new FileDownloadRunnable(url, filePath));
    }

    public static void init() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean success = false;
        InputStream input = null;
        OutputStream output = null;
        URLConnection connection;
        try {
            final URL url = new URL(this.url);
            connection = url.openConnection();
            // Asking for identity encoding keeps the server from compressing, so the content
            // length reported below matches the bytes written.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setUseCaches(false);
            connection.connect();
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(filePath);
            final byte[] buffer = new byte[4096];
            // Is -1 when the server gives no length, and native progress then receives -1 as the
            // total.
            final int totalSize = connection.getContentLength();
            int downloadedSize = 0;
            int count;
            // Reads until the stream returns -1 at its end.
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
                downloadedSize += count;
                // With full reads, a 10000-byte body reports 4096, 8192 and then 10000.
                publishProgress(downloadedSize, totalSize);
            }
            output.flush();
            output.close();
            input.close();
            success = true;
        } catch (MalformedURLException e) {
            success = false;
        } catch (IOException e) {
            success = false;
        } finally {
            // Closes the streams on the failure path. Closing already-closed streams again here is
            // harmless.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
        return success;
    }

    protected void deliverDownloadResult(Boolean success) {
        Log.Info("HttpFileAsync.onPostExecute success:" + success + ", saved to: " + filePath);
        JniWrapper.nativeHttpDownload(success, url, filePath);
    }

    protected void reportProgress(Integer... values) {
        // values[0] is the bytes downloaded so far and values[1] the total, in the order
        // publishProgress passed them.
        JniWrapper.nativeHttpDownloadProgress(url, values[0], values[1]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverDownloadResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }
}
