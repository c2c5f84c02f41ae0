/*
 * Checks the weighing category listings of customer 1000000, using categories and per-customer
 * links inserted per test. It covers the general listing, the soil weighing listing, which is
 * chosen by the WEIGHTSOILED link column, and the description joined from WEIGHINGCATEGORY_DESC in
 * language 1.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class WeighingCategoryControllerTest extends ClientRestTestBase {

    /** A customer's active weighing categories, those for soil weighing apart; the business units are required. */
    @Test
    void categoriesOfCustomer() throws Exception {
        customer();
        // The first link weighs clean only and the second weighs soiled only. The second also
        // carries a DATEINACTIVE, yet both links are counted in the general listing below.
        sql("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, ACTIVE) values (1000101, 'RWCLEAN', 'Y')",
            "insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, ACTIVE) values (1000102, 'RWSOIL', 'Y')",
            "insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, WEIGHTCLEAN, WEIGHTSOILED) values (1000101, 1000000, 1000101, 'Y', 'N')",
            "insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, WEIGHTCLEAN, WEIGHTSOILED, DATEINACTIVE) values (1000102, 1000000, 1000102, 'N', 'Y', date '2099-01-01')");
        // Passing -1 for both business units still returns the customer's two links, so the count
        // is 2.
        rest().perform(get("/client/weighingCategories").param("customerID", "1000000").param("invoiceBusinessUnitID", "-1").param("processBusinessUnitID", "-1"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(2));
        // Only the link with WEIGHTSOILED 'Y' is listed here, so the one element is RWSOIL.
        rest().perform(get("/client/weighingCategories/soilWeighing").param("customerID", "1000000"))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].code").value("RWSOIL"));
        // Without the business unit parameters the general listing answers 400, whereas the soil
        // weighing listing above took only customerID.
        rest().perform(get("/client/weighingCategories").param("customerID", "1000000")).andExpect(status().isBadRequest());
    }

    /** A customer's weighing category comes with its description in the session's language (WEIGHINGCATEGORY_DESC). */
    @Test
    void categoryDescription() throws Exception {
        customer();
        sql("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, ACTIVE) values (3650001, 'W2WC', 'Y')",
            "insert into WEIGHINGCATEGORY_DESC (WEIGHINGCATEGORY_ID, LANGUAGE_ID, DESCRIPTION) values (3650001, 1, 'W2 towels')",
            "insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, WEIGHTCLEAN, WEIGHTSOILED) values (3650001, 1000000, 3650001, 'N', 'Y')");
        // The link has WEIGHTSOILED 'Y', which is why it appears in the soil weighing listing; its
        // description is the text of the language 1 row.
        rest().perform(get("/client/weighingCategories/soilWeighing").param("customerID", "1000000"))
                .andExpect(jsonPath("$[?(@.id == 3650001)].description").value("W2 towels"));
    }
}
