package com.jc.wm.appdynamics.agent.is;

import com.jc.wm.appdynamics.agent.is.in.HTTPRevInvokeDispatchInterceptor;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.singularity.ee.agent.appagent.api.Agent;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.RecordedExitCall;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.RecordedTransaction;
import com.wm.app.b2b.server.HTTPRevInvokeDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.net.HttpContext;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

public class IntegrationServerTest {

	private static final String DISPATCH = "com.wm.app.b2b.server.HTTPRevInvokeDispatch";
	private static final String HTTP_CONTEXT = "com.wm.net.HttpContext";
	/**
	 * Sent as the incoming correlation header on every dispatch; tests expect it back as the
	 * continued header.
	 */
	private static final String INCOMING = "appId=7*btid=12";
	private static final Object[] NO_ARGS = new Object[0];

	private static Agent agent;
	private final List<RecordedTransaction> transactions = ApiBootstrapFacade.getInstance().transactions;

	@BeforeClass
	public static void startAgent() {
		agent = new Agent();
		InvokeState.setCurrentState(new InvokeState("acme"));
	}

	private RecordedTransaction handle(String url, int code, String status, Callable<?> service) throws Exception {
		HTTPRevInvokeDispatch dispatch = new HTTPRevInvokeDispatch(url, Collections.singletonMap("singularityheader", INCOMING));
		// If the service throws, setResponse and replyToClient are skipped; Agent.call still
		// passes the exception to onMethodEnd and then rethrows it.
		agent.call(DISPATCH, "handleRequest", dispatch, NO_ARGS, () -> dispatch.handleRequest(() -> {
			service.call();
			// Set before the wrapped replyToClient, so the code and status are already in place
			// when interceptors see that call.
			dispatch.setResponse(code, status);
			return agent.call(DISPATCH, "replyToClient", dispatch, NO_ARGS, () -> { dispatch.replyToClient(); return null; });
		}));
		return transactions.get(transactions.size() - 1);
	}

	private Object post(HttpContext http, Callable<?> inside) throws Exception {
		return agent.call(HTTP_CONTEXT, "post", http, NO_ARGS, () -> { http.post(); return inside.call(); });
	}

	@Test
	public void requestStartsTransactionNamedAfterServiceContinuingHeader() throws Exception {
		// The name is the part after "/invoke/" with the query dropped:
		// "/invoke/orders.api:createOrder?id=42" gives "orders.api:createOrder".
		RecordedTransaction t = handle("/invoke/orders.api:createOrder?id=42", 200, "OK", () -> null);
		assertEquals("orders.api:createOrder", t.name);
		assertEquals(INCOMING, t.continuedHeader);
		assertEquals("acme", t.data.get("tenant"));
		assertEquals("200", t.data.get("transport.http.statusCode"));
		assertEquals("OK", t.data.get("transport.http.statusMessage"));
		assertNull(t.error);
		assertTrue(t.ended);
	}

	@Test
	public void urlWithoutInvokeIsNamedFromPathAfterFirstSlash() throws Exception {
		// Without "/invoke/", the name is the path after its first slash, minus the query.
		assertEquals("rest/orders/create", handle("/rest/orders/create?id=42", 200, "OK", () -> null).name);
	}

	@Test
	public void replyAbove299MarksError() throws Exception {
		RecordedTransaction t = handle("/invoke/orders.api:find", 404, "Not Found", () -> null);
		assertEquals("Not Found", t.error);
		assertEquals("Not Found", t.data.get("transport.http.errorMessage"));
		// A 500 with a null status message records the error as "undefined".
		assertEquals("undefined", handle("/invoke/orders.api:find", 500, null, () -> null).error);
	}

	@Test
	public void exceptionOutOfHandleRequestMarksErrorAndEnds() {
		// The exception leaves handle through Agent.call, so the transaction is read from the list
		// afterwards instead of from a return value.
		assertThrows(IllegalStateException.class, () -> handle("/invoke/orders.api:fail", 200, "OK", () -> {
			throw new IllegalStateException("service failed");
		}));
		RecordedTransaction t = transactions.get(transactions.size() - 1);
		assertEquals("service failed", t.error);
		assertTrue(t.ended);
	}

	@Test
	public void postInsideTransactionIsExitCallCarryingHeader() throws Exception {
		HttpContext http = new HttpContext("http://localhost:8080/stock/reserve");
		RecordedTransaction t = handle("/invoke/orders.api:createOrder", 201, "Created", () -> post(http, () -> null));
		assertEquals(1, t.exitCalls.size());
		RecordedExitCall exitCall = t.exitCalls.get(0);
		assertEquals("http://localhost:8080/stock/reserve", exitCall.identifyingProperties.get("URL"));
		assertTrue(exitCall.ended);
		assertEquals(exitCall.correlationHeader, http.tempHeaderInfo.get("singularityheader"));
		// The outgoing header carries the id of the transaction that made the call.
		assertTrue(exitCall.correlationHeader.contains(t.id));
		assertNull(ExitCallStasher.defaultStasher.fetch(t.id));
	}

	@Test
	public void postOutsideTransactionDoesNothing() throws Exception {
		HttpContext http = new HttpContext("http://localhost:8080/stock/reserve");
		int before = transactions.size();
		// No transaction is open here, so no transaction is recorded and no header is added.
		post(http, () -> null);
		assertEquals(before, transactions.size());
		assertTrue(http.tempHeaderInfo.isEmpty());
	}

	@Test
	public void secondCallWhileExitCallIsOpenStartsNone() throws Exception {
		HttpContext outer = new HttpContext("http://localhost:8080/stock/reserve");
		HttpContext inner = new HttpContext("http://localhost:8080/stock/check");
		// The inner post starts while the outer exit call is open; it gets no header, and the
		// check inside shows that the outer exit call stays open.
		RecordedTransaction t = handle("/invoke/orders.api:createOrder", 201, "Created", () -> post(outer, () -> {
			post(inner, () -> null);
			assertFalse(transactions.get(transactions.size() - 1).exitCalls.get(0).ended);
			return null;
		}));
		assertEquals(1, t.exitCalls.size());
		assertTrue(inner.tempHeaderInfo.isEmpty());
	}

	@Test
	public void missingMemberGivesNullAndErrorLine() {
		// A plain Object lacks the members the extractor calls, so it must fall back to null and
		// -1.
		ServiceDataExtractor extractor = new ServiceDataExtractor(new HTTPRevInvokeDispatchInterceptor());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			assertNull(extractor.getRequestUrl(new Object()));
			assertEquals(-1, extractor.getResponseCodeFromHttpRevInvokeDispatch(new Object()));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("ERROR"));
		assertTrue(printed.toString().contains("**JC** - cannot invoke getRequestUrl"));
	}
}
