/*
 * Checks the gateway's automated route-document endpoints: the status of a route control's
 * documents, and the request to put up documents. Each test inserts a route and route control in
 * one transaction, then posts plant code, route number and driving date, the date written as an
 * eight-digit year-month-day number. Put-up requests are refused with 412 and a code when there is
 * no route control for the date, or when the route control has no stop of a business unit of the
 * plant. An accepted request answers OK at once, and the queue row appears later from a worker
 * thread, so the second test polls for it.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The status of a route's documents for the gateway (AutomatedRouteDocumentGeneratorController). */
class AutomatedRouteDocumentGeneratorControllerTest extends AbsServerTestBase {

    @Test
    void statusOfTheRouteControlIsReported() throws Exception {
        // The lambda's return value is what inTransaction returns; only the last insert's count is
        // passed back.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) values (1200070, 1, 1200070, 'Gw doc route')");
            // Packing status 2 on the route control is the value the status answer must report.
            return con.createStatement().executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, CODE, DRIVINGDATE, PACKINGSTATUS, TIMESTAMP) "
                    + "values (1200070, 1200070, 1, 'GWRD', DATE '2091-03-02', 2, CURRENT_TIMESTAMP)");
        });
        var status = rest().perform(post("/gateway/automatedRouteDocuments/status").contentType(MediaType.APPLICATION_JSON)
                .content("{\"plantCode\":\"P1\",\"routeNumber\":1200070,\"drivingDate\":20910302}")).andReturn().getResponse();
        // The response body is the failure message, to show the server's reason.
        assertEquals(200, status.getStatus(), status.getContentAsString());
        // putUpDocStatus in the answer is the route control's PACKINGSTATUS of 2.
        assertTrue(status.getContentAsString().contains("\"putUpDocStatus\":2"), status.getContentAsString());
        // a route that has no route control that day
        var none = rest().perform(post("/gateway/automatedRouteDocuments/status").contentType(MediaType.APPLICATION_JSON)
                .content("{\"plantCode\":\"P1\",\"routeNumber\":1200070,\"drivingDate\":20910303}")).andReturn().getResponse();
        // Only an error status of 400 or above is required, not a specific code.
        assertTrue(none.getStatus() >= 400, none.getContentAsString());
        // put-up documents: a date without route control, then a route control without stops of a business unit of the plant
        var noRouteControl = rest().perform(post("/gateway/automatedRouteDocuments/putupdocs").contentType(MediaType.APPLICATION_JSON)
                .content("{\"plantCode\":\"P1\",\"routeNumber\":1200070,\"drivingDate\":20910303}")).andReturn().getResponse();
        // No route control on that date gives 412 with code RSC017.
        assertTrue(noRouteControl.getStatus() == 412 && noRouteControl.getContentAsString().contains("RSC017"), noRouteControl.getContentAsString());
        var noStops = rest().perform(post("/gateway/automatedRouteDocuments/putupdocs").contentType(MediaType.APPLICATION_JSON)
                .content("{\"plantCode\":\"P1\",\"routeNumber\":1200070,\"drivingDate\":20910302}")).andReturn().getResponse();
        // A route control with no stops gives 412 with code RSC015.
        assertTrue(noStops.getStatus() == 412 && noStops.getContentAsString().contains("RSC015"), noStops.getContentAsString());
    }

    @Test
    void putUpDocumentsOfARouteControlAreQueuedAndProcessed() throws Exception {
        inTransaction(con -> {
            // The customer's default business unit is 1, so its stop counts as a stop of a
            // business unit of the plant.
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID) values (970070, 970070, 'GW doc customer', 1)");
            con.createStatement().executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, DESCRIPTION) values (970070, 1, 970070, 'Gw doc route 2')");
            con.createStatement().executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, CODE, DRIVINGDATE, PACKINGSTATUS, TIMESTAMP) "
                    + "values (970070, 970070, 1, 'GWRE', DATE '2091-03-04', 3, CURRENT_TIMESTAMP)");
            // One stop on the route control, which is what the put-up request needs to be
            // accepted.
            return con.createStatement().executeUpdate("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (970070, 970070, 970070, 1, 0)");
        });
        var started = rest().perform(post("/gateway/automatedRouteDocuments/putupdocs").contentType(MediaType.APPLICATION_JSON)
                .content("{\"plantCode\":\"P1\",\"routeNumber\":970070,\"drivingDate\":20910304}")).andReturn().getResponse();
        // errorCode OK only means the request was accepted; the documents are made later.
        assertTrue(started.getContentAsString().contains("\"errorCode\":\"OK\""), started.getContentAsString());
        // the generation runs on a worker thread: its queue row of put-up documents (type 1)
        int queued = 0;
        // Up to 50 checks 200 ms apart, about ten seconds in all, stopping early once the queue
        // row is there.
        for (int i = 0; i < 50 && queued == 0; i++) {
            Thread.sleep(200);
            queued = inTransaction(con -> {
                var rs = con.createStatement().executeQuery("select count(*) from ROUTEDOCUMENTGENERATIONQ where ROUTECONTROL_ID = 970070 and DOCUMENTTYPE = 1");
                rs.next();
                return rs.getInt(1);
            });
        }
        // Exactly one queue row of type 1 for this route control. Zero means the worker did not
        // queue it in time.
        assertEquals(1, queued);
    }
}
