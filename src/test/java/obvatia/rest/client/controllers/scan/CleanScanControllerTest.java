package obvatia.rest.client.controllers.scan;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class CleanScanControllerTest extends ScanRestData {

    /** The clean scan is for customers' own items: a pool item and an unknown code are refused; the settings the clean scan needs are reported. */
    @Test
    void cleanScan() throws Exception {
        item(1100170, "RS-CLEAN");
        scan("/client/cleanScan/scan", "RS-CLEAN").andExpect(jsonPath("$.validationError.errorCode").value("POOL_ITEM"));
        scan("/client/cleanScan/scan", "RS-NONE").andExpect(jsonPath("$.validationError.errorCode").value("ITEM_NOT_FOUND"));
        rest().perform(get("/client/cleanScan/cleanScanValidationsResult")).andExpect(jsonPath("$.autoRepairFlagDefined").isBoolean());
    }
}
