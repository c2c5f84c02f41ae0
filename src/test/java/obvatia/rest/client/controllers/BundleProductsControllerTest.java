/*
 * Checks that bundle products are listed from the customer's product list, and that the endpoint
 * without parameters answers 500.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class BundleProductsControllerTest extends ClientRestTestBase {

    /** The bundle products of a customer's product list; without distribution point or container the request is refused. */
    @Test
    void bundleProducts() throws Exception {
        customer();
        // Links product 1000000 with size and finishing method 1000000 to the customer, with a
        // custom bundle size of 5.
        sql("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CUSTOMBUNDLESIZE) values (1000221, 1000000, 1000000, 1000000, 1000000, 5)");
        rest().perform(get("/client/bundleProducts/customerOrGeneralPool").param("customerID", "1000000")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].productID").value(1000000));
        // With neither a distribution point nor a container given, the request fails with 500, not
        // 400.
        rest().perform(get("/client/bundleProducts")).andExpect(status().isInternalServerError());
    }
}
