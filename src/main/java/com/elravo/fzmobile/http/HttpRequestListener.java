/*
 * Callbacks for a finished request; success and failure both receive the same response data type.
 */
package com.elravo.fzmobile.http;

/**
 * Listener of a request run in a new thread.
 */
public interface HttpRequestListener {
    void onSuccess(HttpResponseData responseData);

    void onFailure(HttpResponseData responseData);
}
