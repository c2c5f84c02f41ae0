/*
 * Checks the checkpoint scan for a pool item, for two wearers' items and for an unknown code.
 * Items are seeded and scanned through ScanRestData helpers, and the item's stay number is read
 * back afterwards.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class CheckpointScanControllerTest extends ScanRestData {

    /** An item scanned at the checkpoint goes to the checkpoint inspection (stay 33); an unknown code is refused. */
    @Test
    void checkpointScan() throws Exception {
        // Seeds one item under the code that is scanned next.
        item(1100160, "RS-CHECK");
        scan("/client/checkpointScan/scan", "RS-CHECK").andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList.length()").value(1));
        // The stay number is returned as an untyped value, so it is widened to long before the
        // comparison with 33.
        assertEquals(33L, ((Number) stayNr(1100160)).longValue());
        scan("/client/checkpointScan/scan", "RS-NONE").andExpect(jsonPath("$.validationError.errorCode").value("ITEM_NOT_FOUND"));
    }

    /** Wearers' items scanned at the checkpoint go to the checkpoint inspection (stay 33) and lose their deposit stock location. */
    @Test
    void wearerItemsCheckpointScan() throws Exception {
        // Repeats the same scan and checks for two separate wearers' items, each under its own
        // code "RS-W" plus its ID.
        for (long id : new long[] {1125003, 1125004}) {
            wearerItem(id, "RS-W" + id);
            scan("/client/checkpointScan/scan", "RS-W" + id).andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList.length()").value(1));
            assertEquals(33L, ((Number) stayNr(id)).longValue());
            // A null DEPOSITSTOCKLOCATION after the scan shows the deposit stock location was
            // cleared.
            assertEquals(null, value("select DEPOSITSTOCKLOCATION from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = " + id));
        }
    }
}
