package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class PackingNoteContainerControllerTest extends ClientRestTestBase {

    /** A container is on another packing note in process (PN/20) and not on a processed one (PN/30); the packing note is required. */
    @Test
    void containerOnOtherNote() throws Exception {
        customer();
        long inProcess = inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "PN", "20"));
        sql("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID) values (1000311, 'RC1000311', 1)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID) values (1000311, 1000311, " + inProcess + ")",
            "insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, CONTAINER_ID) values (1000311, 1000311, 1000311)");
        rest().perform(get("/client/packingNoteContainers/1000311/existsPackingNoteContainerOnDifferentPackingNote").param("packingNoteID", "1000312"))
                .andExpect(status().isOk()).andExpect(jsonPath("$").value(true));
        rest().perform(get("/client/packingNoteContainers/1000311/existsPackingNoteContainerOnDifferentPackingNote").param("packingNoteID", "1000311"))
                .andExpect(jsonPath("$").value(false));
        rest().perform(get("/client/packingNoteContainers/1000311/existsProcessedPackingNoteContainer")).andExpect(jsonPath("$").value(false));
        rest().perform(get("/client/packingNoteContainers/1000311/existsPackingNoteContainerOnDifferentPackingNote")).andExpect(status().isBadRequest());
    }
}
