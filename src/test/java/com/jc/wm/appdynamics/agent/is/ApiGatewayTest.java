package com.jc.wm.appdynamics.agent.is;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.Transaction;
import com.jc.wm.appdynamics.agent.is.in.ApiGatewayInterceptor;
import com.jc.wm.appdynamics.agent.tools.APIContextExtractor;
import com.jc.wm.appdynamics.agent.tools.ExitCallStasher;
import com.singularity.ee.agent.appagent.api.Agent;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.RecordedExitCall;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.RecordedTransaction;
import com.softwareag.apigateway.is.managers.Endpoint;
import com.softwareag.apigateway.is.managers.ISServerManager;
import com.softwareag.pg.dispatch.ServiceFinderMatch;
import com.softwareag.pg.http.MediatorHttpHandler;
import com.softwareag.pg.rest.ApiDefinition;
import com.softwareag.pg.rest.GatewayAPI;
import com.softwareag.pg.rest.RestMessageContext;
import com.softwareag.pg.rest.Service;
import com.wm.app.b2b.server.InvokeState;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;

public class ApiGatewayTest {

	private static final String MEDIATOR = "com.softwareag.pg.http.MediatorHttpHandler";
	private static final String SERVER_MANAGER = "com.softwareag.apigateway.is.managers.ISServerManager";
	/**
	 * Correlation header put on incoming contexts; tests expect it back unchanged as the continued
	 * header.
	 */
	private static final String INCOMING = "appId=7*btid=31";
	private static final String NATIVE_URI = "http://localhost:8090/orders";
	/**
	 * Request type for the extractor test: it must resolve the service registered under "POST",
	 * while 0 resolves none.
	 */
	private static final int POST = 2;

	private static Agent agent;
	/**
	 * Shared across tests and never cleared, so each test reads its own transaction from the end
	 * of the list.
	 */
	private final List<RecordedTransaction> transactions = ApiBootstrapFacade.getInstance().transactions;
	private final MediatorHttpHandler handler = new MediatorHttpHandler();
	private final ISServerManager manager = new ISServerManager();
	private final Endpoint endpoint = new Endpoint("http://localhost:8090/orders/create");
	private final Service service = new Service("Orders",
			new GatewayAPI(new ApiDefinition(URI.create(NATIVE_URI), Arrays.asList("retail", "v1"))));

	@BeforeClass
	public static void startAgent() {
		agent = new Agent();
		// The tenant assertions rely on the tests running on the thread that set this state.
		InvokeState.setCurrentState(new InvokeState("acme"));
	}

	/**
	 * A null incoming value leaves the header out, which the fallback test needs to reach the
	 * transaction-id case.
	 */
	private RestMessageContext context(String messageId, String incoming) {
		RestMessageContext context = new RestMessageContext(messageId);
		if (incoming != null) {
			context.getRequestHeaders().put("singularityheader", incoming);
		}
		return context;
	}

	/**
	 * Returns the last recorded transaction, taken to be the one this mediate started; when a
	 * transaction is already open none is added, and the entry returned is an older one.
	 */
	private RecordedTransaction mediate(RestMessageContext context, Callable<?> route) throws Exception {
		agent.call(MEDIATOR, "mediate", handler, new Object[] { service, context }, () -> handler.mediate(service, context, route));
		return transactions.get(transactions.size() - 1);
	}

	/**
	 * The inside callable runs in the same wrapped body as send, so it executes while the exit
	 * call begun for this send is still open.
	 */
	private Object send(RestMessageContext context, Callable<?> inside) throws Exception {
		return agent.call(SERVER_MANAGER, "send", manager, new Object[] { service, "POST", endpoint, context },
				() -> { manager.send(service, "POST", endpoint, context); return inside.call(); });
	}

	@Test
	public void mediateStartsTransactionNamedAfterApi() throws Exception {
		RecordedTransaction t = mediate(context("msg-1", INCOMING), () -> null);
		assertEquals("Orders", t.name);
		assertEquals(INCOMING, t.continuedHeader);
		assertEquals("Orders", t.data.get("displayName"));
		assertEquals("acme", t.data.get("tenant"));
		assertEquals("msg-1", t.data.get("CorrelationId"));
		assertTrue(t.ended);
	}

	@Test
	public void correlationIdFallsBackToHeaderThenTransactionId() throws Exception {
		// With no message id the correlation id falls back to the incoming header; with neither it
		// becomes the transaction's own id.
		assertEquals(INCOMING, mediate(context(null, INCOMING), () -> null).data.get("CorrelationId"));
		RecordedTransaction t = mediate(context(null, null), () -> null);
		assertNull(t.continuedHeader);
		assertEquals(t.id, t.data.get("CorrelationId"));
	}

	@Test
	public void mediateInsideOpenTransactionStartsNone() throws Exception {
		// Opens a transaction directly, so the mediate below finds one already open on this
		// thread.
		Transaction open = AppdynamicsAgent.startTransaction("outer", null, "SERVLET", false);
		int before = transactions.size();
		mediate(context("msg-2", INCOMING), () -> null);
		// The outer transaction is still the last entry and stays open, since mediate neither
		// added nor ended one.
		assertFalse(transactions.get(before - 1).ended);
		open.end();
		assertEquals(before, transactions.size());
	}

	@Test
	public void sendIsExitCallToEndpointCarryingHeader() throws Exception {
		RestMessageContext context = context("msg-3", INCOMING);
		// The send runs as the route, inside the mediate call, so its exit call belongs to that
		// transaction.
		RecordedTransaction t = mediate(context, () -> send(context, () -> null));
		assertEquals(1, t.exitCalls.size());
		RecordedExitCall exitCall = t.exitCalls.get(0);
		assertEquals("http://localhost:8090/orders/create", exitCall.identifyingProperties.get("URL"));
		assertTrue(exitCall.ended);
		// The outgoing correlation header is written into the same request-header map that carried
		// the incoming one.
		assertEquals(exitCall.correlationHeader, context.getRequestHeaders().get("singularityheader"));
		// Once send ends, nothing stays stashed under the transaction id.
		assertNull(ExitCallStasher.defaultStasher.fetch(t.id));
	}

	@Test
	public void secondSendWhileExitCallIsOpenLeavesItOpen() throws Exception {
		RestMessageContext context = context("msg-5", null);
		// The inner send starts while the outer exit call is open; the check inside shows that the
		// inner one's end does not close it.
		RecordedTransaction t = mediate(context, () -> send(context, () -> {
			send(context, () -> null);
			assertFalse(transactions.get(transactions.size() - 1).exitCalls.get(0).ended);
			return null;
		}));
		// Only the outer send produced an exit call, and it is closed once the outer send returns.
		assertEquals(1, t.exitCalls.size());
		assertTrue(t.exitCalls.get(0).ended);
	}

	@Test
	public void apiContextLooksUpServiceFromHandlerAndRequestType() {
		// Registration key is the method and path, the same pair the handler looks up by.
		handler.register("POST", "/gateway/Orders/1.0/orders", service);
		RestMessageContext context = context("msg-4", null);
		// Places the URL match the lookup needs in the context, under this property name.
		context.setProperty("client.request.url-parts", new ServiceFinderMatch("/gateway/Orders/1.0/orders"));
		APIContextExtractor extractor = new APIContextExtractor(new ApiGatewayInterceptor());
		assertSame(service, extractor.getAPIService(POST, handler, context));
		assertNull(extractor.getAPIService(0, handler, context));
		assertEquals("Orders", extractor.getApiName(POST, handler, context));
		assertEquals(URI.create(NATIVE_URI), extractor.getNativeUrlFromContext(POST, handler, context));
		assertEquals(Arrays.asList("retail", "v1"), extractor.tags(POST, handler, context));
	}
}
