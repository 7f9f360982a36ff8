/*
 * Two package fields: success starts false until set, and response starts null.
 */
package com.engine;

/**
 * Outcome of one HttpClientAsync request.
 */
public class HttpResult {
	boolean success = false;
	String response;
}
