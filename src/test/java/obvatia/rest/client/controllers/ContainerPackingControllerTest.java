package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ContainerPackingControllerTest extends ClientRestTestBase {

    /** A scanned bulk note gives itself as parent and its bin notes (the notes that it is parent of); locking takes them all to the workstation; an unknown number gives none. */
    @Test
    void scanAndLock() throws Exception {
        customer();
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID) values (1000341, 1000341, 1000000)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, BULKPACKINGNOTE_ID, PARENTPACKINGNOTE_ID) values (1000342, 1000342, 1000000, 1000341, 1000341)");
        rest().perform(get("/client/containerPacking/1000341/scan")).andExpect(status().isOk())
                .andExpect(jsonPath("$.parentPackingNote.id").value(1000341)).andExpect(jsonPath("$.binPackingNotes[0].id").value(1000342));
        rest().perform(post("/client/containerPacking/1000341/lock")).andExpect(status().isOk());
        assertEquals(2L, ((Number) value("select count(*) from PACKINGNOTE where INPROCESSATWORKSTATION_ID = 1 and PACKINGNOTE_ID in (1000341, 1000342)")).longValue());
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER) values (960040, 960040)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, PARENTPACKINGNOTE_ID) values (960041, -1, 960040)");
        rest().perform(get("/client/containerPacking/960040/scan")).andExpect(jsonPath("$.binPackingNotes[0].id").value(960041));
        rest().perform(get("/client/containerPacking/1099999/scan")).andExpect(jsonPath("$.parentPackingNote").doesNotExist());
    }
}
