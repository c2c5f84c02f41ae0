/*
 * Checks the timestamp comparison on the checkpoint scan endpoint. A container posted with a
 * timestamp older than its stored one gets 409 and a message naming the user. One posted exactly
 * as the container read returned it is accepted.
 */
package obvatia.rest.client.controllers.aspect;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class CheckPOTimestampAspectTest extends ClientRestTestBase {

    /** A container sent with a timestamp older than the stored one is refused as changed by the user who stored it. */
    @Test
    void staleContainerIsRefused() throws Exception {
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (1000361, 'RC1000361', 1, 1, timestamp '2030-01-02 03:04:05')");
        // The timestamp 1000 is a JSON number far below the stored one, and only the start of the
        // message is matched.
        rest().perform(post("/client/containers/processCheckpointScan").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":1000361,\"primaryID\":\"RC1000361\",\"timestamp\":1000}"))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("The record was changed by TEST")));
    }

    /** A container sent back as it was read is taken in, whatever the precision of its stored timestamp. */
    @Test
    void unchangedContainerIsTakenIn() throws Exception {
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (960060, 'R960060', 1, 1, timestamp '2030-01-02 03:04:05.123456')");
        // The GET answer is posted back unchanged, so the timestamp makes a round trip through
        // JSON even though the stored value has six fractional digits.
        String container = rest().perform(get("/client/containers").param("idCode", "R960060")).andReturn().getResponse().getContentAsString();
        rest().perform(post("/client/containers/processCheckpointScan").contentType(MediaType.APPLICATION_JSON).content(container)).andExpect(status().isOk());
    }
}
