/*
 * Tests the finishing methods of a product, first for the fixture product and then for one whose
 * method and description are inserted here.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class FinishingMethodControllerTest extends ClientRestTestBase {

    /** The finishing methods of a product, with their description in the session's language; an unknown product has none. */
    @Test
    void finishingMethodsOfProduct() throws Exception {
        customer();
        rest().perform(get("/client/finishingMethods").param("productID", "1000000")).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].code").value("RFOLD"));
        // Product 960001 exists here only as the PRODUCT_ID of a PRODUCTFINISHINGMETHOD row, with
        // no PRODUCT row inserted, yet the test expects its method with the language 1
        // description.
        sql("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (960001, 'RFM1')",
            "insert into PRODUCTFINISHINGMETHOD (FINISHINGMETHOD_ID, PRODUCT_ID, SEQUENCENUMBER) values (960001, 960001, 1)",
            "insert into FINISHINGMETHOD_DESC (FINISHINGMETHOD_ID, LANGUAGE_ID, DESCRIPTION) values (960001, 1, 'Folded')");
        rest().perform(get("/client/finishingMethods").param("productID", "960001")).andExpect(jsonPath("$[0].description").value("Folded"));
        // Product 1099999 has no methods, so an empty array is expected, not an error.
        rest().perform(get("/client/finishingMethods").param("productID", "1099999")).andExpect(jsonPath("$").isEmpty());
    }
}
