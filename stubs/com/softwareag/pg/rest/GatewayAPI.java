// Stand-in for webMethods API Gateway's API: only its definition.
package com.softwareag.pg.rest;

public class GatewayAPI {

	private final ApiDefinition apiDefinition;

	public GatewayAPI(ApiDefinition apiDefinition) {
		this.apiDefinition = apiDefinition;
	}

	public ApiDefinition getApiDefinition() {
		return apiDefinition;
	}
}
