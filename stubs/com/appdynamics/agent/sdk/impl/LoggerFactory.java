// Stand-in for the AppDynamics Java agent's logger factory: each logger prints level, name and message to standard output.
package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;

import java.lang.reflect.Proxy;
import java.util.Arrays;

public class LoggerFactory {

	private static final LoggerFactory INSTANCE = new LoggerFactory();

	public static LoggerFactory getInstance() {
		return INSTANCE;
	}

	public ISDKLogger getNewLogger(String name) {
		return (ISDKLogger) Proxy.newProxyInstance(ISDKLogger.class.getClassLoader(), new Class<?>[] { ISDKLogger.class },
				(proxy, method, args) -> {
					String level = method.getName();
					if (level.startsWith("is")) {
						return true;
					}
					String params = level.endsWith("Params") ? " " + Arrays.toString((Object[]) args[1]) : "";
					System.out.println(level.replace("Params", "").toUpperCase() + " " + name + " - " + args[0] + params);
					return null;
				});
	}
}
