/*
 * Checks the rewash scan by code, using an item built by ScanRestData.item and posted through its
 * scan helper, then reads the result back from the database.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class RewashScanControllerTest extends ScanRestData {

    /** An item scanned for rewash goes to the rewash (stay 31) and counts one more rewash; an unknown code is refused. */
    @Test
    void rewashScan() throws Exception {
        item(1100180, "RS-REWASH");
        // Unlike the repair scan, this response names its error field validationError, and on
        // success that field is absent altogether.
        scan("/client/rewashScan/scan", "RS-REWASH").andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList.length()").value(1));
        assertEquals(31L, ((Number) stayNr(1100180)).longValue());
        // One scan raises REWASHTOTAL to 1.
        assertEquals(1L, ((Number) value("select REWASHTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 1100180")).longValue());
        scan("/client/rewashScan/scan", "RS-NONE").andExpect(jsonPath("$.validationError.errorCode").value("ITEM_NOT_FOUND"));
    }
}
