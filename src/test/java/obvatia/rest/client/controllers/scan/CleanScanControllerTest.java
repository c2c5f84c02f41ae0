/*
 * Checks the clean scan, which accepts only customers' own items: a pool item and an unknown code
 * are refused with error codes, wearers' items are scanned out, and the validation settings
 * endpoint reports its auto-repair flag.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class CleanScanControllerTest extends ScanRestData {

    /** The clean scan is for customers' own items: a pool item and an unknown code are refused; the settings the clean scan needs are reported. */
    @Test
    void cleanScan() throws Exception {
        // A plain item, expected to be treated as a pool item, so the clean scan refuses it with
        // POOL_ITEM.
        item(1100170, "RS-CLEAN");
        scan("/client/cleanScan/scan", "RS-CLEAN").andExpect(jsonPath("$.validationError.errorCode").value("POOL_ITEM"));
        scan("/client/cleanScan/scan", "RS-NONE").andExpect(jsonPath("$.validationError.errorCode").value("ITEM_NOT_FOUND"));
        // Only the flag's type is checked, so the test holds whether or not an auto-repair flag is
        // set up.
        rest().perform(get("/client/cleanScan/cleanScanValidationsResult")).andExpect(jsonPath("$.autoRepairFlagDefined").isBoolean());
    }

    /** Wearers' items scanned clean are scanned out clean (scan recorded) and lose their deposit stock location. */
    @Test
    void wearerItemsCleanScan() throws Exception {
        // Two wearers' items are scanned in turn; each must pass on its own.
        for (long id : new long[] {1125005, 1125006}) {
            wearerItem(id, "RS-W" + id);
            scan("/client/cleanScan/scan", "RS-W" + id).andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList.length()").value(1));
            assertEquals(null, value("select DEPOSITSTOCKLOCATION from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = " + id));
            // One SCAN row linked to the item shows the clean scan was recorded, and only once.
            assertEquals(1L, ((Number) value("select count(*) from SCAN where UNIQUEITEM_LINK_ID = " + id)).longValue());
        }
    }
}
