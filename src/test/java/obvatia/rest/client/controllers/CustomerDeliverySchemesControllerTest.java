package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class CustomerDeliverySchemesControllerTest extends ClientRestTestBase {

    /** A customer's active delivery schemes for the date field; the customer is required. */
    @Test
    void deliverySchemes() throws Exception {
        customer();
        sql("insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (1000281, 1000000, 1, 1000281, 'Y')",
            "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (1000282, 1000000, 2, 1000281, 'N')");
        rest().perform(get("/client/customerDeliverySchemes").param("customerID", "1000000")).andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].id").value(1000281));
        rest().perform(get("/client/customerDeliverySchemes")).andExpect(status().isBadRequest());
    }
}
