/*
 * Checks the endpoint that tells whether service charge repair types exist for a customer and an
 * item; its answer is the bare text true or false.
 */
package obvatia.rest.client.controllers.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class RepairTypeControllerTest extends ClientRestTestBase {

    /**
     * Always asks for item 1100040 at distribution point 0 and returns the raw body, so callers
     * compare it with the strings "true" and "false".
     */
    private static String exists(long customerID) throws Exception {
        return rest().perform(get("/client/repairTypes/existsRepairTypesForCustomer").param("customerID", "" + customerID)
                .param("uniqueItemID", "1100040").param("distributionPointID", "0")).andReturn().getResponse().getContentAsString();
    }

    /** Service charge repair types exist for an item of a customer with variable services; not for an unknown customer. */
    @Test
    void serviceChargeRepairTypesExist() throws Exception {
        // The customer has VARIABLESERVICES '1'. The repair type is active and belongs to an
        // active group with USAGE '1', the usage the group test treats as service charge.
        sql("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, VARIABLESERVICES) values (1100040, 1100040, 'RS customer', '1')",
            "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMEROWNED) values (1100040, 'RS-UI-40', 'N')",
            "insert into REPAIRTYPEGROUP (REPAIRTYPEGROUP_ID, CODE, ACTIVE, USAGE) values (1100040, 'RSSC', 'Y', '1')",
            "insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE, CATEGORY, SELECTABLEFOR, REPAIRTYPEGROUP_ID) values (1100040, 'RSSCT', 'Y', 2, '0', 1100040)");
        assertEquals("true", exists(1100040));
        // 1199999 has no customer row, so the answer is false even though the same item and repair
        // type exist.
        assertEquals("false", exists(1199999));
    }
}
