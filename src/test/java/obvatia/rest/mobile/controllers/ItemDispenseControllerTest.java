/*
 * Posts the item dispense synchronisation once with the session header and once with no header at
 * all through the raw MockMvc builder.
 */
package obvatia.rest.mobile.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * The item dispense app's synchronisation (ItemDispenseController, ItemDispenseService): it logs in
 * the session header's system user, which behind the licence check ends at the licensed user count.
 */
class ItemDispenseControllerTest extends MobileAssistantTestBase {

    @Test
    void synchronisationNeedsTheSessionHeaderAndItsLogin() throws Exception {
        // With the header, even an empty body gets a JSON reply, and its GENERICERROR comes from
        // the session login stopping at the licence check.
        assertTrue(post("/mobile/ida/v1/synchronizeData", SESSION, "{}").startsWith("{\"errorCode\":\"GENERICERROR\""));
        // rest() is used directly instead of post so that no session header is sent, and the
        // request is then rejected with HTTP 400 instead of a JSON error code.
        assertEquals(400, rest().perform(MockMvcRequestBuilders.post("/mobile/ida/v1/synchronizeData").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andReturn().getResponse().getStatus());
    }
}
