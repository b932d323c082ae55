/*
 * Keeps one exit call per transaction id in a shared synchronized map, so separate calls can
 * store, look up and remove it; stashing again under the same id replaces the earlier one.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.ExitCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExitCallStasher {

	public static final ExitCallStasher defaultStasher = new ExitCallStasher();

	private Map<String, ExitCall> _exitCalls = Collections.synchronizedMap(new HashMap<String, ExitCall>());

	public void stash(String transactionId, ExitCall exitCall) {
		_exitCalls.put(transactionId, exitCall);
	}

	public ExitCall fetch(String transactionId) {
		return _exitCalls.get(transactionId);
	}

	public ExitCall remove(String transactionId) {
		return _exitCalls.remove(transactionId);
	}
}
