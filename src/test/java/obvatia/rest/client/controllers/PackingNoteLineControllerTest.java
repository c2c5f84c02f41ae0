package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class PackingNoteLineControllerTest extends ClientRestTestBase {

    /** The lines of a packing note; the packing note is required. */
    @Test
    void packingNoteLines() throws Exception {
        customer();
        sql("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DISTRIBUTIONPOINT_ID, DELIVERYDATE) values (1000301, 1000301, 1000000, current_date)",
            "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, TOBEDELIVEREDAMOUNT, DELIVEREDAMOUNT) values (1000301, 1000301, 1000000, 1000000, 5, 3)");
        rest().perform(get("/client/packingNoteLines").param("packingNoteID", "1000301")).andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].id").value(1000301));
        rest().perform(get("/client/packingNoteLines")).andExpect(status().isBadRequest());
    }
}
