package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class WorkstationControllerTest extends ClientRestTestBase {

    /** The workstations of a business unit, one by code and by ID; the business unit is required. */
    @Test
    void workstations() throws Exception {
        sql("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (1000071, 'RWS71', 'Rest WS', 1, 1)");
        rest().perform(get("/client/workstations").param("businessUnitID", "1")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == 1000071)].code").value("RWS71"));
        rest().perform(get("/client/workstations/code:RWS71")).andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(1000071)).andExpect(jsonPath("$.labelPrinterAttached").value(false));
        rest().perform(get("/client/workstations/1000071")).andExpect(jsonPath("$.description").value("Rest WS"));
        rest().perform(get("/client/workstations")).andExpect(status().isBadRequest());
    }
}
