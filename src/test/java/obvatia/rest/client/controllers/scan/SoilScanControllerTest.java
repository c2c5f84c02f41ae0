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

    /** Wearers' items scanned in soiled are received (stay 30) and lose their deposit stock location. */
    @Test
    void wearerItemsSoilScan() throws Exception {
        for (long id : new long[] {1125001, 1125002}) {
            wearerItem(id, "RS-W" + id);
            scan("/client/soilScan/scan", "RS-W" + id).andExpect(jsonPath("$.validationError").doesNotExist()).andExpect(jsonPath("$.uniqueItemList[0].uniqueItemID").value(id));
            assertEquals(30L, ((Number) stayNr(id)).longValue());
            assertEquals(null, value("select DEPOSITSTOCKLOCATION from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = " + id));
        }
    }
}
