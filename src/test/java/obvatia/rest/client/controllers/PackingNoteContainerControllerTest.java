/*
 * Tests two kinds of container endpoint on packing notes. The first checks whether a container
 * sits on another note in process or on a processed note. The second adds quantities to a note
 * container. Status IDs come from ScanTestSession.status inside inTransaction, so the notes refer
 * to real STATUS rows of type PN.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.springframework.http.MediaType;
import org.junit.jupiter.api.Test;

class PackingNoteContainerControllerTest extends ClientRestTestBase {

    /** A container is on another packing note in process (PN/20) and not on a processed one (PN/30); the packing note is required. */
    @Test
    void containerOnOtherNote() throws Exception {
        customer();
        // The ID of status PN/20 is fetched here and spliced into the insert below, because the
        // STATUS_ID column needs the number, not the code.
        long inProcess = inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "PN", "20"));
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID) values (1000311, 'RC1000311', 1)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID) values (1000311, 1000311, " + inProcess + ")",
            "insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID) values (1000311, 1000311, 1000311)");
        // Asked with note 1000312, the container's note 1000311 is a different one, so the answer
        // is true. Asked with 1000311 itself, the only note holding the container is the asked
        // one, so the answer is false.
        rest().perform(get("/client/packingNoteContainers/1000311/existsPackingNoteContainerOnDifferentPackingNote").param("packingNoteID", "1000312"))
                .andExpect(status().isOk()).andExpect(jsonPath("$").value(true));
        rest().perform(get("/client/packingNoteContainers/1000311/existsPackingNoteContainerOnDifferentPackingNote").param("packingNoteID", "1000311"))
                .andExpect(jsonPath("$").value(false));
        // The answer is false because the container's only note has status 20, not a processed
        // status.
        rest().perform(get("/client/packingNoteContainers/1000311/existsProcessedPackingNoteContainer")).andExpect(jsonPath("$").value(false));
        rest().perform(get("/client/packingNoteContainers/1000311/existsPackingNoteContainerOnDifferentPackingNote")).andExpect(status().isBadRequest());
    }

    /** Further bundles of a line go into the note container it already has: its quantity becomes the line's delivered amount (4 + 6), not that added onto the stored 4. */
    @Test
    void addingBundlesOfALineToItsContainerKeepsTheLineAmount() throws Exception {
        // The line delivered 10 and already has 4 of it in container 4955001. Posting the line ID
        // must set the container quantity to 10, the line's full amount, where adding would give
        // 14.
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER) values (4955001, 4955001)",
            "insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID) values (4955001, 4955001)",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, DELIVEREDAMOUNT) values (4955001, 4955001, 10)",
            "insert into PACKINGNOTECONTAINERQTY (PACKINGNOTECONTAINERQTY_ID, PACKINGNOTELINE_ID, PACKINGNOTECONTAINER_ID, DELIVEREDQTY) values (4955001, 4955001, 4955001, 4)");
        rest().perform(post("/client/packingNoteContainers/4955001/addPackingNoteContainerQuantity").contentType(MediaType.APPLICATION_JSON).content("[4955001]"))
                .andExpect(status().isOk());
        assertEquals(10L, count("select DELIVEREDQTY from PACKINGNOTECONTAINERQTY where PACKINGNOTECONTAINERQTY_ID = 4955001"));
    }
}
