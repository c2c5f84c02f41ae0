/*
 * Checks the endpoint that lists the rejected unique items of a multi-read batch. Each test
 * inserts batch contents, some with a MULTIREADEXCEPTIONREASON, reads the list over MockMvc and
 * asserts on fields of the JSON rows. No MULTIREADSCANBATCH row is inserted, so the list is found
 * from the contents rows' batch ID alone.
 */
package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class RejectedMultiReadOutscanPoolUniqueItemControllerTest extends ClientRestTestBase {

    /** The items of a batch rejected with a reason (an unknown code by its read code); accepted items are not listed. */
    @Test
    void rejectedItems() throws Exception {
        // Batch 1100090 holds three reads. The first is a known item with a reason. The second is
        // a code with no item and the same reason. The third is item 1100091 without a reason,
        // which must stay out of the list; that item has no row either.
        sql("insert into MULTIREADEXCEPTIONREASON (MULTIREADEXCEPTIONREASON_ID, CODE, DESCRIPTION) values (1100090, 'RSX', 'Not in pool')",
            "insert into PRODUCT (PRODUCT_ID, CODE) values (1100090, 'RSREJ')",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (1100090, 'RS-UI-90', 1100090)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID, MULTIREADEXCEPTIONREASON_ID) values (1100090, 1100090, 1100090, 1100090)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, IDCODE, MULTIREADEXCEPTIONREASON_ID) values (1100091, 1100090, 'RS-UNKNOWN', 1100090)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID) values (1100092, 1100090, 1100091)");
        // The parameter here is spelled multireadScanBatchID, with a lower-case r. The assertions
        // fix the order as the contents rows were inserted. The unknown read shows its IDCODE as
        // primaryID and has no product.
        rest().perform(get("/client/rejectedMultiReadOutscanPoolUniqueItem").param("multireadScanBatchID", "1100090"))
                .andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[0].primaryID").value("RS-UI-90"))
                .andExpect(jsonPath("$[0].productCode").value("RSREJ")).andExpect(jsonPath("$[1].primaryID").value("RS-UNKNOWN"))
                .andExpect(jsonPath("$[1].reasonDescription").value("Not in pool"));
    }

    /** A rejected item comes with its product's description in the session's language. */
    @Test
    void rejectedItemsProductDescription() throws Exception {
        // Only language 1 has a PRODUCT_DESC row, so the description in the response can only come
        // from that language.
        sql("insert into MULTIREADEXCEPTIONREASON (MULTIREADEXCEPTIONREASON_ID, CODE, DESCRIPTION) values (3700020, 'W3X', 'W3 rejected')",
            "insert into PRODUCT (PRODUCT_ID, CODE) values (3700020, 'W3REJ')",
            "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (3700020, 1, 'W3 towel')",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (3700020, 'W3-UI-20', 3700020)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID, MULTIREADEXCEPTIONREASON_ID) values (3700020, 3700020, 3700020, 3700020)");
        // The product code and description both come through the item's PRODUCT_ID; the reason row
        // is only there to make the read rejected.
        rest().perform(get("/client/rejectedMultiReadOutscanPoolUniqueItem").param("multireadScanBatchID", "3700020"))
                .andExpect(jsonPath("$[0].productCode").value("W3REJ")).andExpect(jsonPath("$[0].productDescription").value("W3 towel"));
    }
}
