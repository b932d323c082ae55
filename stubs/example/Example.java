// The example: plays the AppDynamics agent (through the stand-ins) around one Integration Server request
// and one API Gateway request, and prints what the agent recorded.
package example;

import com.singularity.ee.agent.appagent.api.Agent;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.softwareag.apigateway.is.managers.Endpoint;
import com.softwareag.apigateway.is.managers.ISServerManager;
import com.softwareag.pg.http.MediatorHttpHandler;
import com.softwareag.pg.rest.ApiDefinition;
import com.softwareag.pg.rest.GatewayAPI;
import com.softwareag.pg.rest.RestMessageContext;
import com.softwareag.pg.rest.Service;
import com.wm.app.b2b.server.HTTPRevInvokeDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.net.HttpContext;

import java.net.URI;
import java.util.Collections;

public class Example {

	private static final Object[] NO_ARGS = new Object[0];

	public static void main(String[] args) throws Exception {
		Agent agent = new Agent();
		String dispatchClass = "com.wm.app.b2b.server.HTTPRevInvokeDispatch";
		String contextClass = "com.wm.net.HttpContext";
		String handlerClass = "com.softwareag.pg.http.MediatorHttpHandler";
		String managerClass = "com.softwareag.apigateway.is.managers.ISServerManager";
		InvokeState.setCurrentState(new InvokeState("acme"));

		HTTPRevInvokeDispatch dispatch = new HTTPRevInvokeDispatch("/invoke/orders.api:createOrder?id=42",
				Collections.singletonMap("singularityheader", "appId=7*ctrlguid=upstream*btid=12"));
		HttpContext http = new HttpContext("http://localhost:8080/stock/reserve");
		agent.call(dispatchClass, "handleRequest", dispatch, NO_ARGS, () -> dispatch.handleRequest(() -> {
			agent.call(contextClass, "post", http, NO_ARGS, () -> { http.post(); return null; });
			dispatch.setResponse(201, "Created");
			return agent.call(dispatchClass, "replyToClient", dispatch, NO_ARGS, () -> { dispatch.replyToClient(); return null; });
		}));
		System.out.println("IS outgoing headers of the post: " + http.tempHeaderInfo);

		MediatorHttpHandler handler = new MediatorHttpHandler();
		ISServerManager manager = new ISServerManager();
		Service service = new Service("Orders", new GatewayAPI(new ApiDefinition(new URI("http://localhost:8090/orders"), null)));
		Endpoint endpoint = new Endpoint("http://localhost:8090/orders/create");
		RestMessageContext context = new RestMessageContext("msg-0815");
		context.getRequestHeaders().put("singularityheader", "appId=7*ctrlguid=upstream*btid=31");
		Object[] sendArgs = { service, "POST", endpoint, context };
		agent.call(handlerClass, "mediate", handler, new Object[] { service, context }, () -> handler.mediate(service, context,
				() -> agent.call(managerClass, "send", manager, sendArgs, () -> { manager.send(service, "POST", endpoint, context); return null; })));
		System.out.println("Gateway request headers of the send: " + context.getRequestHeaders());

		ApiBootstrapFacade.getInstance().transactions.forEach(System.out::println);
	}
}
