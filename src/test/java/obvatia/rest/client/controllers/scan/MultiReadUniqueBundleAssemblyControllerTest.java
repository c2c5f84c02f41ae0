/*
 * Checks the client's multi-read bundle-assembly endpoints against rows inserted straight into the
 * database. Each test fills in products, unique items, a scan batch and its contents with sql,
 * then reads the batch over MockMvc and asserts on the JSON. The list endpoint gives one line per
 * product. The uniqueBundle endpoint returns the batch's bundle ID as plain text. makePrimary
 * takes one of those lines back as a posted JSON body. The second test chains all three, so the
 * list call must come first: the line it posts is the one the list returned.
 */
package obvatia.rest.client.controllers.scan;

import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class MultiReadUniqueBundleAssemblyControllerTest extends ClientRestTestBase {

    /** A batch's contents per product, its exceptions only on request; the batch's bundle, -1 for an unknown batch. */
    @Test
    void bundleContents() throws Exception {
        // Batch 1100080 holds two reads of one product and points at bundle 1100089. Only the
        // second read carries an exception reason, so it is the read the includeExceptions flag
        // decides on.
        sql("insert into PRODUCT (PRODUCT_ID, CODE) values (1100080, 'RSMRP')",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (1100080, 'RS-UI-80', 1100080)",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (1100081, 'RS-UI-81', 1100080)",
            "insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID, UNIQUEBUNDLE_ID) values (1100080, 1, 1100089)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID) values (1100080, 1100080, 1100080)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID, MULTIREADEXCEPTIONREASON_ID) values (1100081, 1100080, 1100081, 1)");
        // With exceptions left out, only item 1100080 counts, so the single product line shows
        // scannedQuantity 1.
        rest().perform(get("/client/multiReadUniqueBundleAssembly").param("multiReadScanBatchID", "1100080").param("includeExceptions", "false"))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].productCode").value("RSMRP")).andExpect(jsonPath("$[0].scannedQuantity").value(1));
        // Including exceptions adds the read of item 1100081 to the same product: 1 + 1 gives
        // scannedQuantity 2.
        rest().perform(get("/client/multiReadUniqueBundleAssembly").param("multiReadScanBatchID", "1100080").param("includeExceptions", "true"))
                .andExpect(jsonPath("$[0].scannedQuantity").value(2));
        // The bundle ID comes back as the bare response text, not as JSON.
        rest().perform(get("/client/multiReadUniqueBundleAssembly/uniqueBundle").param("multiReadScanBatchID", "1100080")).andExpect(content().string("1100089"));
        // Batch 1199999 has no row, and the answer is -1 rather than an empty body or an error.
        rest().perform(get("/client/multiReadUniqueBundleAssembly/uniqueBundle").param("multiReadScanBatchID", "1199999")).andExpect(content().string("-1"));
    }

    /**
     * A product's line gives its description, bundle size (the product size's packing amount) and the bundle its items are in, which made primary
     * becomes the batch's bundle; reads of no item are not counted as scanned.
     */
    @Test
    void bundleOfContentsMadePrimary() throws Exception {
        // Both items sit in bundle 3700039 with size 3700030, whose packing amount is 10, while
        // the batch row itself has no bundle yet. The third read has only an IDCODE and no item.
        sql("insert into PRODUCT (PRODUCT_ID, CODE) values (3700030, 'W3MRP')",
            "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (3700030, 1, 'W3 sheet')",
            "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (3700030, 'W3S30')",
            "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, PACKINGAMOUNT) values (3700030, 3700030, 10)",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, CURRENTUNIQUEBUNDLE_ID) values (3700030, 'W3-UI-30', 3700030, 3700030, 3700039)",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, CURRENTUNIQUEBUNDLE_ID) values (3700031, 'W3-UI-31', 3700030, 3700030, 3700039)",
            "insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID) values (3700030, 1)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID) values (3700030, 3700030, 3700030), (3700031, 3700030, 3700031)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, IDCODE) values (3700032, 3700030, 'W3-UNKNOWN')");
        // Lines are picked by productCode because the read of no item forms its own line, with
        // unknownItems 1 and scannedQuantity 0, so the order of lines is never relied on.
        String lines = rest().perform(get("/client/multiReadUniqueBundleAssembly").param("multiReadScanBatchID", "3700030").param("includeExceptions", "false"))
                .andExpect(jsonPath("$[?(@.productCode == 'W3MRP')].productDescription", hasItem("W3 sheet"))).andExpect(jsonPath("$[?(@.productCode == 'W3MRP')].bundleSize", hasItem(10)))
                .andExpect(jsonPath("$[?(@.productCode == 'W3MRP')].uniqueBundleID", hasItem(3700039))).andExpect(jsonPath("$[?(@.unknownItems == 1)].scannedQuantity", hasItem(0)))
                .andReturn().getResponse().getContentAsString();
        // JsonPath returns a list for a filter, hence the cast and get(0). Jackson then writes
        // that line back to a string so it can be posted unchanged.
        String line = new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(((java.util.List<?>) com.jayway.jsonpath.JsonPath.read(lines, "$[?(@.productCode == 'W3MRP')]")).get(0));
        // Posting the product's line to makePrimary for batch 3700030 answers with the body 0.
        rest().perform(post("/client/multiReadUniqueBundleAssembly/3700030/makePrimary").contentType(MediaType.APPLICATION_JSON).content(line)).andExpect(content().string("0"));
        // Before the post the batch had no bundle; now it carries the items' bundle 3700039.
        rest().perform(get("/client/multiReadUniqueBundleAssembly/uniqueBundle").param("multiReadScanBatchID", "3700030")).andExpect(content().string("3700039"));
    }
}
