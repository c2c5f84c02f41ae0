/*
 * Checks that the service charge group listing includes an active usage-1 group only when a repair
 * type refers to it.
 */
package obvatia.rest.client.controllers.scan;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class RepairTypeGroupControllerTest extends ClientRestTestBase {

    /** Service charge groups (usage 1) that hold repair types. */
    @Test
    void serviceChargeGroups() throws Exception {
        // Both groups are active, have usage 1 and have descriptions. Only RSSG1 gets repair type
        // RSRT, so having no repair type is the one thing that sets RSSG2 apart.
        sql("insert into REPAIRTYPEGROUP (REPAIRTYPEGROUP_ID, CODE, ACTIVE, USAGE) values (1100030, 'RSSG1', 'Y', '1')",
            "insert into REPAIRTYPEGROUP (REPAIRTYPEGROUP_ID, CODE, ACTIVE, USAGE) values (1100031, 'RSSG2', 'Y', '1')",
            "insert into REPAIRTYPEGROUP_DESC (REPAIRTYPEGROUP_ID, LANGUAGE_ID, DESCRIPTION) values (1100030, 1, 'Buttons')",
            "insert into REPAIRTYPEGROUP_DESC (REPAIRTYPEGROUP_ID, LANGUAGE_ID, DESCRIPTION) values (1100031, 1, 'Empty')",
            "insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, REPAIRTYPEGROUP_ID) values (1100030, 'RSRT', 1100030)");
        // hasItem and not(hasItem) let the result hold other groups already in the database, so
        // only these two codes are checked.
        rest().perform(get("/client/repairTypeGroups/serviceCharges")).andExpect(jsonPath("$[*].code", hasItem("RSSG1")))
                .andExpect(jsonPath("$[*].code", not(hasItem("RSSG2"))));
    }
}
