/*
 * Forwards a completed Facebook request's response to FacebookManager.onResponseCompleted,
 * together with the SKU fixed when the callback was created.
 */
package com.b.request;

import com.facebook.Request;
import com.facebook.Response;

class ResponseCallback implements Request.Callback {
	final FacebookManager manager;
	final String sku;
	ResponseCallback(final FacebookManager manager, final String sku) {
		this.manager = manager;
		this.sku = sku;
	}
	
	@Override
	public void onCompleted(Response response)
	{
		manager.onResponseCompleted(response, sku);
	}	
}
