/*
 * Checks the system settings listing, which is looked up by business unit: it contains a setting
 * inserted for plant 1, and it is an empty array for a business unit that does not exist.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class SystemSettingsControllerTest extends ClientRestTestBase {

    /** The settings of the business unit's plant; an unknown business unit has none. */
    @Test
    void settingsOfPlant() throws Exception {
        sql("insert into SYSTEMSETTING (SYSTEMSETTING_ID, PLANT_ID, NAME, DATATYPE, VALUE) values (1000041, 1, 'RESTTESTSETTING', 'S', 'on')");
        // The filter expression picks the entry by name, so the plant's other settings do not
        // affect the check.
        rest().perform(get("/client/systemSettings").param("businessUnitID", "1")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.name == 'RESTTESTSETTING')].value").value("on"));
        rest().perform(get("/client/systemSettings").param("businessUnitID", "1099999")).andExpect(jsonPath("$").isEmpty());
    }
}
