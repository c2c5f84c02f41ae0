/*
 * Tests the client endpoints for a customer's delivery schemes over MockMvc against the test
 * database. Each test adds rows with sql() on top of the customer() fixture, calls the endpoint
 * through rest() and checks the JSON. The first test covers the scheme list and its required
 * customer parameter. The second covers the next delivery date, which is worked out from route
 * stops and driving dates.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;
import obvatia.rest.client.ClientRestTestBase;
import obvatia.util.ABSDateUtilsJavaScript;
import org.junit.jupiter.api.Test;

class CustomerDeliverySchemesControllerTest extends ClientRestTestBase {

    /** A customer's active delivery schemes for the date field, with their day and scheme; the customer is required. */
    @Test
    void deliverySchemes() throws Exception {
        // customer() must come first, because customer 1000000 is used by every insert and request
        // below and these inserts don't create it.
        customer();
        // Only scheme 1000281 is active, since 1000282 is 'N', so the list must have length 1. Its
        // day must answer DAYNUMBER 3, not DAY_ID 1000281.
        sql("insert into DAY (DAY_ID, CODE, DAYNUMBER) values (1000281, 'WED', 3)",
            "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (1000281, 'W2', 2)",
            "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (1000281, 1000000, 1000281, 1000281, 'Y')",
            "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (1000282, 1000000, 2, 1000281, 'N')");
        rest().perform(get("/client/customerDeliverySchemes").param("customerID", "1000000")).andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].id").value(1000281))
                .andExpect(jsonPath("$[0].day").value(3)).andExpect(jsonPath("$[0].deliveryScheme.deliverySchemeCode").value("W2"))
                .andExpect(jsonPath("$[0].deliveryScheme.frequency").value(2));
        rest().perform(get("/client/customerDeliverySchemes")).andExpect(status().isBadRequest());
    }

    /**
     * The next delivery of a delivery point from a date is the first run on or after it of a route that stops there
     * (PACK_DELIVERYBASICS.DETERMINEDELDATEROUTECLEAN), with its stop number; a point without a route has no regular delivery day.
     */
    @Test
    void nextDeliveryDate() throws Exception {
        customer();
        // The route has two driving dates: yesterday (790200) and today (790201). Asking from
        // today must pick 790201, which shows that a run on the asked date itself counts and an
        // earlier one doesn't.
        sql("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (790200, 1000000, 'R790200', 'Y')",
            "insert into ROUTE (ROUTE_ID, PLANT_ID) values (790200, 1)",
            "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, DELIVERYPOINT_ID, STOPNUMBER, ACTIVE) values (790200, 790200, 790200, 4, 'Y')",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (790200, 790200, current_date - 1)",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (790201, 790200, current_date)");
        // The delivery date is sent as the long that ABSDateUtilsJavaScript.fromDateToLong gives
        // for today's date, and plannedOutDate is compared with that same long.
        String today = String.valueOf(ABSDateUtilsJavaScript.fromDateToLong(java.sql.Date.valueOf(LocalDate.now())));
        rest().perform(get("/client/customerDeliverySchemes/nextDeliveryDate").param("customerID", "1000000").param("departmentID", "1000000")
                .param("distributionPointID", "0").param("deliveryDate", today).param("deliveryPointID", "790200")).andExpect(status().isOk())
                .andExpect(jsonPath("$.plannedOutRouteID").value(790200)).andExpect(jsonPath("$.plannedOutRouteControlID").value(790201))
                .andExpect(jsonPath("$.plannedOutRouteStopNumber").value(4)).andExpect(jsonPath("$.plannedOutDate").value(Long.parseLong(today)))
                .andExpect(jsonPath("$.regularDeliveryDay").value(true));
        // Delivery point 790299 has no ROUTESTOP row, so no route stops there and
        // regularDeliveryDay is false. The status is not checked in this call.
        rest().perform(get("/client/customerDeliverySchemes/nextDeliveryDate").param("customerID", "1000000").param("departmentID", "1000000")
                .param("distributionPointID", "0").param("deliveryDate", today).param("deliveryPointID", "790299"))
                .andExpect(jsonPath("$.regularDeliveryDay").value(false));
    }
}
