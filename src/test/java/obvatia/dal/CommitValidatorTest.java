/*
 * Checks over the client REST interface that a write by a locked-out user is refused and undone. A
 * repair history row is seeded and user 1 is locked out. The removal endpoint must then answer 500
 * with the refusal message, and the row must still exist afterwards.
 */
package obvatia.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class CommitValidatorTest extends ClientRestTestBase {

    /** A client whose user is locked out may not change data: the change is refused and rolled back. */
    @Test
    void lockedOutUserChangesNothing() throws Exception {
        sql("insert into REPAIRHISTORY (REPAIRHISTORY_ID, STATUS) values (1000381, 0)", "update SYSTEMUSER set LOCKEDOUT = 'Y' where SYSTEMUSER_ID = 1");
        try {
            rest().perform(post("/client/repairHistories/removeRepairHistories").contentType(MediaType.APPLICATION_JSON).content("[1000381]"))
                    .andExpect(status().isInternalServerError()).andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("User TEST may not change data")));
        } finally {
            // Unlocking in finally keeps user 1 usable for later tests even when the expectations
            // above fail.
            sql("update SYSTEMUSER set LOCKEDOUT = 'N' where SYSTEMUSER_ID = 1");
        }
        // A count of 1 shows that the removal was rolled back, not merely reported as failed.
        assertEquals(1L, ((Number) value("select count(*) from REPAIRHISTORY where REPAIRHISTORY_ID = 1000381")).longValue());
    }
}
