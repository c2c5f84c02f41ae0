/*
 * Tests the choices offered for a new customer-owned garment. One product-list row ties the
 * fixture customer to product, size and finishing method 1000000. The size and finishing-method
 * lists must then come back with those codes.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class NewCOGItemControllerTest extends ClientRestTestBase {

    /** The choices of a new customer-owned garment: the sizes and finishing methods of the customer's product list; an unknown product has none. */
    @Test
    void choices() throws Exception {
        customer();
        sql("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (1000231, 1000000, 1000000, 1000000, 1000000)");
        rest().perform(get("/client/newCOGItem/sizeDefinitions").param("customerID", "1000000").param("productID", "1000000")).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].code").value("RXL"));
        // wearerEmploymentID -1 is sent together with the list row's size, and the test only
        // expects the row's method RFOLD first.
        rest().perform(get("/client/newCOGItem/finishingMethods").param("customerID", "1000000").param("productID", "1000000")
                .param("sizeDefinitionID", "1000000").param("wearerEmploymentID", "-1")).andExpect(jsonPath("$[0].code").value("RFOLD"));
        rest().perform(get("/client/newCOGItem/sizeDefinitions").param("customerID", "1000000").param("productID", "1099999")).andExpect(jsonPath("$").isEmpty());
        // reasonCodes takes no parameters, and only its 200 status is checked.
        rest().perform(get("/client/newCOGItem/reasonCodes")).andExpect(status().isOk());
    }
}
