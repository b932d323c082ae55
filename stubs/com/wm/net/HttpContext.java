// Stand-in for webMethods Integration Server's outbound HTTP context: it keeps its URL and the headers put for
// the outgoing request; it sends nothing.
package com.wm.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class HttpContext {

	public static class HeaderInfo extends HashMap<String, String> {
		public String put(String name, String value) {
			return super.put(name, value);
		}
	}

	public final HeaderInfo tempHeaderInfo = new HeaderInfo();
	private final URL url;

	public HttpContext(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	public String getURL() {
		return url.toString();
	}

	public String getBaseURL() throws MalformedURLException {
		return new URL(url, "/").toString();
	}

	public void get() {
	}

	public void post() {
	}

	public void put() {
	}

	public void delete() {
	}

	public void patch() {
	}
}
