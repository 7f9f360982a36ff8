package com.elravo.fzmobile.http;

/**
 * Listener of a request run in a new thread: a on success, b on failure.
 */
public interface a_2 {
    void a(HttpResponseData responseData);

    void b(HttpResponseData responseData);
}
