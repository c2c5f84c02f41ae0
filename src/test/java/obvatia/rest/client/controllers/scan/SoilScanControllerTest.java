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

    /** A pool item back from its distribution point is received once: it leaves the point (kept as its last one) and counts one wash; a second inscan is refused. */
    @Test
    void poolItemIsScannedInOnce() throws Exception {
        customer();
        item(1100151, "RS-SOIL2");
        sql("update UNIQUEITEM set DISTRIBUTIONPOINT_ID = 1000000 where UNIQUEITEM_ID = 1100151");
        scan("/client/soilScan/scan", "RS-SOIL2").andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList[0].distributionPointID").value(1000000))
                .andExpect(jsonPath("$.uniqueItemList[0].departmentDescription").value("Rest dept"));
        assertEquals("null/1000000/1", String.valueOf(value("select nvl(to_char(DISTRIBUTIONPOINT_ID), 'null') || '/' || LASTDISTRIBUTIONPOINT_LINK_ID || '/' || WASHESTOTAL"
                + " from UNIQUEITEM where UNIQUEITEM_ID = 1100151")));
        scan("/client/soilScan/scan", "RS-SOIL2").andExpect(jsonPath("$.validationError.errorCode").value("ITEM_ALREADY_SCANNED_IN"));
        assertEquals(1L, ((Number) value("select WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID = 1100151")).longValue());
    }

    /** A wearer's garment scanned in carries the distribution point and department of the wearer's employment, and its scan the wearer's customer. */
    @Test
    void wearersGarmentIsScannedInForItsWearersPoint() throws Exception {
        customer();
        item(1100152, "RS-WEAR");
        sql("update UNIQUEITEM set POOLITEM = 2, FINISHINGMETHOD_ID = 1000000 where UNIQUEITEM_ID = 1100152",
            "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (1100152, 1000000, 1100152, 'Rest wearer')",
            "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, DISTRIBUTIONPOINT_ID) values (1100152, 1100152, 1000000)",
            "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID) values (1100152, 1100152)");
        scan("/client/soilScan/scan", "RS-WEAR").andExpect(jsonPath("$.validationError").doesNotExist())
                .andExpect(jsonPath("$.uniqueItemList[0].distributionPointID").value(1000000)).andExpect(jsonPath("$.uniqueItemList[0].departmentDescription").value("Rest dept"));
        assertEquals(1000000L, ((Number) value("select CUSTOMER_LINK_ID from SCAN where UNIQUEITEM_LINK_ID = 1100152")).longValue());
    }
}
