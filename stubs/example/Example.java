// The example: plays the AppDynamics agent (through the stand-ins) around one Integration Server request
// and prints what the agent recorded.
package example;

import com.singularity.ee.agent.appagent.api.Agent;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.wm.app.b2b.server.HTTPRevInvokeDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.net.HttpContext;

import java.util.Collections;

public class Example {

	public static void main(String[] args) throws Exception {
		Agent agent = new Agent();
		String dispatchClass = "com.wm.app.b2b.server.HTTPRevInvokeDispatch";
		String contextClass = "com.wm.net.HttpContext";

		InvokeState.setCurrentState(new InvokeState("acme"));
		HTTPRevInvokeDispatch dispatch = new HTTPRevInvokeDispatch("/invoke/orders.api:createOrder?id=42",
				Collections.singletonMap("singularityheader", "appId=7*ctrlguid=upstream*btid=12"));
		HttpContext http = new HttpContext("http://localhost:8080/stock/reserve");
		agent.call(dispatchClass, "handleRequest", dispatch, new Object[0], () -> dispatch.handleRequest(() -> {
			agent.call(contextClass, "post", http, new Object[0], () -> { http.post(); return null; });
			dispatch.setResponse(201, "Created");
			return agent.call(dispatchClass, "replyToClient", dispatch, new Object[0], () -> { dispatch.replyToClient(); return null; });
		}));
		System.out.println("IS outgoing headers of the post: " + http.tempHeaderInfo);
		ApiBootstrapFacade.getInstance().transactions.forEach(System.out::println);
	}
}
