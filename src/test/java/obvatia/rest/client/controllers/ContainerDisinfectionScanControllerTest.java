/*
 * Tests the container disinfection scan. A GET by ID code wraps the container in a container
 * field, and a POST of that container to process counts one disinfection and writes a scan of type
 * 514. The container read from the GET is sent back unchanged, so its timestamp matches the row. A
 * body with an older timestamp is refused with 409 and leaves the count as it was.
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

class ContainerDisinfectionScanControllerTest extends ClientRestTestBase {

    /** A scanned container with its soil scan data; an unknown code gives an empty answer. */
    @Test
    void scanContainer() throws Exception {
        customer();
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, STAY_ID) values (1000132, 'RC1000132', 1, 1000000, " + stay + ")");
        rest().perform(get("/client/containerDisinfectionScan/idCode:RC1000132")).andExpect(status().isOk()).andExpect(jsonPath("$.container.id").value(1000132));
        // An unknown code answers 200 with no container field.
        rest().perform(get("/client/containerDisinfectionScan/idCode:RNONE")).andExpect(status().isOk()).andExpect(jsonPath("$.container").doesNotExist());
    }

    /** Disinfections of containers sent back as read are counted (scan 514); a container sent with a stale timestamp is refused and not counted. */
    @Test
    void disinfections() throws Exception {
        customer();
        // Both rows have the same fixed TIMESTAMP. One starts at 4 disinfections and the other at
        // null.
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, STAY_ID, NUMBEROFDESINFECTIONS, SYSTEMUSER_ID, TIMESTAMP) values"
                + " (1125031, 'RC1125031', 1, 1000000, " + stay + ", 4, 1, timestamp '2030-01-02 03:04:05'), (1125032, 'RC1125032', 1, 1000000, " + stay + ", null, 1, timestamp '2030-01-02 03:04:05')");
        for (String code : new String[] {"RC1125031", "RC1125032"}) {
            // The container node is cut from the GET answer with Jackson and posted as it is,
            // which carries the row's timestamp back.
            String body = rest().perform(get("/client/containerDisinfectionScan/idCode:" + code)).andReturn().getResponse().getContentAsString();
            String container = new com.fasterxml.jackson.databind.ObjectMapper().readTree(body).get("container").toString();
            rest().perform(post("/client/containerDisinfectionScan/process").contentType(MediaType.APPLICATION_JSON).content(container)).andExpect(status().isOk());
        }
        // Worked: 4 plus one gives 5, and the null count of the second container becomes 1.
        assertEquals(5L, ((Number) value("select NUMBEROFDESINFECTIONS from CONTAINER where CONTAINER_ID = 1125031")).longValue());
        assertEquals(1L, ((Number) value("select NUMBEROFDESINFECTIONS from CONTAINER where CONTAINER_ID = 1125032")).longValue());
        // One scan of type 514 for each processed container.
        assertEquals(2L, ((Number) value("select count(*) from CONTAINERSCAN where CONTAINER_ID in (1125031, 1125032) and TRANSACTIONTYPE_ID = 514")).longValue());
        // A timestamp of 1000 does not match the stored one, so the process call is refused with
        // 409.
        rest().perform(post("/client/containerDisinfectionScan/process").contentType(MediaType.APPLICATION_JSON)
                .content("{\"id\":1125031,\"primaryID\":\"RC1125031\",\"timestamp\":1000}")).andExpect(status().isConflict());
        // The refused call left the count at 5.
        assertEquals(5L, ((Number) value("select NUMBEROFDESINFECTIONS from CONTAINER where CONTAINER_ID = 1125031")).longValue());
    }
}
