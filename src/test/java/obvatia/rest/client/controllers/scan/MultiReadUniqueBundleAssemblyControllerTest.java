package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class MultiReadUniqueBundleAssemblyControllerTest extends ClientRestTestBase {

    /** A batch's contents per product, its exceptions only on request; the batch's bundle, -1 for an unknown batch. */
    @Test
    void bundleContents() throws Exception {
        sql("insert into PRODUCT (PRODUCT_ID, CODE) values (1100080, 'RSMRP')",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (1100080, 'RS-UI-80', 1100080)",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID) values (1100081, 'RS-UI-81', 1100080)",
            "insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID, UNIQUEBUNDLE_ID) values (1100080, 1, 1100089)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID) values (1100080, 1100080, 1100080)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID, MULTIREADEXCEPTIONREASON_ID) values (1100081, 1100080, 1100081, 1)");
        rest().perform(get("/client/multiReadUniqueBundleAssembly").param("multiReadScanBatchID", "1100080").param("includeExceptions", "false"))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].productCode").value("RSMRP")).andExpect(jsonPath("$[0].scannedQuantity").value(1));
        rest().perform(get("/client/multiReadUniqueBundleAssembly").param("multiReadScanBatchID", "1100080").param("includeExceptions", "true"))
                .andExpect(jsonPath("$[0].scannedQuantity").value(2));
        rest().perform(get("/client/multiReadUniqueBundleAssembly/uniqueBundle").param("multiReadScanBatchID", "1100080")).andExpect(content().string("1100089"));
        rest().perform(get("/client/multiReadUniqueBundleAssembly/uniqueBundle").param("multiReadScanBatchID", "1199999")).andExpect(content().string("-1"));
    }
}
