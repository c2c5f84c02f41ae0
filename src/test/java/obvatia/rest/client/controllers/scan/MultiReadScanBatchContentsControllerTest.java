/*
 * Checks the multi-read batch contents endpoints: listing a batch's rows by batch ID, and the
 * PATCH that hands rows back for an OR pack. The second test posts the GET response back
 * unchanged, so the list's JSON must be accepted as the update's body; the third test sends a row
 * ID that has no row.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class MultiReadScanBatchContentsControllerTest extends ClientRestTestBase {

    /** The contents of a batch in the order read; the batch ID is required. */
    @Test
    void batchContents() throws Exception {
        // Two content rows are inserted in ID order, 1100070 then 1100071; their item IDs point to
        // no seeded items.
        sql("insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID) values (1100070, 1)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID) values (1100070, 1100070, 1100071)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID) values (1100071, 1100070, 1100072)");
        // The second element must be row 1100071, the one inserted second.
        rest().perform(get("/client/multiReadScanBatchContents").param("multiReadScanBatchID", "1100070"))
                .andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[1].id").value(1100071));
        // Leaving out the multiReadScanBatchID parameter gives 400.
        rest().perform(get("/client/multiReadScanBatchContents")).andExpect(status().isBadRequest());
    }

    /** A read's product and size come with their codes; the rows handed back to the OR pack update keep their read code and exception reason. */
    @Test
    void orPackContentsKeepTheirReads() throws Exception {
        // One content row with a product, size, read code W3-READ and exception reason, all with
        // ID 3700000.
        sql("insert into PRODUCT (PRODUCT_ID, CODE) values (3700000, 'W3P')",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (3700000, 'W3S')",
            "insert into MULTIREADEXCEPTIONREASON (MULTIREADEXCEPTIONREASON_ID, CODE) values (3700000, 'W3X')",
            "insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID) values (3700000, 1)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, PRODUCT_ID, SIZEDEFINITION_ID, IDCODE, MULTIREADEXCEPTIONREASON_ID)"
                    + " values (3700000, 3700000, 3700000, 3700000, 'W3-READ', 3700000)");
        // The response text is kept so it can be sent back unchanged as the PATCH body.
        String contents = rest().perform(get("/client/multiReadScanBatchContents").param("multiReadScanBatchID", "3700000"))
                .andExpect(jsonPath("$[0].product.code").value("W3P")).andExpect(jsonPath("$[0].sizeDefinition.code").value("W3S"))
                .andReturn().getResponse().getContentAsString();
        // The body is the list just read, so the update receives the same rows with their nested
        // product and size.
        rest().perform(patch("/client/multiReadScanBatchContents/updateORPackBatchContents").contentType(MediaType.APPLICATION_JSON).content(contents))
                .andExpect(status().isOk());
        // Read code, reason ID and product ID joined: "W3-READ", 3700000 and 3700000 give
        // "W3-READ-3700000-3700000", so the update left all three in place.
        assertEquals("W3-READ-3700000-3700000", value("select IDCODE || '-' || MULTIREADEXCEPTIONREASON_ID || '-' || PRODUCT_ID from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCHCONTENTS_ID = 3700000"));
    }

    /** The OR pack update of a row that is not there answers not found and stores none. */
    @Test
    void orPackUpdateOfAnUnknownRow() throws Exception {
        // Neither row 4390009 nor batch 4390000 exists; the answer is a 500 whose message names
        // the table and the row ID.
        rest().perform(patch("/client/multiReadScanBatchContents/updateORPackBatchContents").contentType(MediaType.APPLICATION_JSON)
                .content("[{\"id\":4390009,\"multiReadScanBatchID\":4390000}]")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value("MULTIREADSCANBATCHCONTENTS 4390009 not found"));
        // A count of zero shows the failed update did not insert the row instead.
        assertEquals(0L, ((Number) value("select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCHCONTENTS_ID = 4390009")).longValue());
    }
}
