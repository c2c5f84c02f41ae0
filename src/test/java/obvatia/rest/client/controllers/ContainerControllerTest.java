package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ContainerControllerTest extends ClientRestTestBase {

    /** A container by ID code, with its last gross weight on request; an unknown code gives nothing. */
    @Test
    void containerByIDCode() throws Exception {
        customer();
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, TAREWEIGHT) values (1000121, 'RC121', 1, 1000000, 10)",
            "insert into WEIGHINGTRANSACTION (WEIGHINGTRANSACTION_ID, CONTAINER_ID, GROSSWEIGHT, CREATIONTIMESTAMP) values (1000121, 1000121, 55, current_timestamp)");
        rest().perform(get("/client/containers/idCode:RC121").param("loadContainerTotalWeight", "true")).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(1000121)).andExpect(jsonPath("$.totalWeight").value(55.0))
                .andExpect(jsonPath("$.distributionPoint.id").value(1000000));
        rest().perform(get("/client/containers").param("idCode", "RC121")).andExpect(jsonPath("$.tareWeight").value(10.0));
        rest().perform(get("/client/containers/idCode:RNONE")).andExpect(status().isOk());
        rest().perform(get("/client/containers").param("idCode", "RNONE")).andExpect(status().isOk());
    }
}
