/*
 * Runs one batch through its life: create it for a cart, process a soil scan read into it, then
 * delete it. The ID returned by the create call is used in every later path and query. A dialog
 * code without multi-read must fail, and a second delete of the same batch must fail too.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class MultiReadScanBatchControllerTest extends ClientRestTestBase {

    /**
     * A batch of the session's workstation and business unit (with its cart) is created, the known items read in a
     * soil scan are processed in it (not for a dialog that has no multi-read), and it is removed; an unknown batch can't be removed.
     */
    @Test
    void createAndDeleteBatch() throws Exception {
        // The create endpoint answers with the new batch ID as bare text, so it is parsed directly
        // as a long.
        long id = Long.parseLong(rest().perform(post("/client/multiReadScanBatch").contentType(MediaType.APPLICATION_JSON).content("{\"cartID\":1100060}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        // Workstation, business unit and cart joined: "1-1-1100060" shows the session's
        // workstation 1 and unit 1 were stored with the posted cart.
        assertEquals("1-1-1100060", value("select WORKSTATION_ID || '-' || BUSINESSUNIT_ID || '-' || CART_ID from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = " + id));
        // Only RS-MR-60 is seeded, so of the two reads in the batch below, only one is a known
        // item.
        sql("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID) values (1100060, 'RS-MR-60', 1)");
        // A template where formatted fills in the dialog code; sub-batch 1, operation type 3, with
        // one known and one unknown read.
        String reads = "{\"dialogCode\":\"%s\",\"subBatchNumber\":1,\"operationType\":3,\"scanEvents\":[{\"idCode\":\"RS-MR-60\"},{\"idCode\":\"RS-NONE\"}]}";
        // With the MultireadSoilScan dialog, processing returns procedure result 0.
        rest().perform(post("/client/multiReadScanBatch/" + id + "/validateAndProcessBatch").contentType(MediaType.APPLICATION_JSON).content(reads.formatted("MultireadSoilScan")))
                .andExpect(jsonPath("$.multireadProcedureResult").value(0));
        // The single contents row belongs to the known item; the unknown code RS-NONE added no row
        // of its own.
        assertEquals(1100060L, ((Number) value("select UNIQUEITEM_ID from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = " + id)).longValue());
        // RS-NONE as dialog code names a dialog without multi-read, and the call fails with 500.
        rest().perform(post("/client/multiReadScanBatch/" + id + "/validateAndProcessBatch").contentType(MediaType.APPLICATION_JSON).content(reads.formatted("RS-NONE")))
                .andExpect(status().isInternalServerError());
        // The contents are removed by SQL first, so the delete endpoint runs on a batch that has
        // no contents.
        sql("delete from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = " + id);
        rest().perform(delete("/client/multiReadScanBatch/" + id)).andExpect(status().isOk());
        // A count of zero shows the batch row itself is gone.
        assertEquals(0L, ((Number) value("select count(*) from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = " + id)).longValue());
        // Deleting the same batch again fails with 500 rather than 404.
        rest().perform(delete("/client/multiReadScanBatch/" + id)).andExpect(status().isInternalServerError());
    }
}
