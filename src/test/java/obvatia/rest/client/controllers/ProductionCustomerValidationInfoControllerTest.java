/*
 * Checks over HTTP that looking up a production customer number answers with the matching
 * customer, preferring the row of the session's business unit, and answers with an empty body for
 * an unknown number.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ProductionCustomerValidationInfoControllerTest extends ClientRestTestBase {

    /** A production customer number gives its customer, that of the session's business unit first; an unknown number gives nothing. */
    @Test
    void productionCustomer() throws Exception {
        customer();
        // Both rows carry the same number but sit in business units 0 and 1, so the lookup has two
        // candidates; the expected businessUnitID of 1 shows which one wins.
        sql("insert into PRODUCTIONCUSTOMER (PRODUCTIONCUSTOMER_ID, PRODUCTIONCUSTOMERNUMBER, BUSINESSUNIT_ID, CUSTOMER_ID) values (1000211, 1000211, 0, 1000000)",
            "insert into PRODUCTIONCUSTOMER (PRODUCTIONCUSTOMER_ID, PRODUCTIONCUSTOMERNUMBER, BUSINESSUNIT_ID, CUSTOMER_ID) values (1000212, 1000211, 1, 1000000)");
        rest().perform(get("/client/productionCustomerValidationInfo/productionCustomerNumber:1000211")).andExpect(status().isOk())
                .andExpect(jsonPath("$.businessUnitID").value(1)).andExpect(jsonPath("$.customerID").value(1000000));
        // An unknown number still returns 200; only the body is absent.
        rest().perform(get("/client/productionCustomerValidationInfo/productionCustomerNumber:1099999")).andExpect(status().isOk()).andExpect(jsonPath("$").doesNotExist());
    }
}
