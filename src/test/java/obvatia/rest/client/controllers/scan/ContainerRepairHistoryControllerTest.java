/*
 * Records a container repair via POST and checks that it writes the new tare weight and the
 * session's business unit. A body without a repair history must fail. The container is placed in a
 * stay of group 2 fetched beforehand.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.bl.scan.ScanTestSession;
import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ContainerRepairHistoryControllerTest extends ClientRestTestBase {

    /** A container's repair is recorded in the session's business unit with its new tare weight; a request without repair is refused. */
    @Test
    void repairContainer() throws Exception {
        // Asks for stays 2/20 to 2/24 and then 2/10 in one transaction, and returns the ID of
        // 2/21, which the loop has already covered, as the container's stay.
        long stay = inTransaction(con -> {
            for (int nr = 20; nr <= 24; nr++) {
                ScanTestSession.stay(con, 2, nr);
            }
            ScanTestSession.stay(con, 2, 10); // the in-scan's stay
            return ScanTestSession.stay(con, 2, 21);
        });
        // The container starts at tare weight 12.5, and the repair type carries a time increment
        // of 5.
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, TAREWEIGHT, STAY_ID, TIMESTAMP) values (1100280, 'RS-C280', 1, 12.5, " + stay + ", current_timestamp)",
            "insert into CONTAINERREPAIRTYPE (CONTAINERREPAIRTYPE_ID, CODE, TIMEINCREMENT) values (1100280, 'RSWHEEL', 5)");
        // The body nests the repair history, with its container, repair type and 10 minutes,
        // beside newTareWeight.
        rest().perform(post("/client/containerRepairHistory").contentType(MediaType.APPLICATION_JSON).content("{\"newTareWeight\":14.0,\"containerRepairHistory\":"
                + "{\"container\":{\"id\":1100280},\"containerRepairType\":{\"id\":1100280,\"timeIncrement\":5},\"minutes\":10}}")).andExpect(status().isOk());
        // The tare weight changes from 12.5 to the posted 14.0.
        assertEquals(14.0, ((Number) value("select TAREWEIGHT from CONTAINER where CONTAINER_ID = 1100280")).doubleValue());
        // Business unit 1 is the session's unit; it is not in the posted JSON.
        assertEquals(1L, ((Number) value("select BUSINESSUNIT_ID from CONTAINERREPAIRHISTORY where CONTAINER_ID = 1100280")).longValue());
        // With no containerRepairHistory in the body, the request fails with a server error rather
        // than a client error.
        rest().perform(post("/client/containerRepairHistory").contentType(MediaType.APPLICATION_JSON).content("{\"newTareWeight\":14.0}")).andExpect(status().is5xxServerError());
    }
}
