/*
 * Mutable result record with public fields; FzService checks result first and falls back to
 * returnCode to spot refused logins.
 */
package com.elravo.fzmobile.http;

import org.apache.http.HttpResponse;

/**
 * Outcome of one request: body, status code, the raw response and how it ended.
 */
public class HttpResponseData {
    public String response;
    public int returnCode;
    public HttpResponse responseData;
    public HttpResultType result;
}
