/*
 * Records the API gateway's backend send as an AppDynamics exit call when a real transaction is
 * active. onMethodBegin takes the endpoint object and the message context from fixed argument
 * positions and reads the URL and request-header map from them through reflectors built once in
 * the constructor. It starts the exit call under the transaction's unique identifier and puts the
 * correlation header into that map. ExitCallStasher decides which call is first: only when it
 * holds nothing for the identifier is a new exit call started and the transaction returned as
 * state. onMethodEnd removes the stored exit call and ends it.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ISServerManagerInterceptor extends WmInterceptor {

	private static final String INTERCEPT_CLASS = "com.softwareag.apigateway.is.managers.ISServerManager";
	private static final String SEND_METHOD = "send";
	private static final String GET_ENDPOINT_ADDRESS = "getEndpoint";
	private static final String GET_CONTEXT_HEADERS = "getRequestHeaders";

	/**
	 * Calls the no-argument getEndpoint on the endpoint object passed to send.
	 */
	private IReflector _getUrlFromEndpointReflector;
	/**
	 * Calls the no-argument getRequestHeaders on the message context passed to send.
	 */
	private IReflector _getHeaderReflector;

	public ISServerManagerInterceptor() {
		getLogger().debug("HttpContextInterceptor interceptor initiated");
		_getUrlFromEndpointReflector = getNewReflectionBuilder().invokeInstanceMethod(GET_ENDPOINT_ADDRESS, true)
				.build();
		_getHeaderReflector = getNewReflectionBuilder()
				.invokeInstanceMethod(GET_CONTEXT_HEADERS, true).build();
	}

	@Override
	public List<Rule> initializeRules() {
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(ruleForClassAndMethod(INTERCEPT_CLASS, SEND_METHOD));
		return rules;
	}

	@Override
	public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] params) {
		Transaction t = AppdynamicsAgent.getTransaction();
		if (null == t || (t instanceof NoOpTransaction)) {
			return null;
		}
		// send must receive at least four arguments: index 2 is read as the endpoint and index 3
		// as the message context, before any null or length check.
		Object baseEndPoint = params[2];
		Object messageContext = params[3];
		
		// An exit call already stored for this transaction means an outer send is being tracked,
		// so this one returns null state.
		if (ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier()) == null) {
			getLogger().debug("**JC** - starting exit call from ISServerManager " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
			
			String url = getEndPointUrl(baseEndPoint);
			ExitCall exitCall = startExitCall(t.getUniqueIdentifier(),url);
			// The correlation header is written into the map that getRequestHeaders returns.
			Map<String, String> headers = getHeaders(messageContext);
			// When header lookup fails, the argument and target classes are logged, but the exit
			// call already started is still returned as tracked.
			if ( headers == null ) {
				getLogger().debug("**JC** - No headers available for exit call :-( " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
				for ( Object param : params ) {
					getLogger().debug("**JC** - param - " + param.getClass().getCanonicalName());
				}
				getLogger().debug("**JC** - intercepted object - " + objectIntercepted.getClass().getCanonicalName());
			}
			else {
				if (null != exitCall) {
					headers.put("singularityheader", exitCall.getCorrelationHeader());
				}
				else {
					getLogger().debug("**JC** - Not able to generate an exit call :-( " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
					
				}
			}
			
			// Returned even when no header could be set, so onMethodEnd still ends the exit call
			// started above.
			return t;
		}
		else {
			getLogger().debug("**JC** - ignoring ISServerManager for exit, already initiated " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
		}
		return null;

	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params,
			Throwable exception, Object returnVal) {

		Transaction t = (Transaction) state;
		if (null == t) {
			return;
		}
		// Removal clears the entry, so a later send in the same transaction starts its own exit
		// call.
		ExitCall exitCall = ExitCallStasher.defaultStasher.remove(t.getUniqueIdentifier());
		if (null != exitCall && !(exitCall instanceof NoOpExitCall)) {
			getLogger().debug("**JC** - END exit call from ISServerManager for transaction " + t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
			exitCall.end();
		}

	}

	/**
	 * Returns the endpoint's URL using the thread's context class loader; on a reflection failure
	 * it logs every public method name and parameter count of the endpoint's class, then returns
	 * null.
	 */
	public String getEndPointUrl(Object baseEndpoint) {
		try {
			return (String) (_getUrlFromEndpointReflector.execute(Thread.currentThread().getContextClassLoader(),
					baseEndpoint, new Object[0][]));
		} catch (ReflectorException e) {
			getLogger().error("**JC** - getEndPointUrl() failed due to " + e.getLocalizedMessage() + " when referencing object " + baseEndpoint.getClass().getCanonicalName());
			for ( Method m : baseEndpoint.getClass().getMethods()) {
				getLogger().error("**JC** - method : " + m.getName() + ", " + m.getParameterCount() );
			}
			return null;
		}
	}
	
	/**
	 * Returns the context's header map by an unchecked cast; on a reflection failure it logs the
	 * public methods of the context's class and returns null.
	 */
	public Map<String, String> getHeaders( Object messageContext ) {
		try {
			return (Map<String, String>)(_getHeaderReflector.execute(Thread.currentThread().getContextClassLoader(), messageContext, new Object[0][]));
		} catch (ReflectorException e) {
			getLogger().error("**JC** - getHeaders() failed due to " + e.getLocalizedMessage() + " when referencing object " + messageContext.getClass().getCanonicalName());
			for ( Method m : messageContext.getClass().getMethods()) {
				getLogger().error("**JC** - method : " + m.getName() + ", " + m.getParameterCount() );
			}
			return null;
		}
	}
}
