// Stand-in for webMethods API Gateway's match of a request's URL to a service: only the path matched.
package com.softwareag.pg.dispatch;

public class ServiceFinderMatch {

	private final String path;

	public ServiceFinderMatch(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public String toString() {
		return path;
	}
}
