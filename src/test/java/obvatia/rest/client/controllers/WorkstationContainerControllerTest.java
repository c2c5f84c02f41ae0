package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class WorkstationContainerControllerTest extends ClientRestTestBase {

    /** The containers in progress at a workstation; one removed from its queue; an ID that is no number is refused. */
    @Test
    void workstationContainers() throws Exception {
        customer();
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID) values (1000291, 'RC1000291', 1, " + stay + ")",
            "insert into WORKSTATION (WORKSTATION_ID, CODE, PLANT_ID, BUSINESSUNIT_ID) values (1000291, 'RWS291', 1, 1)",
            "insert into WORKSTATIONCONTAINER (WORKSTATIONCONTAINER_ID, CONTAINER_ID, WORKSTATION_ID, CREATIONTIMESTAMP) values (1000291, 1000291, 1000291, current_timestamp)");
        rest().perform(get("/client/workstationContainers/workstationId:1000291")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].container.id").value(1000291))
                .andExpect(jsonPath("$[0].container.primaryID").value("RC1000291"));
        rest().perform(delete("/client/workstationContainers/1000291")).andExpect(status().isOk());
        assertEquals(0L, ((Number) value("select count(*) from WORKSTATIONCONTAINER where WORKSTATION_ID = 1000291")).longValue());
        rest().perform(delete("/client/workstationContainers/x")).andExpect(status().isBadRequest());
    }

    /** A container in progress comes with its workstation's code and description. */
    @Test
    void workstationOfContainer() throws Exception {
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID) values (3650002, 'W2C2', 1)",
            "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (3650002, 'W2WS2', 'W2 packing', 1, 1)",
            "insert into WORKSTATIONCONTAINER (WORKSTATIONCONTAINER_ID, CONTAINER_ID, WORKSTATION_ID, CREATIONTIMESTAMP) values (3650002, 3650002, 3650002, current_timestamp)");
        rest().perform(get("/client/workstationContainers/workstationId:3650002")).andExpect(jsonPath("$[0].workstation.code").value("W2WS2"))
                .andExpect(jsonPath("$[0].workstation.description").value("W2 packing"));
    }
}
