/*
 * Keeps a request id, its signed data and its signature together with the owning FacebookManager.
 */
package com.b.request;

class RequestData 
{
	final FacebookManager manager;
	public RequestData(FacebookManager manager, String request_id, 
			String signed_data, String signature)
	{
		this.manager = manager;
		id = request_id;
		payload = signed_data;
		extra = signature;
	}
	public String id;
	public String payload;
	public String extra;
}
