/*
 * Checks the gateway's route control listing and stop endpoints. Each test inserts a route and its
 * route control in one transaction, then reads them back with GET through rest() and matches the
 * JSON text. The listing is filtered by driving date and plant code, and a month of 13 in the date
 * is refused with 400.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;

/** Route controls of a driving date through the gateway (RouteControlController, PDRouteControlRest). */
class RouteControlControllerTest extends AbsServerTestBase {

    @Test
    void routeControlOfTheDrivingDateAndPlantIsListed() throws Exception {
        // The route is on plant 1 with packing status 2; the listing below must find it by plant
        // code P1 from its own driving date.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) values (1200060, 1, 1200060, 'Gw route')");
            return con.createStatement().executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, CODE, DRIVINGDATE, PACKINGSTATUS, TIMESTAMP) "
                    + "values (1200060, 1200060, 'GWRC', DATE '2091-03-01', 2, CURRENT_TIMESTAMP)");
        });
        // Both the control's code and its route's description must appear, so the answer carries
        // route data with each control.
        String list = rest().perform(get("/gateway/routeControls?fromDrivingDate=2091-03-01&plantCode=P1")).andReturn().getResponse().getContentAsString();
        assertTrue(list.contains("GWRC") && list.contains("Gw route"), list);
        // another plant's route controls only
        String other = rest().perform(get("/gateway/routeControls?fromDrivingDate=2091-03-01&plantCode=NOPLANT")).andReturn().getResponse().getContentAsString();
        // An unknown plant code must not return this route control; only its absence is checked,
        // not the status.
        assertTrue(!other.contains("GWRC"), other);
        // a driving date that is no date
        assertEquals(400, rest().perform(get("/gateway/routeControls?fromDrivingDate=2091-13-01")).andReturn().getResponse().getStatus());
    }

    @Test
    void stopsOfTheRouteControlNameTheirCustomer() throws Exception {
        // A customer, a route with its route control, and stop 4 of that control for the customer.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (970060, 970060, 'GW stop customer')");
            con.createStatement().executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) values (970060, 1, 970060, 'Gw stop route')");
            con.createStatement().executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, CODE, DRIVINGDATE, TIMESTAMP) values (970060, 970060, 'GWST', DATE '2091-03-05', CURRENT_TIMESTAMP)");
            // a stop keeps its customer in CUSTOMER_LINK_ID (PDStop)
            return con.createStatement().executeUpdate("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS, TIMESTAMP) values (970060, 970060, 970060, 4, 1, CURRENT_TIMESTAMP)");
        });
        // Stops are found by driving date, plant code and route number together; the answer must
        // show stop number 4 and customer number 970060.
        String stops = rest().perform(get("/gateway/routeControls/stops?drivingDate=2091-03-05&plantCode=P1&routeNumber=970060")).andReturn().getResponse().getContentAsString();
        assertTrue(stops.contains("\"stopNumber\":4") && stops.contains("\"customerNumber\":970060"), stops);
    }
}
