/*
 * Builds a plant with statuses, a route and a route control driving the next day, then closes the
 * truck load in a plant session and checks the rows left behind. The first test loads one note and
 * leaves one unloaded, the second checks the left-behind counts for a truck with a capacity, and
 * the third calls the REST endpoint that lists other notes sharing a container. The value helper
 * returns the first column of the first row.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.rest.client.dtos.truckload.TruckLoadCloseResponseDTO;

import org.junit.jupiter.api.Test;

/** Closing a truck load (the truck load client's close): notes not loaded leave the route, the loaded ones get a consignment note. */
class TruckLoadCloseProcessesTest extends DeliveryTestData {

    private static final long PLANT = 700120;

    /**
     * Returns null rather than throwing when the query finds no row, so a missing row makes the
     * comparing assertion fail.
     */
    private static String value(String sql) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        });
    }

    @Test
    void loadedNotesGetAConsignmentNoteAndTheOthersLeaveTheRoute() throws Exception {
        createPlantAndCustomer(PLANT);
        // The returned status ID is given to both packing notes below; the results of the other
        // two setup calls are not used here.
        long processed = status("PN", "30", 700090);
        status("CN", "10", 700101);
        stays(2, 61, 700095);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("update CUSTOMER set CONSIGNMENTNOTELEVEL = 1 where CUSTOMER_ID = " + PLANT);
            st.executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, CODE) values (700120, 700120, 12, 'R12')");
            // The driving date is tomorrow, matching the delivery date of both notes.
            st.executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (700120, 700120, current_date + 1)");
            String note = "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID, ORIGIN, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, ROUTECONTROL_ID,"
                    + " STOPNUMBER, DELIVERYDATE, TRUCKLOADTIMESTAMP, TIMESTAMP) values ";
            // Note 700121 has a truck load timestamp and note 700122 has none; this is the only
            // difference between the two notes, so it alone decides which one counts as loaded.
            st.executeUpdate(note + "(700121, 700121, " + processed + ", 1, 700120, 700120, 700120, 1, current_date + 1, current_timestamp, current_timestamp)");
            st.executeUpdate(note + "(700122, 700122, " + processed + ", 1, 700120, 700120, 700120, 1, current_date + 1, null, current_timestamp)");
            return null;
        });

        // The response is returned out of the lambda as the result of inTransaction, and the
        // session is ended in finally even if the close throws.
        TruckLoadCloseResponseDTO response = inTransaction(con -> {
            startSession(PLANT);
            try {
                return context.getBean(TruckLoadCloseProcesses.class).closeTruckLoad(700120);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });

        // Exactly one consignment note number is returned, for the single loaded note.
        assertEquals(1, response.getConsNoteNumberList().size());
        // The reported number must equal the one on the consignment note now linked to note
        // 700121.
        assertEquals(String.valueOf(response.getConsNoteNumberList().get(0)), value("select CN.CONSIGNMENTNOTENUMBER from PACKINGNOTE PN"
                + " join CONSIGNMENTNOTE CN on CN.CONSIGNMENTNOTE_ID = PN.CONSIGNMENTNOTE_ID where PN.PACKINGNOTE_ID = 700121"));
        // The unloaded note has lost its route control and has no consignment note; nvl maps both
        // nulls to 0, which gives "0|0".
        assertEquals("0|0", value("select nvl(ROUTECONTROL_ID, 0) || '|' || nvl(CONSIGNMENTNOTE_ID, 0) from PACKINGNOTE where PACKINGNOTE_ID = 700122"));
    }

    /** A truck of 10 containers with nothing left behind: no container counts as left behind beyond its capacity. */
    @Test
    void nothingLeftBehindCountsNoContainerBeyondTheTrucksCapacity() throws Exception {
        // The ID 4961000 serves as plant, truck, route and route control ID.
        createPlantAndCustomer(4961000);
        long processed = status("PN", "30", 4961090);
        status("CN", "10", 4961091);
        stays(2, 61, 4961092);
        inTransaction(con -> {
            var st = con.createStatement();
            // MAXCONTAINERS 10 gives the route's truck its capacity.
            st.executeUpdate("insert into TRUCK (TRUCK_ID, CODE, MAXCONTAINERS) values (4961000, 'T1', 10)");
            st.executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, CODE, TRUCK_ID) values (4961000, 4961000, 13, 'R13', 4961000)");
            st.executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (4961000, 4961000, current_date + 1)");
            // The single note has a truck load timestamp, so nothing on the route is left behind.
            st.executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID, ORIGIN, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, ROUTECONTROL_ID,"
                    + " STOPNUMBER, DELIVERYDATE, TRUCKLOADTIMESTAMP, TIMESTAMP) values (4961001, 4961001, " + processed + ", 1, 4961000, 4961000, 4961000, 1,"
                    + " current_date + 1, current_timestamp, current_timestamp)");
            return null;
        });

        inTransaction(con -> {
            startSession(4961000);
            try {
                return context.getBean(TruckLoadCloseProcesses.class).closeTruckLoad(4961000);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        });

        // Both left-behind counts in the route control's extra info row must be zero; if no such
        // row exists, value returns null and the assertion fails.
        assertEquals("0|0", value("select NRCONTLEFTBEHINDBELOWMAX || '|' || NRCONTLEFTBEHINDEXCEEDINGMAX from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 4961000"));
    }

    /** The other notes on the containers of notes to be moved (the truck load client's question): per container ID code. */
    @Test
    void otherNotesOnTheContainersAreListedPerContainer() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // Notes 930601 and 930602 both get linked to this one container through
            // PACKINGNOTECONTAINER.
            st.executeUpdate("insert into CONTAINER (CONTAINER_ID, PRIMARYID) values (930600, 'C930600')");
            for (long id : new long[] { 930601, 930602 }) {
                st.executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, ROUTECONTROL_ID, DELIVERYDATE) values (" + id + ", " + id + ", 930600, current_date)");
                st.executeUpdate("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID) values (" + id + ", " + id + ", 930600)");
            }
            return null;
        });

        // Asking about note 930601 must return the other note on its container, 930602, at index 0
        // of the list keyed by the container's primary ID C930600.
        rest().perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get("/client/truckLoad/additionalNotesAndContainers")
                .param("packingNoteIDList", "930601")).andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath("$.packingNoteListByContainer.C930600[0].id").value(930602));
    }
}
