/*
 * Reads the URL of an HTTP client context and adds a request header to it by reflection. The
 * constructor builds four reflectors once: getURL and getBaseURL calls, a direct read of the
 * tempHeaderInfo field, and a put(String, String) call on that field's object. Each method runs
 * them with the current thread's context class loader and logs any ReflectorException through the
 * owning interceptor's logger before returning null.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.lang.reflect.Method;

public class HttpContextExtractor {

	private static String GET_URL = "getURL";
	private static String GET_BASE_URL = "getBaseURL";
	/**
	 * Read as a field rather than through a getter; the object it holds must have a put(String,
	 * String) method for setRequestHeader to work.
	 */
	private static String TEMP_HEADER_INFO = "tempHeaderInfo";
	private static String TEMP_HEADER_INFO_PUT = "put";
	private static String STRING_CLASS = "java.lang.String";

	private IReflector _getUrlReflector;
	private IReflector _getBaseUrlReflector;
	private IReflector _tempHeaderInfoReflector;
	private IReflector _tempHeaderInfoPutReflector;

	private AGenericInterceptor _interceptor;

	public HttpContextExtractor(AGenericInterceptor template) {
		_getUrlReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_URL, true).build();
		_getBaseUrlReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(GET_BASE_URL,true).build();
		_tempHeaderInfoReflector = template.getNewReflectionBuilder()
				.accessFieldValue(TEMP_HEADER_INFO, true).build();
		_tempHeaderInfoPutReflector = template.getNewReflectionBuilder()
				.invokeInstanceMethod(TEMP_HEADER_INFO_PUT, true,STRING_CLASS,STRING_CLASS  ).build();
			_interceptor = template;
	}

	public String getUrl(Object httpContext) {
		try {
			return (String)_getUrlReflector.execute(Thread.currentThread().getContextClassLoader(), httpContext, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke getUrl " + e.getMessage());
			return null;
		}
	}

	public String getBaseUrl(Object httpContext) {
		try {
			return (String)_getBaseUrlReflector.execute(Thread.currentThread().getContextClassLoader(), httpContext, new Object[0][]);
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke getBaseUrl " + e.getMessage());
			return null;
		}
	}

	/**
	 * Two steps: read the tempHeaderInfo field from the context, then call put(key, value) on it;
	 * the result is whatever put returns, cast to String.
	 */
	public String setRequestHeader(Object httpContext, String key, String value ) {
		// Declared outside the try so the catch can tell the steps apart: null means the field
		// read failed, non-null means put failed.
		Object tempHeaderInfo = null;
		try {
			Object[] params = {key, value};
			tempHeaderInfo = _tempHeaderInfoReflector.execute(Thread.currentThread().getContextClassLoader(), httpContext, new Object[0][]);
			return (String)_tempHeaderInfoPutReflector.execute(Thread.currentThread().getContextClassLoader(),  tempHeaderInfo, params );
		} catch (ReflectorException e) {
			_interceptor.getLogger().error("**JC** - cannot invoke setRequestHeader " + e.getMessage() 
			+ " when referencing object " + httpContext.getClass().getCanonicalName() + " or " + ( tempHeaderInfo != null ? tempHeaderInfo.getClass().getCanonicalName() : "null"));
			// Logs the holder's public methods only when the field read succeeded, since the
			// holder's class is unknown otherwise.
			if ( tempHeaderInfo != null ) {
				for ( Method m : tempHeaderInfo.getClass().getMethods()) {
					_interceptor.getLogger().error("**JC** - method : " + m.getName() + ", " + m.getParameterCount() );
				}
			}
			return null;
		}
	}

}
