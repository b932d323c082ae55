// Stand-in for the part of the AppDynamics Java agent that runs the plug-in: it registers the reflection toolbox,
// creates the four interceptors, and calls them before and after each call that their Rules match.
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.instrumentation.sdk.template.AGenericInterceptor;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorFactory;
import com.jc.wm.appdynamics.agent.is.in.ApiGatewayInterceptor;
import com.jc.wm.appdynamics.agent.is.in.HTTPRevInvokeDispatchInterceptor;
import com.jc.wm.appdynamics.agent.is.out.HttpContextInterceptor;
import com.jc.wm.appdynamics.agent.is.out.ISServerManagerInterceptor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Agent {

	static {
		ReflectorFactory.initialize(ReflectionBuilder.class);
	}

	private final List<AGenericInterceptor> interceptors = Arrays.asList(new ApiGatewayInterceptor(),
			new HTTPRevInvokeDispatchInterceptor(), new HttpContextInterceptor(), new ISServerManagerInterceptor());

	public Object call(String className, String methodName, Object target, Object[] args, Callable<?> body) throws Exception {
		Map<AGenericInterceptor, Object> states = new LinkedHashMap<>();
		for (AGenericInterceptor interceptor : interceptors) {
			if (interceptor.getRules().stream().anyMatch(rule ->
					rule.getClassMatchString().equals(className) && rule.getMethodMatchString().equals(methodName))) {
				states.put(interceptor, interceptor.onMethodBegin(target, className, methodName, args));
			}
		}
		Object returnValue = null;
		Exception exception = null;
		try {
			returnValue = body.call();
		} catch (Exception e) {
			exception = e;
		}
		for (Map.Entry<AGenericInterceptor, Object> begun : states.entrySet()) {
			begun.getKey().onMethodEnd(begun.getValue(), target, className, methodName, args, exception, returnValue);
		}
		if (exception != null) {
			throw exception;
		}
		return returnValue;
	}
}
