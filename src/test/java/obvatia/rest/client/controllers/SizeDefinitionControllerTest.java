/*
 * Checks that the sizes of a product are listed and that a blank product ID is refused.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class SizeDefinitionControllerTest extends ClientRestTestBase {

    /** The sizes of a product; a product ID that is no number is refused. */
    @Test
    void sizesOfProduct() throws Exception {
        customer();
        // Product 1000000 and size RXL are not inserted here; they come from the rows that
        // customer() puts in place.
        rest().perform(get("/client/sizeDefinitions").param("productID", "1000000")).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].id").value(1000000)).andExpect(jsonPath("$[0].code").value("RXL"));
        // An empty string cannot convert to a number, hence the 400.
        rest().perform(get("/client/sizeDefinitions").param("productID", "")).andExpect(status().isBadRequest());
    }
}
