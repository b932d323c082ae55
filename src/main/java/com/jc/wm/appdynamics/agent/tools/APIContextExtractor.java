/*
 * Reads API gateway request details by reflection: the tenant id from the current invoke state,
 * request headers, the message id, and the API service that matches a request, with that service's
 * name, definition, native URI and tags. All reflectors are built once in the constructor from the
 * calling interceptor's builder, and each lookup runs them with the current thread's context class
 * loader. The service lookup is the root of a chain: getAPIService feeds getApiName and
 * getAPIDefinition, and the definition feeds getNativeUrlFromContext and tags. Each method catches
 * ReflectorException, logs it through the caller's logger and returns null.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.net.URI;
import java.util.List;
import java.util.Map;

public class APIContextExtractor {

	private static String REST_MESSAGE_CONTEXT_CLASS = "com.softwareag.pg.rest.RestMessageContext" ;
	private static String CONTEXT_GET_PROPERTY = "getProperty";
	private static String MEDIATOR_HTTP_HANDLER_GET_SERVICE = "getService";
	private static String REST_MESSAGE_GET_HEADERS = "getRequestHeaders";

	private static String SERVICE_GET_APINAME = "getApiName";
	private static String SERVICE_GET_APIGATEWAY = "getGatewayAPI";
	private static String APIGATEWAY_GET_DEFINITION = "getApiDefinition";
	private static String API_GET_URI = "getUri";
	private static String API_GET_TAGS = "getApiTags";
	private static String GET_MESSAGE_ID = "getMessageID";
	private static String GET_TENANT_ID = "getTenantID";

	private static String JAVA_STRING = "java.lang.String";
	private static String SERVICE_FINDER_MATCH = "com.softwareag.pg.dispatch.ServiceFinderMatch";

	/**
	 * Property key read from the message context; its value is passed to getService as the finder
	 * match.
	 */
	private static String PROPERTY_CLIENT_REQUEST_PARTS = "client.request.url-parts";
	
	/**
	 * getCurrentState is called statically on this class with no target, and getTenantID is then
	 * called on the object it returns.
	 */
	private static String INVOKE_STATE = "com.wm.app.b2b.server.InvokeState";
	private static String GET_INVOKE_STATE = "getCurrentState";
	
	private IReflector _getPropertyReflector;
	private IReflector _getServiceReflector;
	private IReflector _getRequestHeadersReflector;
	private IReflector _getAPIName;
	private IReflector _getAPIGateway;
	private IReflector _getApiDefinitionReflector;
	private IReflector _getApiUri;
	private IReflector _getApiTags;
	private IReflector _getMessageID;
	private IReflector _invokeStateReflector;
	private IReflector _tenantIdReflector;
	
	/**
	 * Indexed by requestType in getAPIService, so the order sets the mapping: 0 is GET, 2 is POST,
	 * 8 is PATCH. A value outside 0 to 8 throws ArrayIndexOutOfBoundsException, which the
	 * ReflectorException catch does not handle.
	 */
	private  final static String[] reqStrType = { "GET", "PUT", "POST", "HEAD", "CONNECT", "OPTIONS", "DELETE", "TRACE", "PATCH" }; 

	/**
	 * Kept only for its logger, used on every failure path.
	 */
	private AGenericInterceptor _caller;
	
	public APIContextExtractor (AGenericInterceptor template ) {
		// Matches getProperty taking a single String argument.
		_getPropertyReflector = 
				template.getNewReflectionBuilder().invokeInstanceMethod(CONTEXT_GET_PROPERTY,true,JAVA_STRING).build();
		// Matches getService taking a ServiceFinderMatch and a String, the method name from
		// reqStrType.
		_getServiceReflector = 
				template.getNewReflectionBuilder().invokeInstanceMethod(
						MEDIATOR_HTTP_HANDLER_GET_SERVICE, true, SERVICE_FINDER_MATCH, JAVA_STRING).build();
		_getRequestHeadersReflector = 
				template.getNewReflectionBuilder().invokeInstanceMethod( 
						REST_MESSAGE_GET_HEADERS, true).build();
		_getAPIName = 
				template.getNewReflectionBuilder().invokeInstanceMethod( 
						SERVICE_GET_APINAME, true).build();
		_getAPIGateway = 
				template.getNewReflectionBuilder().invokeInstanceMethod( SERVICE_GET_APIGATEWAY, true).build();
		_getApiDefinitionReflector = 
				template.getNewReflectionBuilder().invokeInstanceMethod( APIGATEWAY_GET_DEFINITION, true).build();
		_getApiUri = 
				template.getNewReflectionBuilder().invokeInstanceMethod( API_GET_URI, true).build();
		_getApiTags = 
				template.getNewReflectionBuilder().invokeInstanceMethod( API_GET_TAGS, true).build();
		_getMessageID = 
				template.getNewReflectionBuilder().invokeInstanceMethod( GET_MESSAGE_ID, true).build();
		// Loads the invoke state class by name rather than calling an instance method on a passed
		// object.
		_invokeStateReflector = 
				template.getNewReflectionBuilder().loadClass( INVOKE_STATE ).invokeStaticMethod( GET_INVOKE_STATE, true).build();
		_tenantIdReflector = 
				template.getNewReflectionBuilder().invokeInstanceMethod( GET_TENANT_ID, true).build();
	
		_caller = template;
	}

	/**
	 * Two reflective steps: read the current invoke state with a null target, then call
	 * getTenantID on it; a failure in either step returns null.
	 */
	public String getTenantId() {
		try {
			Object invokeState = _invokeStateReflector.execute(Thread.currentThread().getContextClassLoader(), null, new Object[0][]);
			return (String) _tenantIdReflector.execute(Thread.currentThread().getContextClassLoader(), invokeState, new Object[0][]);
		}
		catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - cannot get tenant id " + e.getMessage());
			return null;
		}
	}
	
	public Map<String, String> getRequestHeaders( Object context) {
		try {
			// Unchecked cast; whatever getRequestHeaders returns is treated as a String-to-String
			// map.
			return (Map<String, String>)_getRequestHeadersReflector.execute(Thread.currentThread().getContextClassLoader(), context , new Object[0][]);
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getRequestHeaders failed " + e.getLocalizedMessage());
			return null;
		}
	}



	/**
	 * Resolves the service and then its name; a null service from a failed lookup is still passed
	 * on to the name reflector.
	 */
	public String getApiName(int requestType, Object mediatorHttpHandler, Object context) {
		return getApiName(getAPIService(requestType, mediatorHttpHandler, context));
	}
	
	public String getApiName ( Object service ) {
		try {
			return (String)_getAPIName.execute(Thread.currentThread().getContextClassLoader(), service , new Object[0][]);
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getApiName failed " + e.getLocalizedMessage());
			return null;
		}
	}

	public String getMessageId( Object context ) {
		try {
			return (String)_getMessageID.execute(Thread.currentThread().getContextClassLoader(),  context, new Object[0][]);
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getMessageId failed " + e.getLocalizedMessage());
			return null;
		}

	}
	
	/**
	 * getAPIDefinition returns null on failure, and that null is passed on as the getUri target.
	 */
	public URI getNativeUrlFromContext( int requestType, Object mediatorHttpHandler, Object context ) {
		Object apiDef = getAPIDefinition(requestType, mediatorHttpHandler, context);
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			return (URI)_getApiUri.execute(cl, apiDef, new Object[0][]);
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getNativeUrlFromContext failed " + e.getLocalizedMessage());
			return null;
		}
	}
	
	/**
	 * Follows the same definition chain as getNativeUrlFromContext but reads getApiTags, cast
	 * unchecked to a list of strings.
	 */
	public List<String> tags (int requestType, Object mediatorHttpHandler, Object context ) {
		Object apiDef = getAPIDefinition(requestType, mediatorHttpHandler, context);
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			return (List<String>)_getApiTags.execute(cl, apiDef, new Object[0][]);
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - tags failed " + e.getLocalizedMessage());
			return null;
		}
	}
	
	/**
	 * Resolves the service again on every call, so each definition lookup runs getProperty,
	 * getService, getGatewayAPI and getApiDefinition in turn.
	 */
	public Object getAPIDefinition( int requestType, Object mediatorHttpHandler, Object context ) {
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Object gatewayApi = _getAPIGateway.execute(cl, getAPIService(requestType, mediatorHttpHandler, context), new Object[0][]);
			return _getApiDefinitionReflector.execute(cl, gatewayApi, new Object[0][]);
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getAPIDefinition failed " + e.getLocalizedMessage());
			return null;
		}
	}
	
	/**
	 * Example: requestType 2 reads the url-parts property from the context, then calls
	 * getService(finderMatch, "POST") on the handler.
	 */
	public Object getAPIService( int requestType, Object mediatorHttpHandler, Object context) {
		try {
			final ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Object[] pparams = { PROPERTY_CLIENT_REQUEST_PARTS };
			Object finderMatch = _getPropertyReflector.execute(cl, context, pparams);
			// A null property value makes toString throw NullPointerException, which the
			// ReflectorException catch does not handle.
			_caller.getLogger().error("**JC** - finder is " + finderMatch.toString());
			Object[] fparams = { finderMatch, reqStrType[requestType] };
			return _getServiceReflector.execute(cl, mediatorHttpHandler, fparams);
		} catch (ReflectorException e) {
			_caller.getLogger().error("**JC** - getService failed " + e.getLocalizedMessage());
			return null;
		}
	}
}
