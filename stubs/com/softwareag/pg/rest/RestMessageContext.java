// Stand-in for webMethods API Gateway's message context of one request: its id, properties and request headers.
package com.softwareag.pg.rest;

import java.util.HashMap;
import java.util.Map;

public class RestMessageContext {

	private final String messageID;
	private final Map<String, Object> properties = new HashMap<>();
	private final HashMap<String, String> requestHeaders = new HashMap<>();

	public RestMessageContext(String messageID) {
		this.messageID = messageID;
	}

	public String getMessageID() {
		return messageID;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public HashMap<String, String> getRequestHeaders() {
		return requestHeaders;
	}
}
