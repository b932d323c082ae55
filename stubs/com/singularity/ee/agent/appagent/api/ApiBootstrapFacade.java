// Stand-in for the AppDynamics Java agent's API bootstrap, which AppdynamicsAgent loads by name: a plain recorder,
// not the agent. Its transactions and exit calls keep what the plug-in does with them, for the example and the tests.
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.EventPublisher;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.MetricPublisher;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.bootstrap.IApiBootstrapFacade;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiBootstrapFacade implements IApiBootstrapFacade {

	private static final ApiBootstrapFacade INSTANCE = new ApiBootstrapFacade();

	public final List<RecordedTransaction> transactions = new CopyOnWriteArrayList<>();
	private final ThreadLocal<RecordedTransaction> current = new ThreadLocal<>();

	public static ApiBootstrapFacade getInstance() {
		return INSTANCE;
	}

	public boolean isAgentCompatible(int apiLevel) {
		return apiLevel <= 3;
	}

	public MetricPublisher getMetricPublisher() {
		return null;
	}

	public EventPublisher getEventPublisher() {
		return null;
	}

	public IApiTransactionDelegate getTransactionDelegate() {
		return new NoOpTransactionDelegate() {
			public Transaction startApiTransaction(String name, String correlationHeader, String entryType, boolean isAsync) {
				RecordedTransaction t = new RecordedTransaction(name, correlationHeader, entryType);
				transactions.add(t);
				current.set(t);
				return t;
			}

			public Transaction getTransaction() {
				return current.get() != null ? current.get() : super.getTransaction();
			}

			public Transaction getTransaction(String uniqueIdentifier) {
				for (RecordedTransaction t : transactions) {
					if (t.id.equals(uniqueIdentifier)) {
						return t;
					}
				}
				return super.getTransaction(uniqueIdentifier);
			}
		};
	}

	public class RecordedTransaction implements Transaction {
		public final String id = "tx-" + (transactions.size() + 1);
		public final String name, continuedHeader, entryType;
		public final Map<String, String> data = new LinkedHashMap<>();
		public final List<RecordedExitCall> exitCalls = new ArrayList<>();
		public String error;
		public boolean ended;

		RecordedTransaction(String name, String continuedHeader, String entryType) {
			this.name = name;
			this.continuedHeader = continuedHeader;
			this.entryType = entryType;
		}

		public String getUniqueIdentifier() {
			return id;
		}

		/**
		 * Scopes are ignored here; the agent uses them to send the value to snapshots, analytics
		 * or both.
		 */
		public void collectData(String key, String value, Set<DataScope> scopes) {
			data.put(key, value);
		}

		public void markAsError(String message) {
			error = message;
		}

		public ExitCall startExitCall(Map<String, String> identifyingProperties, String displayName, String exitType, boolean isAsync) {
			// The correlation header is an id-based string here, not one the agent's downstream
			// tiers could read; for example, a transaction's second exit call gets tx-1*exit-2.
			RecordedExitCall exitCall = new RecordedExitCall(identifyingProperties, id + "*exit-" + (exitCalls.size() + 1));
			exitCalls.add(exitCall);
			return exitCall;
		}

		public void end() {
			ended = true;
			if (current.get() == this) {
				current.remove();
			}
		}

		public void close() {
			end();
		}

		public boolean isAsyncTransaction() {
			return false;
		}

		/**
		 * This overload, startHttpExitCall, markHandoff, endSegment, getEumMetadata and
		 * ExitCall.stash throw here, while the agent carries them out.
		 */
		public ExitCall startExitCall(String identifyingProperty, String displayName, String exitType, boolean isAsync) {
			throw new UnsupportedOperationException();
		}

		public ExitCall startHttpExitCall(Map<String, String> identifyingProperties, URL url, boolean isAsync) {
			throw new UnsupportedOperationException();
		}

		public void markHandoff(Object handoffObject) {
			throw new UnsupportedOperationException();
		}

		public void endSegment() {
			throw new UnsupportedOperationException();
		}

		public Map<String, String> getEumMetadata() {
			throw new UnsupportedOperationException();
		}

		public String toString() {
			return "transaction " + id + " \"" + name + "\" (" + entryType + ") continuing " + continuedHeader + ", data " + data
					+ ", error " + error + ", ended " + ended + ", exit calls " + exitCalls;
		}
	}

	public static class RecordedExitCall implements ExitCall {
		public final Map<String, String> identifyingProperties;
		public final String correlationHeader;
		public boolean ended;

		RecordedExitCall(Map<String, String> identifyingProperties, String correlationHeader) {
			this.identifyingProperties = identifyingProperties;
			this.correlationHeader = correlationHeader;
		}

		public String getCorrelationHeader() {
			return correlationHeader;
		}

		public void end() {
			ended = true;
		}

		public void stash(Object keyObject) {
			throw new UnsupportedOperationException();
		}

		public String toString() {
			return "\n  exit call " + identifyingProperties + ", header " + correlationHeader + ", ended " + ended;
		}
	}
}
