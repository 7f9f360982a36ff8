/*
 * Holds the one page used to fetch an address through the web view and report the result to Java.
 */
package com.elravo.fzmobile;

/**
 * Page that fetches URL with XMLHttpRequest and hands the result to the web view's browserObject.
 * JSWebView fills PATH, URL and HOST.
 */
public final class AjaxHtml {

    /**
     * PATH, URL and HOST are plain text to be replaced. The base href makes relative addresses
     * resolve against HOST. readyState 4 means the request is done. Only status 200 counts as
     * success; any other status, including 0, goes to onAjaxError.
     */
    private static final String TEMPLATE = "<html><head><base href=\"HOST/\"/><script>"
            + "var request = new XMLHttpRequest();"
            + "request.open('GET', 'URL', true);"
            + "request.onreadystatechange = function() {"
            + "if (request.readyState != 4) return;"
            + "if (request.status == 200) browserObject.onAjaxSuccess('PATH', 'URL', request.responseText);"
            + "else browserObject.onAjaxError(request.statusText, 'URL', request.status);"
            + "};"
            + "request.send();"
            + "</script></head><body></body></html>";

    private AjaxHtml() {
    }

    public static String getTemplate() {
        return TEMPLATE;
    }
}
