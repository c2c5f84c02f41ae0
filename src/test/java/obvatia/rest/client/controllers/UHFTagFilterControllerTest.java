/*
 * Inserts one container tag filter and one other filter. It then checks that the listing holds
 * both by default and drops the container one when retrieveContainersTag is false.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class UHFTagFilterControllerTest extends ClientRestTestBase {

    /** All tag filters, or without those of container tags. */
    @Test
    void tagFilters() throws Exception {
        // The 'Y' and 'N' column values come back as JSON booleans, as the containerTag check
        // shows.
        sql("insert into UHFTAGFILTER (UHFTAGFILTER_ID, CONTAINERTAG) values (1000051, 'Y')", "insert into UHFTAGFILTER (UHFTAGFILTER_ID, CONTAINERTAG) values (1000052, 'N')");
        rest().perform(get("/client/uhfTagFilters")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == 1000051)].containerTag").value(true)).andExpect(jsonPath("$[?(@.id == 1000052)]").isNotEmpty());
        // Both filters are checked each time, so a listing that dropped everything would fail on
        // the 'N' row.
        rest().perform(get("/client/uhfTagFilters").param("retrieveContainersTag", "false"))
                .andExpect(jsonPath("$[?(@.id == 1000051)]").isEmpty()).andExpect(jsonPath("$[?(@.id == 1000052)]").isNotEmpty());
    }
}
