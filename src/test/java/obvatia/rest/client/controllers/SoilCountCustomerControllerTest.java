package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class SoilCountCustomerControllerTest extends ClientRestTestBase {

    /** Without recent customers the default list is empty; the smart search needs its paging values. */
    @Test
    void customers() throws Exception {
        rest().perform(get("/client/soilCount/customers/default")).andExpect(status().isOk()).andExpect(jsonPath("$").isEmpty());
        rest().perform(get("/client/soilCount/customers/smartSearch").param("searchValue", "Rest").param("fetchSize", "10").param("pageNumber", "1"))
                .andExpect(status().isOk());
        rest().perform(get("/client/soilCount/customers/smartSearch").param("searchValue", "Rest")).andExpect(status().isBadRequest());
    }
}
