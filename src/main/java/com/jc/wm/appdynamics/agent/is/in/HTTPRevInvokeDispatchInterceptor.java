/*
 * Instruments Integration Server's reverse-invoke HTTP dispatch with two rules on one class:
 * handleRequest and replyToClient. handleRequest always starts a transaction named from the
 * request URL, continuing one when a singularityheader is present. replyToClient records the HTTP
 * status on the thread's current transaction and flags codes above 299 as errors. When
 * handleRequest finishes, any exit call stashed in ExitCallStasher.defaultStasher under the
 * transaction's unique identifier is ended. The transaction is then flagged if an exception
 * escaped, and finally ended. The end hook does nothing for replyToClient, so only handleRequest
 * closes the transaction.
 */
package com.jc.wm.appdynamics.agent.is.in;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HTTPRevInvokeDispatchInterceptor
	extends WmInterceptor 
{
	private static final String INTERCEPT_CLASS = 
		"com.wm.app.b2b.server.HTTPRevInvokeDispatch";
	
	private static final String CALL_METHOD = "handleRequest";
	private static final String REPLY_METHOD = "replyToClient";
	private ServiceDataExtractor extractor = null;
	
	public HTTPRevInvokeDispatchInterceptor()
	{
		getLogger().debug("HTTPRevInvokeDispatchInterceptor inbound interceptor initiated");
		extractor = new ServiceDataExtractor(this);
	}
	
	@Override
	public List<Rule> initializeRules()
	{
		List<Rule> rules = new ArrayList<>();
		rules.add(ruleForClassAndMethod(INTERCEPT_CLASS, CALL_METHOD));
		rules.add(ruleForClassAndMethod(INTERCEPT_CLASS, REPLY_METHOD));
		return rules;
	}
	
	@Override
	public Object onMethodBegin(Object interceptedObject, String className, String methodName, Object[] params )
	{
		// Any intercepted method other than handleRequest is treated as the reply, since only
		// these two are registered.
		if( methodName.equals(CALL_METHOD) )
			return onBeginHandleRequest(interceptedObject);
		else
			return onBeginHandleReply(interceptedObject);
	}

	private Object onBeginHandleRequest(Object interceptedObject)
	{
		String url = extractor.getRequestUrl(interceptedObject);
		Map<String, String> reqHeaders = extractor.getRequestHeaders(interceptedObject);
		// A missing header gives a null correlationId, which starts a new transaction instead of
		// continuing an upstream one.
		String correlationId = reqHeaders.get("singularityheader");
		Transaction t = null;
		
		String transactionName = determineTransactionName(url);
		t = AppdynamicsAgent.startTransaction
			(transactionName, correlationId, "SERVLET", false);  
		t.collectData("displayName", transactionName, dataScopes);
		t.collectData("tenant", extractor.getTenantId(), dataScopes);
		// Unlike the gateway interceptor, CorrelationId here is always the transaction's own
		// unique identifier.
		t.collectData("CorrelationId", t.getUniqueIdentifier(), dataScopes);
		if( correlationId!=null )
				getLogger().debug(new StringBuilder()
					.append("**JC** - BEGIN continuing transaction for HTTPRevInvokeDispatch to ")
					.append(transactionName)
					.append(", ")
					.append(t.getUniqueIdentifier())
					.append(", in thread ")																											 									 
					.append(Thread.currentThread().getId())
					.toString());
		else 
				getLogger().debug(new StringBuilder()
					.append("**JC** - BEGIN new transaction for HTTPRevInvokeDispatch to ")
					.append(transactionName)
					.append(", ")
					.append(t.getUniqueIdentifier())
					.append(", in thread ")																											 									 
					.append(Thread.currentThread().getId())
					.toString());
			 
		getLogger().debug(new StringBuilder()
				.append("**JC** - logged correlation id ")
				.append(t.getUniqueIdentifier())
				.toString());
		
		return t;
	}	

	private Object onBeginHandleReply(Object interceptedObject)
	{
		int responseCode = extractor.getResponseCodeFromHttpRevInvokeDispatch(interceptedObject);
		String responseMessage = extractor.getResponseStatusFromHttpRevInvokeDispatch(interceptedObject);
		
		// Uses the thread's active transaction rather than interceptor state, so the reply is
		// attributed to whatever transaction is current on this thread.
		Transaction t = AppdynamicsAgent.getTransaction();		
		t.collectData("transport.http.statusCode", String.valueOf(responseCode), dataScopes);
		t.collectData("transport.http.statusMessage", responseMessage, dataScopes);
		
		// Any code from 300 upward counts as an error, including redirects. For example, 404
		// records errorMessage and marks the transaction, while 200 only records the status.
		if (responseCode > 299) {
			t.collectData("transport.http.errorMessage", responseMessage, dataScopes);
			 
			if (responseMessage != null) 
				t.markAsError(responseMessage);
			else {
				t.markAsError("undefined");
			}
		}
		
		// This state is discarded because onMethodEnd acts only for handleRequest.
		return t;
	}
	
	@Override
	public void onMethodEnd(Object state, Object interceptedObject, String className, String methodName, 
			Object[] params, Throwable exception, Object returnVal)
	{
		if( methodName.equals(CALL_METHOD) )
			onHandleRequestEnd(state, interceptedObject, exception, returnVal);
	}

	public void onHandleRequestEnd(Object state, Object interceptedObject, Throwable exception, Object returnVal)
	{
		String url = extractor.getRequestUrl(interceptedObject);
 
		Transaction t = (Transaction)state;
	
		// The name is recomputed from the URL here only for log messages.
		String transactionName = determineTransactionName(url);
		// remove() both fetches and clears the entry, so a stashed exit call is ended at most once
		// and does not linger after its transaction ends.
		ExitCall exitCall = ExitCallStasher.defaultStasher.remove(t.getUniqueIdentifier());
		if( exitCall != null && !(exitCall instanceof NoOpExitCall) ) {
			exitCall.end();	
			getLogger().debug(new StringBuilder()
				.append("**JC** - END exit call from HTTPRevInvokeDispatch for transaction ")
				.append(t.getUniqueIdentifier())
				.append(", ")
				.append(Thread.currentThread().getId())
				.toString());
		}
		
		if (exception != null){
			t.markAsError(exception.getMessage());
			getLogger().debug(new StringBuilder()
				.append("**JC** - ended transaction and flagged as error for HTTPRevInvokeDispatch ")
				.append(transactionName)
				.append(", ")
				.append(t.getUniqueIdentifier())
				.append(" with error ")
				.append(exception.getMessage())
				.append(", in thread ")
				.append(Thread.currentThread().getId())
				.toString());
		}
		else 
			getLogger().debug(new StringBuilder()
				.append("**JC** - ended transaction for HTTPRevInvokeDispatch ")
				.append(transactionName)
				.append(", ")
				.append(t.getUniqueIdentifier())
				.append(", in thread ")
				.append(Thread.currentThread().getId())
				.toString());
  
		// The transaction is ended whether or not an exception occurred; the exception only adds
		// the error mark.
		t.end();	 
	}	
	
	// Uses the path after "invoke/" (or after the first "/") up to any query string
	private String determineTransactionName(String url) 
	{
		String transactionName = null;
		if( url.indexOf("/invoke")!=-1 ) {
			int start = url.indexOf("invoke/")+7;
			// The name stops at the first '?', or runs to the end of the URL when there is no
			// query. For example, "/invoke/pkg.svc:run?x=1" gives start 1+7=8 and yields
			// "pkg.svc:run".
			int end = url.indexOf("?")==-1? url.length() : url.indexOf("?");
			transactionName = url.substring(start, end);
		}
		else {
			// Without "/invoke", the name is everything after the first slash. For example,
			// "/rest/orders?id=5" yields "rest/orders".
			int start = url.indexOf("/")+1;
			int end = url.indexOf("?")==-1? url.length() : url.indexOf("?");
			transactionName = url.substring(start, end);		
		}

		return transactionName;
	}
	
}
