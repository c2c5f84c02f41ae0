/*
 * Checks that the container repair type list shows only active types from an active group of usage
 * 2, each with its description in language 1.
 */
package obvatia.rest.client.controllers.scan;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ContainerRepairTypeControllerTest extends ClientRestTestBase {

    /** The active container repair types of active container repair groups (usage 2). */
    @Test
    void activeRepairTypes() throws Exception {
        // One active group of usage '2' holds an active type RSCR1 and an inactive type RSCR2;
        // only RSCR1 has a description row.
        sql("insert into REPAIRTYPEGROUP (REPAIRTYPEGROUP_ID, CODE, ACTIVE, USAGE) values (1100020, 'RSCG', 'Y', '2')",
            "insert into CONTAINERREPAIRTYPE (CONTAINERREPAIRTYPE_ID, CODE, ACTIVE, DEFAULTTIME, REPAIRTYPEGROUP_ID) values (1100020, 'RSCR1', 'Y', 5, 1100020)",
            "insert into CONTAINERREPAIRTYPE (CONTAINERREPAIRTYPE_ID, CODE, ACTIVE, REPAIRTYPEGROUP_ID) values (1100021, 'RSCR2', 'N', 1100020)",
            "insert into CONTAINERREPAIRTYPE_DESC (CONTAINERREPAIRTYPE_ID, LANGUAGE_ID, DESCRIPTION) values (1100020, 1, 'Wheel')");
        // Membership checks rather than a length check, so other repair types in the database
        // don't matter. The description is read through a filter on the code RSCR1.
        rest().perform(get("/client/containerRepairTypes")).andExpect(jsonPath("$[*].code", hasItem("RSCR1")))
                .andExpect(jsonPath("$[*].code", not(hasItem("RSCR2")))).andExpect(jsonPath("$[?(@.code == 'RSCR1')].description", hasItem("Wheel")));
    }
}
