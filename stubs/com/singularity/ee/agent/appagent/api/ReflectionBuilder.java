// Stand-in for the AppDynamics Java agent's reflection toolbox, registered with ReflectorFactory.initialize:
// each reflector runs its operations in order from the target with java.lang.reflect.
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflectionBuilder;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.IReflector;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.OperationParams;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ReflectionBuilder implements IReflectionBuilder {

	private interface Operation {
		Object apply(ClassLoader loader, Object current, Iterator<Object[]> args) throws Exception;
	}

	private interface Lookup<M> {
		M in(Class<?> type) throws NoSuchMethodException, NoSuchFieldException;
	}

	private final List<Operation> operations = new ArrayList<>();

	public IReflectionBuilder loadClass(String className) {
		operations.add((loader, current, args) -> Class.forName(className, true, loader));
		return this;
	}

	public IReflectionBuilder invokeStaticMethod(String methodName, boolean searchSuper, String... parameterTypes) {
		operations.add((loader, current, args) ->
				method((Class<?>) current, methodName, searchSuper, parameterTypes, loader).invoke(null, next(args)));
		return this;
	}

	public IReflectionBuilder invokeInstanceMethod(String methodName, boolean searchSuper, String... parameterTypes) {
		operations.add((loader, current, args) ->
				method(current.getClass(), methodName, searchSuper, parameterTypes, loader).invoke(current, next(args)));
		return this;
	}

	public IReflectionBuilder accessFieldValue(String fieldName, boolean searchSuper) {
		operations.add((loader, current, args) -> {
			Field field = find(current.getClass(), searchSuper, type -> type.getDeclaredField(fieldName));
			return field.get(current);
		});
		return this;
	}

	public IReflectionBuilder createObject(String className, String... parameterTypes) {
		// Object creation is not supported here, while the agent's builder constructs instances by
		// class name.
		throw new UnsupportedOperationException();
	}

	public IReflector build() {
		List<Operation> steps = new ArrayList<>(operations);
		return new IReflector() {
			public <E> E execute(ClassLoader loader, Object target, Object[]... args) throws ReflectorException {
				try {
					Iterator<Object[]> rest = Arrays.asList(args).iterator();
					Object current = target;
					for (Operation step : steps) {
						current = step.apply(loader, current, rest);
					}
					return (E) current;
				} catch (Exception e) {
					throw new ReflectorException(e);
				}
			}

			public <E> E execute(ClassLoader loader, Object target, OperationParams params) {
				// Execution with OperationParams throws here, though the agent's reflectors accept
				// it.
				throw new UnsupportedOperationException();
			}
		};
	}

	private static Object[] next(Iterator<Object[]> args) {
		return args.hasNext() ? args.next() : new Object[0];
	}

	private static Method method(Class<?> type, String name, boolean searchSuper, String[] parameterTypes, ClassLoader loader)
			throws Exception {
		Class<?>[] types = new Class<?>[parameterTypes.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = Class.forName(parameterTypes[i], false, loader);
		}
		return find(type, searchSuper, c -> c.getDeclaredMethod(name, types));
	}

	private static <M extends AccessibleObject> M find(Class<?> type, boolean searchSuper, Lookup<M> lookup) throws Exception {
		for (Class<?> c = type;; c = c.getSuperclass()) {
			try {
				M member = lookup.in(c);
				member.setAccessible(true);
				return member;
			} catch (NoSuchMethodException | NoSuchFieldException e) {
				if (!searchSuper || c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
