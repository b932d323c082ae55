/*
 * Reads the request URL, request headers, response code and response status from an object handed
 * in by an interceptor. It does this by calling the no-argument instance methods of those names on
 * the object through agent reflectors, and it passes tenant id lookups to an APIContextExtractor.
 * The constructor builds one reflector per method from the given interceptor and keeps that
 * interceptor so its logger can report failures. Every getter goes through execute, which turns a
 * ReflectorException into a logged error and a null result.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.util.Map;

public class ServiceDataExtractor {

	private static String GET_REQUEST_URL = "getRequestUrl";
	private static String GET_REQUEST_HEADERS = "getRequestHeaders";
	private static String GET_RESPONSE_CODE = "getResponseCode";
	private static String GET_RESPONSE_STATUS = "getResponseStatus";

	private IReflector _getRequestUrlReflector;
	private IReflector _getRequestHeadersReflector;
	private IReflector _getResponseCodeReflector;
	private IReflector _getResponseStatusReflector;
	private APIContextExtractor _apiContextExtractor;

	private AGenericInterceptor _interceptor;

	public ServiceDataExtractor(AGenericInterceptor template) {
		// Reflectors are built once here and reused on every call; the true flag lets each lookup
		// also search the superclasses of the target's class.
		_getRequestUrlReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_REQUEST_URL, true).build();
		_getRequestHeadersReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_REQUEST_HEADERS, true).build();
		_getResponseCodeReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_RESPONSE_CODE, true).build();
		_getResponseStatusReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_RESPONSE_STATUS, true).build();
		_apiContextExtractor = new APIContextExtractor(template);
		_interceptor = template;
	}

	public String getRequestUrl(Object httpRevInvokeDispatch) {
		return (String) execute(_getRequestUrlReflector, httpRevInvokeDispatch, GET_REQUEST_URL);
	}

	public Map<String, String> getRequestHeaders(Object httpRevInvokeDispatch) {
		return (Map<String, String>) execute(_getRequestHeadersReflector, httpRevInvokeDispatch, GET_REQUEST_HEADERS);
	}

	public int getResponseCodeFromHttpRevInvokeDispatch(Object httpRevInvokeDispatch) {
		Integer code = (Integer) execute(_getResponseCodeReflector, httpRevInvokeDispatch, GET_RESPONSE_CODE);
		// A failed call or a null result becomes -1 rather than a NullPointerException from
		// unboxing, so callers must read -1 as no code.
		return code != null ? code : -1;
	}

	public String getResponseStatusFromHttpRevInvokeDispatch(Object httpRevInvokeDispatch) {
		return (String) execute(_getResponseStatusReflector, httpRevInvokeDispatch, GET_RESPONSE_STATUS);
	}

	public String getTenantId() {
		return _apiContextExtractor.getTenantId();
	}

	private Object execute(IReflector reflector, Object httpRevInvokeDispatch, String methodName) {
		try {
			// Methods are resolved with the calling thread's context class loader, and the empty
			// array of argument arrays means each method is called with no arguments.
			return reflector.execute(Thread.currentThread().getContextClassLoader(), httpRevInvokeDispatch, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke " + methodName + " " + e.getMessage());
			// Callers cannot tell a failed invocation from a method that returned null.
			return null;
		}
	}
}
