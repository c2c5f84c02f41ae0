/*
 * Checks that a PATCH of route stop times through the gateway updates both the route stop rows and
 * the opening hours of their delivery points. The test seeds a route driving on day number 6 with
 * two stops, sends one valid batch and one refused batch, and only then reads the database, so the
 * checks also show that the refused batch stored nothing.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Times of route stops through the gateway (RouteStopController, RouteStopRestService). */
class RouteStopControllerTest extends AbsServerTestBase {

    @Test
    void stopTimesAndOpeningHoursOfTheDeliveryPointsAreChanged() throws Exception {
        inTransaction(con -> {
            // Day number 6 is inserted only when missing, so an existing day row with that number
            // is reused.
            con.createStatement().executeUpdate("insert into DAY (DAY_ID, CODE, DAYNUMBER) select 4380011, 'A38', 6 from DUAL where not exists (select 1 from DAY where DAYNUMBER = 6)");
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (4380011, 4380011, 'A38 stop customer', 1)");
            con.createStatement().executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (4380011, 4380011, 'A38DP1', 'Y'), (4380012, 4380011, 'A38DP2', 'Y')");
            // min(DAY_ID) picks exactly one day row even when several have day number 6, whether
            // the seeded one or one already present.
            con.createStatement().executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DRIVINGDAY_ID) select 4380011, 1, 4380011, min(DAY_ID) from DAY where DAYNUMBER = 6");
            // the stops as the program keeps them: active up to the ABS max date
            return con.createStatement().executeUpdate("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, DELIVERYPOINT_ID, STOPNUMBER, ACTIVE, DATEACTIVE, DATEINACTIVE) values "
                    + "(4380011, 4380011, 4380011, 4380011, 1, 'Y', DATE '2020-01-01', DATE '9999-12-31'), (4380012, 4380011, 4380011, 4380012, 2, 'Y', DATE '2020-01-01', DATE '9999-12-31')");
        });
        // %s receives each stop's own fields, while plant, day number and route number are shared
        // by both stops.
        String stop = "{\"plantCode\":\"P1\",\"dayNumber\":6,\"routeNumber\":4380011,%s}";
        // the first stop by its customer, the second by its number alone
        var changed = gateway().perform(patch("/gateway/routeStops/times").contentType(MediaType.APPLICATION_JSON).content("{\"routeStopTime\":["
                + stop.formatted("\"customerNumber\":4380011,\"stopNumber\":1,\"openingHours\":\"07:30\",\"closingHours\":\"16:00\",\"travelMinutes\":12,\"serviceMinutes\":5") + ","
                + stop.formatted("\"stopNumber\":2,\"openingHours\":\"08:15\",\"travelMinutes\":20") + "]}")).andReturn().getResponse();
        // The second stop sends no closing hour and no service minutes; the checks below expect
        // its service minutes to be 0.
        assertEquals(200, changed.getStatus(), changed.getContentAsString());
        // closing before opening
        var wrong = gateway().perform(patch("/gateway/routeStops/times").contentType(MediaType.APPLICATION_JSON).content("{\"routeStopTime\":["
                + stop.formatted("\"customerNumber\":4380011,\"stopNumber\":1,\"openingHours\":\"17:00\",\"closingHours\":\"16:00\"") + "]}")).andReturn().getResponse();
        // Opening at 17:00 after closing at 16:00 is answered with 412 and RSC009.
        assertTrue(wrong.getStatus() == 412 && wrong.getContentAsString().contains("RSC009"), wrong.getContentAsString());

        // This runs after the refused batch, so stop 4380011 must still have 12 travel and 5
        // service minutes from the first batch.
        assertEquals(1, count("select count(*) from ROUTESTOP where ROUTESTOP_ID = 4380011 and TRAVELMINUTES = 12 and SERVICEMINUTES = 5"));
        assertEquals(1, count("select count(*) from ROUTESTOP where ROUTESTOP_ID = 4380012 and TRAVELMINUTES = 20 and SERVICEMINUTES = 0"));
        // The join on DRIVINGDAY_ID checks that the hours are stored for the route's driving day.
        // %d takes the delivery point and %s the hour condition.
        String hours = "select count(*) from DELIVERYPOINTOPENINGHOUR H join ROUTE R on R.DRIVINGDAY_ID = H.DAY_ID where R.ROUTE_ID = 4380011 and H.DELIVERYPOINT_ID = %d and %s";
        // Still 07:30 to 16:00, not the refused 17:00.
        assertEquals(1, count(hours.formatted(4380011, "H.OPENINGHOUR = TIME '07:30:00' and H.CLOSINGHOUR = TIME '16:00:00'")));
        // Only the second point's opening hour is checked, since no closing hour was sent for it.
        assertEquals(1, count(hours.formatted(4380012, "H.OPENINGHOUR = TIME '08:15:00'")));
    }
}
