/*
 * Tests packing note lines in three ways. It reads a note's lines with their product, size and
 * scan data. It builds the product to add from its IDs. It stores new lines posted as JSON.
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

class PackingNoteLineControllerTest extends ClientRestTestBase {

    /** The lines of a packing note, with their scanned quantity and whether scans are linked to them, and a product to add with its size and finishing method; the packing note is required. */
    @Test
    void packingNoteLines() throws Exception {
        customer();
        // The line stores SCANNEDQTY 4 while only one UNIQUEITEM points at it, so scannedQty 4
        // shows that the stored column is what gets answered. That one item is what makes
        // linkedScans true.
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYDATE) values (1000301, 1000301, 1000000, current_date)",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT, SCANNEDQTY) values (1000301, 1000301, 1000000, 1000000, 5, 3, 4)",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, BUSINESSUNIT_ID, PACKINGNOTELINE_ID) values (960020, 'R960020', 1000000, 1, 1000301)");
        rest().perform(get("/client/packingNoteLines").param("packingNoteID", "1000301")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].id").value(1000301))
                .andExpect(jsonPath("$[0].scannedQty").value(4)).andExpect(jsonPath("$[0].linkedScans").value(true))
                .andExpect(jsonPath("$[0].product.code").value("RESTPR")).andExpect(jsonPath("$[0].sizeDefinition.code").value("RXL"));
        // packingNoteProduct takes no packing note. It turns the three fixture IDs 1000000 into
        // their objects RESTPR, RXL and RFOLD.
        rest().perform(get("/client/packingNoteLines/packingNoteProduct").param("productID", "1000000").param("sizeDefinitionID", "1000000")
                .param("finishingMethodID", "1000000")).andExpect(jsonPath("$.product.code").value("RESTPR"))
                .andExpect(jsonPath("$.sizeDefinition.code").value("RXL")).andExpect(jsonPath("$.finishingMethod.code").value("RFOLD"));
        rest().perform(get("/client/packingNoteLines")).andExpect(status().isBadRequest());
    }

    /** Lines added to a packing note are stored on it with their product's packing sequence. */
    @Test
    void createPackingNoteLines() throws Exception {
        customer();
        // The note is made with a TIMESTAMP, and fixture product 1000000 gets PACKINGSEQUENCE 7 so
        // the test can check that the created line carries it.
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYDATE, TIMESTAMP) values (1000302, 1000302, 1000000, current_date, current_timestamp)",
            "update PRODUCT set PACKINGSEQUENCE = 7 where PRODUCT_ID = 1000000");
        // The body is a JSON array of lines that name product, size and finishing method by ID
        // only. The answer holds the note with its lines, one line after this post.
        rest().perform(post("/client/packingNoteLines").param("packingNoteID", "1000302").contentType(MediaType.APPLICATION_JSON)
                .content("[{\"product\":{\"id\":1000000},\"sizeDefinition\":{\"id\":1000000},\"finishingMethod\":{\"id\":1000000},\"toBeDeliveredAmount\":3}]"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.packingNoteLines.length()").value(1));
        // Concatenating both columns checks the posted amount 3 and the product's sequence 7 in
        // one query. The note's single line makes the value unique.
        assertEquals("3/7", value("select TOBEDELIVEREDAMOUNT || '/' || PACKINGSEQUENCE from PACKINGNOTELINE where PACKINGNOTE_ID = 1000302"));
    }
}
