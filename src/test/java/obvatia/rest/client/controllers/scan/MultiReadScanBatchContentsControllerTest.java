package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class MultiReadScanBatchContentsControllerTest extends ClientRestTestBase {

    /** The contents of a batch in the order read; the batch ID is required. */
    @Test
    void batchContents() throws Exception {
        sql("insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID) values (1100070, 1)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID) values (1100070, 1100070, 1100071)",
            "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, UNIQUEITEM_ID) values (1100071, 1100070, 1100072)");
        rest().perform(get("/client/multiReadScanBatchContents").param("multiReadScanBatchID", "1100070"))
                .andExpect(jsonPath("$.length()").value(2)).andExpect(jsonPath("$[1].id").value(1100071));
        rest().perform(get("/client/multiReadScanBatchContents")).andExpect(status().isBadRequest());
    }
}
