/*
 * Tests two confirm container packing endpoints: a GET that returns a packing note with its
 * weighing details, and a POST that parks notes for an employee. Rows are seeded with SQL and the
 * calls go through MockMvc. Results are checked in the JSON and, for parking, in the PACKINGNOTE
 * row.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ConfirmContainerPackingControllerTest extends ClientRestTestBase {

    /** A packing note's details with its containers and lines' weighing details; an unknown note gives none. */
    @Test
    void packingNoteDetails() throws Exception {
        customer();
        // The note has one line for product 1000000, so packingNoteWithoutLines is false;
        // theoreticalWeightDefinedForAllProducts is expected to be false for that product.
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID) values (1000351, 1000351, 1000000)",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) values (1000351, 1000351, 1000000, 1000000, 2, 2)");
        rest().perform(get("/client/confirmContainerPacking/1000351/packingNoteAndWeighingDetails")).andExpect(status().isOk())
                .andExpect(jsonPath("$.packingNote.id").value(1000351)).andExpect(jsonPath("$.packingNoteWithoutLines").value(false))
                .andExpect(jsonPath("$.theoreticalWeightDefinedForAllProducts").value(false));
        // An unknown ID still returns a body; only its packingNote key is absent.
        rest().perform(get("/client/confirmContainerPacking/1099999/packingNoteAndWeighingDetails")).andExpect(jsonPath("$.packingNote").doesNotExist());
    }

    /** Parked notes are no longer in process at a workstation and keep the employee who parked them. */
    @Test
    void parkPackingNotes() throws Exception {
        // Only the workstation is set, so parking has to clear it and fill in PARKEDBYEMPLOYEE_ID.
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, INPROCESSATWORKSTATION_ID) values (960030, 960030, 960030)");
        rest().perform(post("/client/confirmContainerPacking/parkPackingNotes").contentType(MediaType.APPLICATION_JSON)
                .content("{\"packingNotes\":[{\"id\":960030}],\"employeeID\":960031}")).andExpect(status().isOk());
        // nvl turns a cleared workstation into the text null, so one string checks both columns.
        // 'null-960031' means no workstation, and employee 960031 from the request body.
        assertEquals("null-960031", value("select nvl(to_char(INPROCESSATWORKSTATION_ID), 'null') || '-' || PARKEDBYEMPLOYEE_ID from PACKINGNOTE where PACKINGNOTE_ID = 960030"));
    }
}
