package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class SoilScanControllerTest extends ScanRestData {

    /** An item scanned in soiled is validated, received (stay 30) and its scan recorded; an unknown code is refused. */
    @Test
    void soilScan() throws Exception {
        item(1100150, "RS-SOIL");
        scan("/client/soilScan/scan", "RS-SOIL").andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList.length()").value(1));
        assertEquals(30L, ((Number) stayNr(1100150)).longValue());
        assertEquals(1L, ((Number) value("select count(*) from SCAN where UNIQUEITEM_LINK_ID = 1100150")).longValue());
        scan("/client/soilScan/scan", "RS-NONE").andExpect(jsonPath("$.validationError.errorCode").value("ITEM_NOT_FOUND"));
    }
}
