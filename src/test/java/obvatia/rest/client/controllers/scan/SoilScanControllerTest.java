/*
 * Drives the soil-scan endpoints through MockMvc on rows laid down by the ScanRestData helpers and
 * raw SQL, then reads the database back to check what a scan changed. Each test sets up its
 * fixture first, posts an ID code to the scan endpoint, and checks both the JSON answer and the
 * stored rows: stay, scan record, distribution point, washes and flags. Steps within a test run in
 * order, because each scan changes the state that the next assertion or repeated scan sees. Each
 * test uses its own IDs and codes.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class SoilScanControllerTest extends ScanRestData {

    /** An item scanned in soiled is validated, received (stay 30) and its scan recorded; an unknown code is refused. */
    @Test
    void soilScan() throws Exception {
        item(1100150, "RS-SOIL");
        // The scan helper returns the ResultActions, so expectations chain on it. No
        // validationError means the code was accepted, and a list of one means exactly one item
        // carries this code.
        scan("/client/soilScan/scan", "RS-SOIL").andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList.length()").value(1));
        // Looked-up values come back as Object and are cast through Number, so the check works
        // whichever numeric type the driver returns.
        assertEquals(30L, ((Number) stayNr(1100150)).longValue());
        assertEquals(1L, ((Number) value("select count(*) from SCAN where UNIQUEITEM_LINK_ID = 1100150")).longValue());
        // An unknown code is refused inside a normal answer, as a validationError with an error
        // code, not as an HTTP error status.
        scan("/client/soilScan/scan", "RS-NONE").andExpect(jsonPath("$.validationError.errorCode").value("ITEM_NOT_FOUND"));
    }

    /** A pool item back from its distribution point is received once: it leaves the point (kept as its last one) and counts one wash; a second inscan is refused. */
    @Test
    void poolItemIsScannedInOnce() throws Exception {
        customer();
        item(1100151, "RS-SOIL2");
        // Puts the pool item at point 1000000 before it is scanned; the answer must then report
        // that point and its department.
        sql("update UNIQUEITEM set DISTRIBUTIONPOINT_ID = 1000000 where UNIQUEITEM_ID = 1100151");
        scan("/client/soilScan/scan", "RS-SOIL2").andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList[0].distributionPointID").value(1000000))
                .andExpect(jsonPath("$.uniqueItemList[0].departmentDescription").value("Rest dept"));
        // Joins point, last point and washes into one string; nvl with to_char renders an empty
        // point as the text null. The expected null/1000000/1 means the point was cleared, kept as
        // the last point, and one wash was counted.
        assertEquals("null/1000000/1", String.valueOf(value("select nvl(to_char(DISTRIBUTIONPOINT_ID), 'null') || '/' || LASTDISTRIBUTIONPOINT_LINK_ID || '/' || WASHESTOTAL"
                + " from UNIQUEITEM where UNIQUEITEM_ID = 1100151")));
        // The same code scanned again is refused because the item is already received.
        scan("/client/soilScan/scan", "RS-SOIL2").andExpect(jsonPath("$.validationError.errorCode").value("ITEM_ALREADY_SCANNED_IN"));
        // Washes are still 1, so the refused second scan did not count another wash.
        assertEquals(1L, ((Number) value("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 1100151")).longValue());
    }

    /**
     * A wearer's garment scanned in carries the distribution point and department of the wearer's employment, and its scan the wearer's customer;
     * picked among items of the same code, it is received as the answer gave it.
     */
    @Test
    void wearersGarmentIsScannedInForItsWearersPoint() throws Exception {
        customer();
        item(1100152, "RS-WEAR");
        item(1100153, "RS-WEAR");
        // Only 1100152 becomes a wearer's garment: POOLITEM 2, plus a wearer, an employment at
        // point 1000000 and the non-pool row linking them. 1100153 keeps the same code as a plain
        // item.
        sql("update UNIQUEITEM set POOLITEM = 2, FINISHINGMETHOD_ID = 1000000 where UNIQUEITEM_ID = 1100152",
            "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (1100152, 1000000, 1100152, 'Rest wearer')",
            "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, DISTRIBUTIONPOINT_ID) values (1100152, 1100152, 1000000)",
            "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID) values (1100152, 1100152)");
        // Two items share the code, so the scan lists both for a choice. The filters select the
        // garment by uniqueItemID because the test does not rely on list order.
        String answer = scan("/client/soilScan/scan", "RS-WEAR").andExpect(jsonPath("$.uniqueItemList.length()").value(2))
                .andExpect(jsonPath("$.uniqueItemList[?(@.uniqueItemID == 1100152)].distributionPointID").value(1000000))
                .andExpect(jsonPath("$.uniqueItemList[?(@.uniqueItemID == 1100152)].departmentDescription").value("Rest dept")).andReturn().getResponse().getContentAsString();
        var items = new com.fasterxml.jackson.databind.ObjectMapper().readTree(answer).get("uniqueItemList");
        // Picks index 0 or 1 by comparing the first entry's ID with 1100152. toString
        // re-serializes that node so it can be sent back exactly as the answer gave it.
        String wearersGarment = items.get(items.get(0).get("uniqueItemID").asLong() == 1100152 ? 0 : 1).toString();
        // Posts the chosen item with the original request's code; the stay and scan checks below
        // depend on this call.
        rest().perform(post("/client/soilScan/scanSelectedDuplicate").contentType(MediaType.APPLICATION_JSON)
                .content("{\"selectedSoilScannedItem\":" + wearersGarment + ",\"soilScanRequest\":{\"idCode\":\"RS-WEAR\"}}")).andExpect(status().isOk());
        assertEquals(30L, ((Number) stayNr(1100152)).longValue());
        // The scan's customer is 1000000, the customer of the wearer inserted above.
        assertEquals(1000000L, ((Number) value("select CUSTOMER_LINK_ID from SCAN where UNIQUEITEM_LINK_ID = 1100152")).longValue());
    }

    /** Wearers' items scanned in soiled are received (stay 30) and lose their deposit stock location. */
    @Test
    void wearerItemsSoilScan() throws Exception {
        // Both wearer items run the same steps: build, scan, and check stay and deposit stock
        // location.
        for (long id : new long[] {1125001, 1125002}) {
            wearerItem(id, "RS-W" + id);
            scan("/client/soilScan/scan", "RS-W" + id).andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList[0].uniqueItemID").value(id));
            assertEquals(30L, ((Number) stayNr(id)).longValue());
            // A null DEPOSITSTOCKLOCATION after the scan shows the scan-in cleared it.
            assertEquals(null, value("select DEPOSITSTOCKLOCATION from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = " + id));
        }
    }

    /**
     * A wearer's garment of a line that an open work order replaces (activate flag 3, one of two new garments issued, so one old one is still
     * to be returned): scanned in, it gets the replacement flags and is linked to the replacement line, and is no longer to be returned.
     */
    @Test
    void garmentOfAReplacedLineIsLinkedToTheReplacementLine() throws Exception {
        wearerItem(4470101, "I42-OLD");
        // The first two status lookups are multiplied by zero, so open holds only the ID of WO
        // status 10. The other two calls still run in the same transaction, but their results are
        // dropped.
        long open = inTransaction(con -> obvatia.bl.scan.ScanTestSession.status(con, "WO", "30") * 0 + obvatia.bl.scan.ScanTestSession.status(con, "WO", "40") * 0
                + obvatia.bl.scan.ScanTestSession.status(con, "WO", "10"));
        // Two flags fire automatically on events 4 and 20. The inventory line has MAXINVENTORY 2,
        // CIRCINVENTORY 1 and one garment still to be returned. The open work order has activate
        // flag 3, and its line replaces that inventory with 2 ordered, 1 filled.
        sql("insert into FLAG (FLAG_ID, CODE, FLAGTYPE) values (4470104, 'I42R', 1), (4470120, 'I42S', 1)",
            "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, EVENT) values (4470104, 4470104, 4), (4470120, 4470120, 20)",
            "update WEARERINVENTORY set FINISHINGMETHOD_ID = 1000000, MAXINVENTORY = 2, CIRCINVENTORY = 1, QTYTOBERETURNEDDECREASEMAX = 1 where WEARERINVENTORY_ID = 4470101",
            "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, STATUS_ID, ACTIVATEREPLACEMENTFLAG) values (4470101, 4470101, 1000000, 4470101, " + open + ", 3)",
            "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, OLDWEARERINVENTORY_ID, REPLACEOPTION, QUANTITYORDERED, QUANTITYFILLED,"
                    + " QUANTITYCANCELLED) values (4470101, 4470101, 1000000, 1000000, 4470101, 1, 2, 1, 0)");
        // Sits between the raw inserts and the scan, so the refresh happens before the scan reads
        // the new flags and work order.
        refreshServerCaches();
        scan("/client/soilScan/scan", "I42-OLD").andExpect(jsonPath("$.validationError").doesNotExist());
        // Expected 4470101/4470101/0/2: the item points at the work order and the line,
        // QTYTOBERETURNEDDECREASEMAX falls from 1 to 0, and both automatic flags are on the item.
        assertEquals("4470101/4470101/0/2", value("select UI.REPLACEMENTWORKORDER_ID || '/' || UINP.REPLACEMENTWORKORDERLINE_ID || '/' || WI.QTYTOBERETURNEDDECREASEMAX"
                + " || '/' || (select count(*) from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and F.FLAG_ID in (4470104, 4470120))"
                + " from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP, WEARERINVENTORY WI where UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID"
                + " and UI.UNIQUEITEM_ID = 4470101"));
    }
}
