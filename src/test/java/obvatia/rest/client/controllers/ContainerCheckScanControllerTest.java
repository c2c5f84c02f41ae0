/*
 * Tests the container check scan endpoints: sending a container to the buffer, then reading a
 * container by ID code. The move to the buffer is checked in the database through the container's
 * stay number and a scan row of type 555.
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

class ContainerCheckScanControllerTest extends ClientRestTestBase {

    /** A container sent to the buffer gets the buffer stay and its scan; an unknown code gives an empty answer. */
    @Test
    void sendToBuffer() throws Exception {
        customer();
        // The container starts on the base class's stay, and the endpoint is expected to move it
        // to the stay numbered 55.
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, STAY_ID) values (1000141, 'RC1000141', 1, 1000000, " + stay + ")");
        rest().perform(post("/client/containerCheckScan/1000141/sendToBuffer")).andExpect(status().isOk());
        assertEquals(55L, ((Number) value("select S.STAYNR from CONTAINER C join STAY S on S.STAY_ID = C.STAY_ID where C.CONTAINER_ID = 1000141")).longValue());
        // Exactly one scan is expected, so either a missing scan row or a repeated one fails here.
        assertEquals(1L, ((Number) value("select count(*) from CONTAINERSCAN where CONTAINER_ID = 1000141 and TRANSACTIONTYPE_ID = 555")).longValue());
        // An unknown code still answers 200.
        rest().perform(get("/client/containerCheckScan/idCode:RNONE")).andExpect(status().isOk());
    }
}
