// Stand-in for webMethods Integration Server's dispatcher of one HTTP request: it keeps the request, runs the
// invoked service and keeps the response that the service set; the reply goes nowhere.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.Callable;

public class HTTPRevInvokeDispatch {

	private final String requestUrl;
	private final Map<String, String> requestHeaders;
	private int responseCode;
	private String responseStatus;

	public HTTPRevInvokeDispatch(String requestUrl, Map<String, String> requestHeaders) {
		this.requestUrl = requestUrl;
		this.requestHeaders = requestHeaders;
	}

	public Object handleRequest(Callable<?> service) throws Exception {
		return service.call();
	}

	public void setResponse(int responseCode, String responseStatus) {
		this.responseCode = responseCode;
		this.responseStatus = responseStatus;
	}

	public void replyToClient() {
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseStatus() {
		return responseStatus;
	}
}
