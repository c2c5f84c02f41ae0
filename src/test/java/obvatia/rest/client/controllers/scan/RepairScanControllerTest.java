package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

class RepairScanControllerTest extends ScanRestData {

    /** An item scanned for repair goes to the repair (stay 32) when an automatic repair type and flag exist; an unknown code is refused. */
    @Test
    void repairScan() throws Exception {
        item(1100190, "RS-REPAIR");
        sql("insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE, CATEGORY, SELECTABLEFOR, REPAIRUSAGE, REPAIRPOINTERSELECTABLE, AUTOADDONREPAIRSCAN) values (1100190, 'RSAUTO', 'Y', 1, '0', '1', 'Y', 'Y')",
            "insert into FLAG (FLAG_ID, CODE, FLAGTYPE) values (1100190, 'RSREP', 1)",
            "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, EVENT) values (1100190, 1100190, 3)");
        refreshServerCaches();
        rest().perform(post("/client/repairScan/RS-REPAIR/scan")).andExpect(jsonPath("$.scanValidationError").isEmpty())
                .andExpect(jsonPath("$.uniqueItemList[0].productCode").value("RSP1100190"));
        assertEquals(32L, ((Number) stayNr(1100190)).longValue());
        rest().perform(post("/client/repairScan/RS-NONE/scan")).andExpect(jsonPath("$.scanValidationError.errorCode").value("ITEM_NOT_FOUND"));
    }
}
