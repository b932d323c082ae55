/*
 * Records each outbound HTTP call, made through get, post, put, delete or patch on the intercepted
 * HTTP context class inside an active AppDynamics transaction, as an exit call. onMethodBegin
 * checks ExitCallStasher under the transaction's unique identifier and starts an exit call only
 * when nothing is stored there. It then writes the call's correlation header onto the request
 * through HttpContextExtractor. It returns the transaction as interceptor state, and onMethodEnd
 * uses that state to remove the stored exit call and end it.
 */
package com.jc.wm.appdynamics.agent.is.out;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.HttpContextExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;

public class HttpContextInterceptor extends WmInterceptor {

	private static final String HTTP_INTERCEPT_CLASS = "com.wm.net.HttpContext";
	
	// Http methods
	private static final String HTTP_GET_METHOD = "get";
	private static final String HTTP_POST_METHOD = "post";
	private static final String HTTP_PUT_METHOD = "put";
	private static final String HTTP_DELETE_METHOD = "delete";
	private static final String HTTP_PATCH_METHOD = "patch";

	/**
	 * Built from this interceptor so its reflectors and error logging use this interceptor's
	 * builder and logger.
	 */
	private HttpContextExtractor _httpExtractor;
	
	public HttpContextInterceptor() {
		getLogger().debug("HttpContextInterceptor interceptor initiated");
		_httpExtractor = new HttpContextExtractor(this); 
	}

	@Override
	public List<Rule> initializeRules() {
		// Five rules, one per method name, all on the same class; a call to any of them goes
		// through the same begin and end handling.
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_GET_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_POST_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_PUT_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_DELETE_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_PATCH_METHOD));
		return rules;
	}

	@Override
	public Object onMethodBegin(Object objectIntercepted, String className, String methodName, Object[] params) {
		Transaction t = AppdynamicsAgent.getTransaction();
		// A null state makes onMethodEnd return at once, so calls outside a real transaction are
		// never tracked.
		if (null == t || (t instanceof NoOpTransaction)) {
			return null;
		}
		// Only the first intercepted call for a transaction id starts an exit call; nested or
		// overlapping calls get null state, so their onMethodEnd cannot end the outer call's exit
		// call.
		if (ExitCallStasher.defaultStasher.fetch(t.getUniqueIdentifier()) == null)  {
			getLogger().debug("**JC** - starting exit call from HttpContext " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
			String url = _httpExtractor.getUrl(objectIntercepted);
			ExitCall exitCall = startExitCall(t.getUniqueIdentifier(),url);
			// A null result from setRequestHeader leads to logging the class of every argument, to
			// show what the intercepted call received.
			if ( _httpExtractor.setRequestHeader(objectIntercepted, "singularityheader", exitCall.getCorrelationHeader()) == null ) {
				for ( Object param : params ) {
					getLogger().debug("**JC** - param - " + param.getClass().getCanonicalName());
				}
			}
			// The transaction becomes the state handed to onMethodEnd, so the exit call is looked
			// up under the same identifier.
			return t;
		}
		else {
			getLogger().debug("**JC** - ignoring HttpContext for exit, already initiated " + t.getUniqueIdentifier() + " in thread " + Thread.currentThread().getId());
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
		// Removing rather than fetching clears the entry, so the transaction's next intercepted
		// call can start a fresh exit call.
		ExitCall exitCall = ExitCallStasher.defaultStasher.remove(t.getUniqueIdentifier());
		if (null != exitCall && !(exitCall instanceof NoOpExitCall)) {
			getLogger().debug("**JC** - END exit call from HttpContext for transaction " + t.getUniqueIdentifier() + ", " + Thread.currentThread().getId());
			exitCall.end();
		}
		
	}

}
