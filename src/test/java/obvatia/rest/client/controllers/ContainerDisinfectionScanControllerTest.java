package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ContainerDisinfectionScanControllerTest extends ClientRestTestBase {

    /** A scanned container with its soil scan data; an unknown code gives an empty answer. */
    @Test
    void scanContainer() throws Exception {
        customer();
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, DISTRIBUTIONPOINT_ID, STAY_ID) values (1000132, 'RC1000132', 1, 1000000, " + stay + ")");
        rest().perform(get("/client/containerDisinfectionScan/idCode:RC1000132")).andExpect(status().isOk()).andExpect(jsonPath("$.container.id").value(1000132));
        rest().perform(get("/client/containerDisinfectionScan/idCode:RNONE")).andExpect(status().isOk()).andExpect(jsonPath("$.container").doesNotExist());
    }
}
