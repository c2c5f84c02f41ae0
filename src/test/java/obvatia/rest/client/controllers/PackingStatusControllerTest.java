/*
 * Tests the packing status screens over delivery days, routes, customers, notes and products. Each
 * test seeds routes, route controls and packing notes for its own day, taking PN status IDs from
 * ScanTestSession.status within inTransaction. It then calls the endpoints and checks the counts,
 * quantities and weights the server derives from those rows. Delivery dates go in and come out as
 * yyyyMMdd numbers.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import java.util.List;
import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class PackingStatusControllerTest extends ClientRestTestBase {

    /** The packing status per delivery day and route; a delivery date that is no date is an error. */
    @Test
    void packingStatus() throws Exception {
        // No rows are seeded here, so only the status of the delivery days list is checked.
        rest().perform(get("/client/packingStatus/deliveryDays")).andExpect(status().isOk());
        rest().perform(get("/client/packingStatus/routeDetailsPerDeliveryDay").param("deliveryDate", "20310115")
                .param("showCompletedRoutes", "true")).andExpect(status().isOk());
        // Month 13 in this yyyyMMdd value is not a valid date, and the server answers 500, not
        // 400.
        rest().perform(get("/client/packingStatus/routeDetailsPerDeliveryDay").param("deliveryDate", "20311345").param("showCompletedRoutes", "true"))
                .andExpect(status().isInternalServerError());
    }

    /** A route of a day with two notes of two customers, one packed: the route, its customers, notes and products with their values; a customer without notes gives no row. */
    @Test
    void routeCustomersNotesAndProducts() throws Exception {
        customer();
        long open = inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "PN", "10"));
        long packed = inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "PN", "30"));
        // Note 1125071 of the fixture customer is open (PN/10), and note 1125072 of customer
        // 1125071 is packed (PN/30). Both are on route control 1125071, at stops 1 and 2.
        sql("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (1125071, 1125071, 'Second stop', 1, 'Y')",
            "insert into ROUTE (ROUTE_ID, CODE, DESCRIPTION) values (1125071, 'RS71', 'Route 71')",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (1125071, 1125071, DATE '2031-02-03')",
            "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, THEORETICALWEIGHT) values (1125071, 'RSP71', 'Weighed product', 0.5)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ROUTECONTROL_ID, STOPNUMBER, STATUS_ID) values"
                + " (1125071, 1125071, 1000000, DATE '2031-02-03', 1125071, 1, " + open + "), (1125072, 1125072, 1125071, DATE '2031-02-03', 1125071, 2, " + packed + ")",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, STANDARDAMOUNT, VARIATIONAMOUNT, DELIVEREDAMOUNT) values"
                + " (1125071, 1125071, 1125071, 1000000, 10, 2, 4), (1125072, 1125072, 1125071, 1000000, 6, 0, 6)",
            "insert into CONTAINER (CONTAINER_ID, PRIMARYID) values (1125071, 'RC1125071')",
            "insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID, GROSSWEIGHT, TAREWEIGHT) values (1125071, 1125071, 1125071, 9.2, 3)");
        // totalNotes counts both notes of the route control, and packedNotes counts only the PN/30
        // one.
        rest().perform(get("/client/packingStatus/routeDetailsPerDeliveryDay").param("deliveryDate", "20310203").param("showCompletedRoutes", "true"))
                .andExpect(status().isOk()).andExpect(jsonPath("$[0].routeControlID").value(1125071)).andExpect(jsonPath("$[0].routeCode").value("RS71"))
                .andExpect(jsonPath("$[0].deliveryDate").value(20310203)).andExpect(jsonPath("$[0].totalNotes").value(2)).andExpect(jsonPath("$[0].packedNotes").value(1));
        // The percentage is packed notes over total notes: 1 of 2 gives 50.0.
        rest().perform(get("/client/packingStatus/routeInfo").param("routeControlID", "1125071")).andExpect(jsonPath("$.percentage").value(50.0));
        // With showCompletedCustomers false, only the fixture customer is listed, because its note
        // is still open; customer 1125071's only note is packed.
        rest().perform(get("/client/packingStatus/customerRouteDetails").param("routeControlID", "1125071").param("showCompletedCustomers", "false"))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].customerName").value("Rest customer")).andExpect(jsonPath("$[0].stopNumber").value(1));
        rest().perform(get("/client/packingStatus/customerInfo").param("routeControlID", "1125071").param("customerID", "1125071"))
                .andExpect(jsonPath("$.customerNumber").value(1125071)).andExpect(jsonPath("$.packedNotes").value(1));
        // noteStatus 1 keeps one note, the open one that holds container RC1125071. Its
        // theoretical weight of 6 matches the product's 0.5 times the ordered 10 + 2.
        rest().perform(get("/client/packingStatus/notesForRoute").param("routeControlID", "1125071").param("noteStatus", "1"))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].theoreticalWeight").value(6)).andExpect(jsonPath("$[0].capturedWeight").value(6))
                .andExpect(jsonPath("$[0].products").value("RSP71")).andExpect(jsonPath("$[0].containerPrimaryID").value("RC1125071"));
        // Level 2 with a route control sums the product over both notes. Ordered is standard plus
        // variation, (10 + 2) + (6 + 0) = 18, and delivered is 4 + 6 = 10.
        rest().perform(get("/client/packingStatus/products").param("packingStatusLevel", "2").param("deliveryDate", "20310203").param("routeControlID", "1125071")
                .param("productStatus", "0")).andExpect(jsonPath("$[0].productCode").value("RSP71")).andExpect(jsonPath("$[0].sizeCode").value("RXL"))
                .andExpect(jsonPath("$[0].orderedQuantity").value(18)).andExpect(jsonPath("$[0].deliveredQuantity").value(10));
        // Customer 1125079 has no notes on the route, so the answer is 200 with an empty body, not
        // an empty JSON object.
        rest().perform(get("/client/packingStatus/customerInfo").param("routeControlID", "1125071").param("customerID", "1125079")).andExpect(status().isOk())
                .andExpect(content().string(""));
        // The reads must leave both notes of the route control in place.
        assertEquals(2L, ((Number) value("select count(*) from PACKINGNOTE where ROUTECONTROL_ID = 1125071")).longValue());
    }

    /** Two delivery days of notes on routes: each day's date as the delivery days answer it gives its route's details. */
    @Test
    void deliveryDaysGiveTheirRoutes() throws Exception {
        long open = inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "PN", "10"));
        sql("insert into ROUTE (ROUTE_ID, CODE, DESCRIPTION) values (3250031, 'R32R31', 'R32 route')",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (3250031, 3250031, DATE '2036-08-11'), (3250032, 3250031, DATE '2036-08-12')",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ROUTECONTROL_ID, STATUS_ID) values"
                + " (3250031, 3250031, 1000000, DATE '2036-08-11', 3250031, " + open + "), (3250032, 3250032, 1000000, DATE '2036-08-12', 3250032, " + open + ")");
        // The days list is read once as a string, so each day's date is taken from it rather than
        // typed in.
        String days = rest().perform(get("/client/packingStatus/deliveryDays")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        for (long routeControlID : new long[] {3250031, 3250032}) {
            // The expected number is the first day's yyyyMMdd value plus the route control's
            // offset from 3250031. So 3250031 looks up the first day and 3250032 the day after,
            // and the filter must find exactly one entry for each.
            List<Number> dates = JsonPath.read(days, "$[?(@.deliveryDate == " + (20360811 + routeControlID - 3250031) + ")].deliveryDate");
            assertEquals(1, dates.size(), days);
            // The date read from the days list is sent back exactly as it came, so the list's
            // format must be one that routeDetailsPerDeliveryDay accepts. Each day then has only
            // its own route control, with one note.
            rest().perform(get("/client/packingStatus/routeDetailsPerDeliveryDay").param("deliveryDate", String.valueOf(dates.get(0))).param("showCompletedRoutes", "true"))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].routeControlID").value(routeControlID))
                    .andExpect(jsonPath("$[0].totalNotes").value(1));
        }
        assertEquals(2L, ((Number) value("select count(*) from PACKINGNOTE where ROUTECONTROL_ID in (3250031, 3250032)")).longValue());
    }

    /** The products of a day's notes without route control (route level, no route control) leave out those of the day's routed notes. */
    @Test
    void productsOfTheNotesWithoutRouteControl() throws Exception {
        // Note 4982001 is on route control 4982001 with 5 of PS4982A. Note 4982002 has no route
        // control and 3 of PS4982B. Both are for the same day.
        sql("insert into ROUTE (ROUTE_ID, CODE, DESCRIPTION) values (4982001, 'R4982', 'Route 4982')",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (4982001, 4982001, DATE '2037-03-04')",
            "insert into PRODUCT (PRODUCT_ID, CODE) values (4982001, 'PS4982A'), (4982002, 'PS4982B')",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ROUTECONTROL_ID) values"
                + " (4982001, 4982001, 1000000, DATE '2037-03-04', 4982001), (4982002, 4982002, 1000000, DATE '2037-03-04', null)",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, STANDARDAMOUNT) values (4982001, 4982001, 4982001, 5), (4982002, 4982002, 4982002, 3)");
        // No routeControlID is sent, so at level 2 only the unrouted note's product is expected:
        // one row, PS4982B with ordered 3. The routed 5 of PS4982A is left out.
        rest().perform(get("/client/packingStatus/products").param("packingStatusLevel", "2").param("deliveryDate", "20370304").param("productStatus", "0"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].productCode").value("PS4982B"))
                .andExpect(jsonPath("$[0].orderedQuantity").value(3));
    }

    /** The notes of a customer row of a route control whose stop is null (stop -1): the customer's notes of the route control. */
    @Test
    void notesOfACustomerRowWithoutStop() throws Exception {
        long open = inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "PN", "10"));
        // The note's STOPNUMBER is left unset. stopNumber -1 in the request stands for that null
        // stop, and the note must still be found by route control and customer.
        sql("insert into ROUTE (ROUTE_ID, CODE, DESCRIPTION) values (4987250, 'R4987', 'Route 4987')",
            "insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (4987250, 4987250, DATE '2037-05-06')",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYDATE, ROUTECONTROL_ID, STATUS_ID) values (4987250, 4987250, 1000000, DATE '2037-05-06', 4987250, "
                + open + ")");
        rest().perform(get("/client/packingStatus/notesForCustomer").param("routeControlID", "4987250").param("customerID", "1000000").param("stopNumber", "-1")
                .param("noteStatus", "0")).andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].noteNumber").value(4987250));
    }
}
