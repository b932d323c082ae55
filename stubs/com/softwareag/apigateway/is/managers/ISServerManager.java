// Stand-in for webMethods API Gateway's sender of requests to native endpoints: it sends nothing.
package com.softwareag.apigateway.is.managers;

import com.softwareag.pg.rest.RestMessageContext;
import com.softwareag.pg.rest.Service;

public class ISServerManager {

	public void send(Service service, String requestMethod, Endpoint endpoint, RestMessageContext messageContext) {
	}
}
