/*
 * Tests the modules endpoint only for an unknown business unit and for a missing parameter: the
 * first must answer 200 with an empty array, the second 400. No rows are seeded, so nothing here
 * depends on the customer() fixture.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ModulesControllerTest extends ClientRestTestBase {

    /** An unknown business unit has no modules; the business unit is required. (A plant's modules come from its licence, not loaded behind the licence check.) */
    @Test
    void modulesOfBusinessUnit() throws Exception {
        rest().perform(get("/client/modules").param("businessUnitID", "1099999")).andExpect(status().isOk()).andExpect(jsonPath("$").isEmpty());
        rest().perform(get("/client/modules")).andExpect(status().isBadRequest());
    }
}
