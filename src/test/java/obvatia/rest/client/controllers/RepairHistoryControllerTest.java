/*
 * Checks that repair histories are deleted by a JSON list of IDs, leaving the others in place, and
 * that a body that is not a list is refused.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class RepairHistoryControllerTest extends ClientRestTestBase {

    /** Repair histories are removed by ID; a body that is no list is refused. */
    @Test
    void removeRepairHistories() throws Exception {
        // Two rows are inserted so that removing one can be told apart from removing all.
        sql("insert into REPAIRHISTORY (REPAIRHISTORY_ID, STATUS) values (1000251, 0)", "insert into REPAIRHISTORY (REPAIRHISTORY_ID, STATUS) values (1000252, 0)");
        rest().perform(post("/client/repairHistories/removeRepairHistories").contentType(MediaType.APPLICATION_JSON).content("[1000251]")).andExpect(status().isOk());
        // Of the two IDs only 1000252 may remain, so the count is 1.
        assertEquals(1L, ((Number) value("select count(*) from REPAIRHISTORY where REPAIRHISTORY_ID in (1000251, 1000252)")).longValue());
        // A JSON object cannot bind to the list of IDs, which gives 400.
        rest().perform(post("/client/repairHistories/removeRepairHistories").contentType(MediaType.APPLICATION_JSON).content("{}")).andExpect(status().isBadRequest());
    }
}
