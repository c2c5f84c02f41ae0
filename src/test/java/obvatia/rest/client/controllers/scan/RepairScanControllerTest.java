package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class RepairScanControllerTest extends ScanRestData {

    /** An item scanned for repair goes to the repair (stay 32) when an automatic repair type and flag exist; an unknown code is refused. */
    @Test
    void repairScan() throws Exception {
        item(1100190, "RS-REPAIR");
        automaticRepair();
        rest().perform(post("/client/repairScan/RS-REPAIR/scan")).andExpect(jsonPath("$.scanValidationError").isEmpty())
                .andExpect(jsonPath("$.uniqueItemList[0].productCode").value("RSP1100190"));
        assertEquals(32L, ((Number) stayNr(1100190)).longValue());
        rest().perform(post("/client/repairScan/RS-NONE/scan")).andExpect(jsonPath("$.scanValidationError.errorCode").value("ITEM_NOT_FOUND"));
    }

    private static boolean automaticRepair;

    /** The automatic repair type and the automatic flag of the repair scan (event 3), once. */
    private static synchronized void automaticRepair() throws Exception {
        if (!automaticRepair) {
            automaticRepair = true;
            sql("insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE, CATEGORY, SELECTABLEFOR, REPAIRUSAGE, REPAIRPOINTERSELECTABLE, AUTOADDONREPAIRSCAN) values (1100190, 'RSAUTO', 'Y', 1, '0', '1', 'Y', 'Y')",
                "insert into FLAG (FLAG_ID, CODE, FLAGTYPE) values (1100190, 'RSREP', 1)",
                "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, EVENT) values (1100190, 1100190, 3)");
            refreshServerCaches();
        }
    }

    /** Items without flags that the client sends to be processed go to the repair (stay 32) with their repair history; an unknown item is refused. */
    @Test
    void processItemsWithoutFlags() throws Exception {
        automaticRepair();
        for (long id : new long[] {1125011, 1125012}) {
            item(id, "RS-P" + id);
            rest().perform(post("/client/repairScan/process").param("scanAccepted", "true").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"uniqueItemID\":" + id + ",\"idCode\":\"RS-P" + id + "\",\"poolItem\":1,\"businessUnitID\":1,\"productID\":" + id + ",\"sizeDefinitionID\":" + id + "}"))
                    .andExpect(status().isOk());
            assertEquals(32L, ((Number) stayNr(id)).longValue());
            assertEquals(1L, ((Number) value("select count(*) from REPAIRHISTORY where UNIQUEITEM_LINK_ID = " + id)).longValue());
        }
        rest().perform(post("/client/repairScan/process").param("scanAccepted", "true").contentType(MediaType.APPLICATION_JSON)
                .content("{\"uniqueItemID\":1125019,\"poolItem\":1}")).andExpect(status().isInternalServerError());
    }
}
