// Stand-in for webMethods Integration Server's invoke state of the current thread: only the tenant it runs for.
package com.wm.app.b2b.server;

public class InvokeState {

	private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<>();

	private final String tenantID;

	public InvokeState(String tenantID) {
		this.tenantID = tenantID;
	}

	public static InvokeState getCurrentState() {
		return CURRENT.get();
	}

	public static void setCurrentState(InvokeState state) {
		CURRENT.set(state);
	}

	public String getTenantID() {
		return tenantID;
	}
}
