// Stand-in for webMethods API Gateway's service of an API: its name and the API it belongs to.
package com.softwareag.pg.rest;

public class Service {

	private final String apiName;
	private final GatewayAPI gatewayAPI;

	public Service(String apiName, GatewayAPI gatewayAPI) {
		this.apiName = apiName;
		this.gatewayAPI = gatewayAPI;
	}

	public String getApiName() {
		return apiName;
	}

	public GatewayAPI getGatewayAPI() {
		return gatewayAPI;
	}
}
