/*
 * Base for the plug-in's interceptors: it holds the data scopes they report into, builds a Rule
 * for one class and method name, and starts HTTP exit calls on a transaction found by its id,
 * stashing each with ExitCallStasher.defaultStasher under that id so it can be looked up later.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.ExitTypes;
import com.appdynamics.apm.appagent.api.DataScope;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public abstract class WmInterceptor extends AGenericInterceptor {

	private static String URL_PROPERTY = "URL";

	protected Set<DataScope> dataScopes = EnumSet.of(DataScope.SNAPSHOTS, DataScope.ANALYTICS);

	protected Rule ruleForClassAndMethod(String className, String methodName) {
		return new Rule.Builder(className).methodMatchString(methodName).build();
	}

	protected ExitCall startExitCall(String transactionId, String url) {
		Map<String, String> properties = Collections.singletonMap(URL_PROPERTY, url);
		// The URL is both the identifying property and the display name; false starts a
		// synchronous exit call.
		ExitCall exitCall = AppdynamicsAgent.getTransaction(transactionId).startExitCall(properties, url, ExitTypes.HTTP, false);
		ExitCallStasher.defaultStasher.stash(transactionId, exitCall);
		return exitCall;
	}
}
