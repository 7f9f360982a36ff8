/*
 * Four outcomes of a request; FzService counts only OK as a successful login.
 */
package com.elravo.fzmobile.http;

public enum HttpResultType {
    OK,
    HTTP_ERROR,
    NETWORK_ERROR,
    UNEXPECTED_ERROR
}
