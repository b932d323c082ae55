// Stand-in for webMethods API Gateway's native endpoint: only its URL.
package com.softwareag.apigateway.is.managers;

public class Endpoint {

	private final String endpoint;

	public Endpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getEndpoint() {
		return endpoint;
	}
}
