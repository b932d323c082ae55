// Stand-in for webMethods API Gateway's request handler: it finds the service registered for a request's
// path and method, and mediates a request by running its route to the native service.
package com.softwareag.pg.http;

import com.softwareag.pg.dispatch.ServiceFinderMatch;
import com.softwareag.pg.rest.RestMessageContext;
import com.softwareag.pg.rest.Service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class MediatorHttpHandler {

	private final Map<String, Service> services = new HashMap<>();

	public void register(String requestMethod, String path, Service service) {
		services.put(requestMethod + " " + path, service);
	}

	public Service getService(ServiceFinderMatch match, String requestMethod) {
		return services.get(requestMethod + " " + match.getPath());
	}

	public Object mediate(Service service, RestMessageContext messageContext, Callable<?> route) throws Exception {
		return route.call();
	}
}
