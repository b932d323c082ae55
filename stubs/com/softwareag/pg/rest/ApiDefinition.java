// Stand-in for webMethods API Gateway's API definition: the native URI and the tags.
package com.softwareag.pg.rest;

import java.net.URI;
import java.util.List;

public class ApiDefinition {

	private final URI uri;
	private final List<String> apiTags;

	public ApiDefinition(URI uri, List<String> apiTags) {
		this.uri = uri;
		this.apiTags = apiTags;
	}

	public URI getUri() {
		return uri;
	}

	public List<String> getApiTags() {
		return apiTags;
	}
}
