package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class FinishingMethodControllerTest extends ClientRestTestBase {

    /** The finishing methods of a product; an unknown product has none. */
    @Test
    void finishingMethodsOfProduct() throws Exception {
        customer();
        rest().perform(get("/client/finishingMethods").param("productID", "1000000")).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].code").value("RFOLD"));
        rest().perform(get("/client/finishingMethods").param("productID", "1099999")).andExpect(jsonPath("$").isEmpty());
    }
}
