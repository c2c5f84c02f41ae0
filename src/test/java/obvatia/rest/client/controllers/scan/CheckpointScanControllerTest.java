package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class CheckpointScanControllerTest extends ScanRestData {

    /** An item scanned at the checkpoint goes to the checkpoint inspection (stay 33); an unknown code is refused. */
    @Test
    void checkpointScan() throws Exception {
        item(1100160, "RS-CHECK");
        scan("/client/checkpointScan/scan", "RS-CHECK").andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList.length()").value(1));
        assertEquals(33L, ((Number) stayNr(1100160)).longValue());
        scan("/client/checkpointScan/scan", "RS-NONE").andExpect(jsonPath("$.validationError.errorCode").value("ITEM_NOT_FOUND"));
    }
}
