/*
 * Drives the repair scan endpoints: scan by code, process a posted item, and pick one of several
 * items that share a code. It then checks in the database where each item ended up. Items come
 * from ScanRestData's builders: plain pool items, items at a distribution point, and items already
 * scanned in through the soil scan. Every test first calls automaticRepair, which inserts the
 * repair type and automatic flag once and refreshes the server caches so the scan sees them.
 * Results are read back through stayNr, count queries on REPAIRHISTORY and
 * assertRepairedAtLastPoint.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class RepairScanControllerTest extends ScanRestData {

    /** An item scanned for repair goes to the repair (stay 32) when an automatic repair type and flag exist; an unknown code is refused. */
    @Test
    void repairScan() throws Exception {
        // ScanRestData.item names the product RSP plus the ID, so the response must show
        // RSP1100190.
        item(1100190, "RS-REPAIR");
        automaticRepair();
        rest().perform(post("/client/repairScan/RS-REPAIR/scan")).andExpect(jsonPath("$.scanValidationError").isEmpty())
                .andExpect(jsonPath("$.uniqueItemList[0].productCode").value("RSP1100190"));
        // value() returns a Number of whatever type the driver picks, hence the conversion with
        // longValue before comparing.
        assertEquals(32L, ((Number) stayNr(1100190)).longValue());
        // The refusal comes inside the body as scanValidationError.errorCode, not as an HTTP error
        // status.
        rest().perform(post("/client/repairScan/RS-NONE/scan")).andExpect(jsonPath("$.scanValidationError.errorCode").value("ITEM_NOT_FOUND"));
    }

    /**
     * Static, so that every test of the class shares it and the fixed IDs 1100190 are inserted
     * only once, whichever test runs first.
     */
    private static boolean automaticRepair;

    /** The automatic repair type and the automatic flag of the repair scan (event 3), once. */
    private static synchronized void automaticRepair() throws Exception {
        if (!automaticRepair) {
            automaticRepair = true;
            // All three rows use ID 1100190, and AUTOMATICFLAG points at the flag through FLAG_ID.
            sql("insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE, CATEGORY, SELECTABLEFOR, REPAIRUSAGE, REPAIRPOINTERSELECTABLE, AUTOADDONREPAIRSCAN) values (1100190, 'RSAUTO', 'Y', 1, '0', '1', 'Y', 'Y')",
                "insert into FLAG (FLAG_ID, CODE, FLAGTYPE) values (1100190, 'RSREP', 1)",
                "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, EVENT) values (1100190, 1100190, 3)");
            // The rows were written by plain SQL, so the server caches are refreshed to make them
            // visible to the scan.
            refreshServerCaches();
        }
    }

    /** Items without flags that the client sends to be processed go to the repair (stay 32) with their repair history; an unknown item is refused. */
    @Test
    void processItemsWithoutFlags() throws Exception {
        automaticRepair();
        // Each ID serves as item, product and size ID alike, as ScanRestData.item builds them,
        // which is why the posted JSON repeats it three times.
        for (long id : new long[] {1125011, 1125012}) {
            item(id, "RS-P" + id);
            // A hand-built item with no flags is posted straight to process, with no scan call
            // before it.
            rest().perform(post("/client/repairScan/process").param("scanAccepted", "true").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"uniqueItemID\":" + id + ",\"idCode\":\"RS-P" + id + "\",\"poolItem\":1,\"businessUnitID\":1,\"productID\":" + id + ",\"sizeDefinitionID\":" + id + "}"))
                    .andExpect(status().isOk());
            assertEquals(32L, ((Number) stayNr(id)).longValue());
            // There must be exactly one history row; a second row would mean the item was repaired
            // twice.
            assertEquals(1L, ((Number) value("select count(*) from REPAIRHISTORY where UNIQUEITEM_LINK_ID = " + id)).longValue());
        }
        // Item 1125019 was never inserted, and the body lacks its code and product, so the
        // endpoint fails with HTTP 500 rather than a validation error.
        rest().perform(post("/client/repairScan/process").param("scanAccepted", "true").contentType(MediaType.APPLICATION_JSON)
                .content("{\"uniqueItemID\":1125019,\"poolItem\":1}")).andExpect(status().isInternalServerError());
    }

    /** Pool items repaired at their distribution point keep it, and their repair history has it. */
    @Test
    void poolItemsAtTheirPointKeepIt() throws Exception {
        automaticRepair();
        for (long id : new long[] {3100001, 3100002}) {
            // atPoint leaves the item at distribution point 1000000 without scanning it in.
            atPoint(id, "P31-RP" + id);
            rest().perform(post("/client/repairScan/P31-RP" + id + "/scan")).andExpect(jsonPath("$.scanValidationError").isEmpty())
                    .andExpect(jsonPath("$.uniqueItemList[0].distributionPointID").value(1000000));
            // The stay number, the item's point and the history's point are joined with '/', so
            // one query and one assertion cover all three.
            assertEquals("32/1000000/1000000", value("select S.STAYNR || '/' || UI.DISTRIBUTIONPOINT_ID || '/' || RH.DISTRIBUTIONPOINT_LINK_ID from UNIQUEITEM UI, STAY S, REPAIRHISTORY RH"
                    + " where S.STAY_ID = UI.STAY_ID and RH.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID and UI.UNIQUEITEM_ID = " + id));
        }
    }

    /** Pool items scanned in from their point are repaired for their last point and its customer. */
    @Test
    void poolItemsAfterSoilInscan() throws Exception {
        automaticRepair();
        for (long id : new long[] {3100011, 3100012}) {
            // soiled runs the real soil scan, so the item arrives here already scanned in from its
            // point.
            soiled(id, "P31-RS" + id);
            // The department description and customer in the answer are those of the item's last
            // point, since the item no longer has a point of its own.
            rest().perform(post("/client/repairScan/P31-RS" + id + "/scan")).andExpect(jsonPath("$.scanValidationError").isEmpty())
                    .andExpect(jsonPath("$.uniqueItemList[0].departmentDescription").value("Rest dept")).andExpect(jsonPath("$.uniqueItemList[0].customerID").value(1000000));
            assertRepairedAtLastPoint(id);
        }
    }

    /** Pool items of one code scanned in from their point, each picked from the repair scan's answer, are repaired for their last point; one in stock is refused. */
    @Test
    void selectedPoolItemsAfterSoilInscan() throws Exception {
        automaticRepair();
        // The soil scan inside soiled still needs distinct codes. Only afterwards are both items
        // given the shared code P31-RSD.
        for (long id : new long[] {3100021, 3100022}) {
            soiled(id, "P31-RSD" + id);
            sql("update UNIQUEITEM set PRIMARYID = 'P31-RSD' where UNIQUEITEM_ID = " + id);
        }
        // A third item with the same code is put in status UI 10. It must show among the
        // candidates but be refused when selected.
        item(3100023, "P31-RSD");
        sql("update UNIQUEITEM set STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '10') where UNIQUEITEM_ID = 3100023");
        // Scanning the shared code returns all three candidates instead of repairing one of them.
        String answer = rest().perform(post("/client/repairScan/P31-RSD/scan")).andExpect(jsonPath("$.uniqueItemList.length()").value(3)).andReturn().getResponse().getContentAsString();
        for (var item : new com.fasterxml.jackson.databind.ObjectMapper().readTree(answer).get("uniqueItemList")) {
            // Each candidate node goes back verbatim as selectedRepairScannedItem, together with
            // the shared code.
            var selected = rest().perform(post("/client/repairScan/scanSelectedDuplicate").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"idCode\":\"P31-RSD\",\"selectedRepairScannedItem\":" + item + "}"));
            if (item.get("uniqueItemID").asLong() == 3100023) {
                selected.andExpect(jsonPath("$.scanValidationError.errorCode").value("ITEM_NOT_IN_CIRCULATION"));
            } else {
                selected.andExpect(jsonPath("$.scanValidationError").isEmpty()).andExpect(jsonPath("$.uniqueItemList[0].customerID").value(1000000));
                assertRepairedAtLastPoint(item.get("uniqueItemID").asLong());
            }
        }
        // The refused item must have no repair history row.
        assertEquals(0L, ((Number) value("select count(*) from REPAIRHISTORY where UNIQUEITEM_LINK_ID = 3100023")).longValue());
    }

    /** Pool items scanned in from their point that the client sends as their code's lookup gave them are repaired for their last point. */
    @Test
    void processedPoolItemsAfterSoilInscan() throws Exception {
        automaticRepair();
        for (long id : new long[] {3100024, 3100025}) {
            soiled(id, "P31-RSP" + id);
            // The lookup by code gives the item JSON as the client holds it, and that JSON is
            // posted back unchanged.
            String item = rest().perform(get("/client/uniqueItems/idCode:P31-RSP" + id)).andReturn().getResponse().getContentAsString();
            rest().perform(post("/client/repairScan/process").param("scanAccepted", "true").contentType(MediaType.APPLICATION_JSON).content(item)).andExpect(status().isOk());
            assertRepairedAtLastPoint(id);
        }
    }

    /** The item is in the repair (stay 32) with its last point 1000000 and one repair history there, charged as its customer 1000000 charges repairs (0). */
    private static void assertRepairedAtLastPoint(long id) throws Exception {
        // nvl turns the item's now-empty DISTRIBUTIONPOINT_ID into the text null. For example,
        // 32/null/1000000/1000000/0 means stay 32, no current point, last point 1000000, history
        // point 1000000 and history status 0.
        assertEquals("32/null/1000000/1000000/0", value("select S.STAYNR || '/' || nvl(to_char(UI.DISTRIBUTIONPOINT_ID), 'null') || '/' || UI.LASTDISTRIBUTIONPOINT_LINK_ID"
                + " || '/' || RH.DISTRIBUTIONPOINT_LINK_ID || '/' || RH.STATUS from UNIQUEITEM UI, STAY S, REPAIRHISTORY RH where S.STAY_ID = UI.STAY_ID and RH.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID"
                + " and UI.UNIQUEITEM_ID = " + id));
    }
}
