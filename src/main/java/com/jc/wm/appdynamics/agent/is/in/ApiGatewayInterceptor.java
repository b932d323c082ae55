/*
 * Traces API Gateway requests by hooking the gateway handler's mediate call and opening an
 * AppDynamics business transaction when the thread has none. onMethodBegin reads the API name and
 * message id through the shared APIContextExtractor, and continues an upstream trace when the
 * request carries a singularityheader. It returns the transaction as interceptor state, and
 * onMethodEnd ends it. When a transaction is already active, the begin hook returns null, so that
 * the end hook leaves the existing transaction for its owner to close.
 */
package com.jc.wm.appdynamics.agent.is.in;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.APIContextExtractor;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApiGatewayInterceptor 
	extends WmInterceptor 
{
	private static final String API_INTERCEPT_CLASS = "com.softwareag.pg.http.MediatorHttpHandler";
	private static final String API_MEDIATE_METHOD = "mediate";
	private APIContextExtractor _apiContextExtractor;

	public ApiGatewayInterceptor() {
		 getLogger().debug("ApiGatewayInterceptor interceptor initiated");
		 _apiContextExtractor = new APIContextExtractor(this);
	}
	
	@Override
	public List<Rule> initializeRules()
	{
		List<Rule> rules = new ArrayList<>();
		rules.add(ruleForClassAndMethod(API_INTERCEPT_CLASS, API_MEDIATE_METHOD));
		return rules;
	}
	
	@Override
	public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params)
	{
		// Takes the service from the first argument and the message context from the second, so
		// mediate must receive at least two arguments in that order.
		Object service = params[0];
		Object messageContext = params[1];
		String apiName = _apiContextExtractor.getApiName(service);
		String messageId = _apiContextExtractor.getMessageId(messageContext);
		
		Transaction t = AppdynamicsAgent.getTransaction();
		if( t==null || (t instanceof NoOpTransaction)) {
			//
			// There is no active transaction, we do need to start a new transaction
			//
			String correlationId = fetchCorrelationId(messageContext);
			// A null correlationId, meaning the header was absent, starts a fresh transaction
			// rather than continuing a remote one.
			t = AppdynamicsAgent.startTransaction(apiName, correlationId, "SERVLET", true);
			 
			// The id recorded as CorrelationId falls back in order: the context's message id, then
			// the incoming header, then the new transaction's own unique identifier. For example,
			// with no message id and no header it becomes the unique identifier.
			if (messageId == null)
				if( correlationId!=null )
					messageId = correlationId;
				else 
					messageId = t.getUniqueIdentifier();
			
			t.collectData("displayName", apiName, dataScopes);
			t.collectData("tenant", _apiContextExtractor.getTenantId(), dataScopes);
			t.collectData("CorrelationId", messageId, dataScopes);

			if( correlationId!=null ) {
				getLogger().debug(
						new StringBuilder()
							.append("**JC** - continuing transaction for API ")
							.append(apiName)
							.append(", ")
							.append(t.getUniqueIdentifier())
							.append(", in thread ")																											 									 
							.append(Thread.currentThread().getId())
							.append(", correlation ")
							.append(correlationId)
							.toString());
			}
			else {
				getLogger().debug(
						new StringBuilder()
							.append("**JC** - Started new transaction for API ")
							.append(apiName)
							.append(", ")
							.append(t.getUniqueIdentifier())
							.append(", in thread ")																											 									 
							.append(Thread.currentThread().getId())
							.toString());
			}
		}
		else {
			getLogger().debug(
				new StringBuilder()
					.append("**JC** - Ignored new transaction for ")
					.append(apiName)
					.append(", ")
					.append(t.getUniqueIdentifier())
					.append(", in thread ")																											 									 
					.append(Thread.currentThread().getId())
					.toString());
			// Null state makes onMethodEnd skip end(), so a transaction this interceptor did not
			// start is never closed here.
			return null;
		}
			
		return t;
	}

	@Override
	public void onMethodEnd(Object state, Object object, String className, String methodName, Object[] params,
			Throwable exception, Object returnVal)
	{
		Transaction t = (Transaction)state;
		// The null check covers the case where onMethodBegin ignored the call because a
		// transaction already existed.
		if( t!=null && !(t instanceof NoOpTransaction) ) {
			getLogger().debug(new StringBuilder()
					.append("**JC** - Ended transaction for API ")
					.append(t.getUniqueIdentifier())
					.append(" in thread ")																											 									 
					.append(Thread.currentThread().getId()).toString());

			t.end();
		}
	}

	private String fetchCorrelationId(Object context)
	{
		// Returns null when the context yields no headers or has no singularityheader entry.
		Map<String, String> headers = _apiContextExtractor.getRequestHeaders(context);
		if (headers != null)
			return headers.get("singularityheader");
		else
			return null;
	}
}
