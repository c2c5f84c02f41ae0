/*
 * Checks the repair request endpoints for one pool item: it seeds an item and two repair types,
 * then reads the item's repair info and asks whether any repair type exists for it.
 */
package obvatia.rest.client.controllers.garments;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class RequestRepairControllerTest extends ClientRestTestBase {

    /** The repair types that an item may get pointed (selectable for its kind: pool or customer owned), with their descriptions. */
    @Test
    void repairInfoOfItem() throws Exception {
        // The item is pool-owned (CUSTOMEROWNED 'N'), so only RSPOOL, with SELECTABLEFOR '1',
        // should be offered to it; RSOWN, with SELECTABLEFOR '2', serves as the counter-case. Each
        // type gets a description in language 1.
        sql("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMEROWNED) values (1100290, 'RS-UI-290', 'N')",
            "insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE, REPAIRUSAGE, REPAIRPOINTERSELECTABLE, DEFAULTFOR, SELECTABLEFOR) values (1100290, 'RSPOOL', 'Y', '1', 'Y', '1', '1')",
            "insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE, REPAIRUSAGE, REPAIRPOINTERSELECTABLE, DEFAULTFOR, SELECTABLEFOR) values (1100291, 'RSOWN', 'Y', '1', 'Y', '1', '2')",
            "insert into REPAIRTYPE_DESC (REPAIRTYPE_ID, LANGUAGE_ID, DESCRIPTION) values (1100290, 1, 'Seam')",
            "insert into REPAIRTYPE_DESC (REPAIRTYPE_ID, LANGUAGE_ID, DESCRIPTION) values (1100291, 1, 'Own seam')");
        // The filter expressions pick rows by code, so the check holds whatever other repair types
        // the list carries; the pointer list is empty because no repair pointers are seeded.
        rest().perform(get("/client/requestRepair/1100290")).andExpect(jsonPath("$.repairTypeList[?(@.code == 'RSPOOL')].description").value("Seam"))
                .andExpect(jsonPath("$.repairTypeList[?(@.code == 'RSOWN')]").isEmpty()).andExpect(jsonPath("$.repairPointerList.length()").value(0));
        // The item ID goes as a query parameter here rather than a path segment, and the answer is
        // the bare text true.
        rest().perform(get("/client/requestRepair/repairTypes/existsRepairTypeForItem").param("uniqueItemID", "1100290")).andExpect(content().string("true"));
    }
}
