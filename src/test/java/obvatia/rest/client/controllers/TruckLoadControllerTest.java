/*
 * Exercises the truck load endpoints on rows inserted per test: a route control, a packing note
 * and the packing note's consignment note. One test reads the route's consignment note IDs and its
 * partial load count, and checks that the route parameter is required. The other posts a packing
 * note to be unlinked and reads its route column back.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class TruckLoadControllerTest extends ClientRestTestBase {

    /** The consignment notes of a route's packing notes and its partially loaded notes; the route is required. */
    @Test
    void routeConsignmentNotes() throws Exception {
        customer();
        // The packing note links route 1000271 to consignment note 1000271, and the listing below
        // follows that link.
        sql("insert into ROUTECONTROL (ROUTECONTROL_ID) values (1000271)",
            "insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER) values (1000271, 1000271)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, ROUTECONTROL_ID, CONSIGNMENTNOTE_ID) values (1000271, 1000271, 1000271, 1000271)");
        // The answer is a list of consignment note IDs, so its first element is the ID itself
        // rather than an object.
        rest().perform(get("/client/truckLoad/consignmentNotes").param("routeControlID", "1000271")).andExpect(status().isOk())
                .andExpect(jsonPath("$[0]").value(1000271));
        rest().perform(get("/client/truckLoad/numberOfPartiallyLoadedNotes").param("routeControlID", "1000271")).andExpect(jsonPath("$").value(0));
        // Leaving out routeControlID gives 400, not an empty list.
        rest().perform(get("/client/truckLoad/consignmentNotes")).andExpect(status().isBadRequest());
    }

    /** A packing note taken off its route leaves route and stop; the route's moved-out count follows. */
    @Test
    void packingNoteIsUnlinkedFromItsRoute() throws Exception {
        customer();
        sql("insert into ROUTECONTROL (ROUTECONTROL_ID) values (997011)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, ROUTECONTROL_ID, STOP_ID, DELIVERYPOINT_ID) values (997011, 997011, 997011, 997011, 1000000)");
        rest().perform(post("/client/truckLoad/unlinkPackingNotesFromRoute").param("packingNoteIDList", "997011")).andExpect(status().isOk());
        // A null ROUTECONTROL_ID is the only effect asserted; STOP_ID is not read back.
        assertNull(value("select ROUTECONTROL_ID from PACKINGNOTE where PACKINGNOTE_ID = 997011"));
    }
}
