/*
 * Checks that a REST controller answers 503 with "Server is not started yet" while ServerMgr is in
 * state 3, and serves normally once the state is back at 0.
 */
package obvatia.rest;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.bl.ServerMgr;
import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class AbsRestServiceInvocationCheckerAspectTest extends ClientRestTestBase {

    /** While the server is not started (here: initializing) a controller answers that it is not; started, it serves. */
    @Test
    void controllersServeOnlyWhenStarted() throws Exception {
        // Creates customer 1000000, whose number the request asks for, so the final call can
        // answer 200.
        customer();
        ServerMgr serverMgr = context.getBean(ServerMgr.class);
        serverMgr.setServerState(3);
        try {
            rest().perform(get("/gateway/customers/number:1000000")).andExpect(status().isServiceUnavailable()).andExpect(content().string("Server is not started yet"));
        } finally {
            // The state is reset in finally, so later tests that share the context see a started
            // server even if the first request's expectations fail.
            serverMgr.setServerState(0);
        }
        rest().perform(get("/gateway/customers/number:1000000")).andExpect(status().isOk());
    }
}
