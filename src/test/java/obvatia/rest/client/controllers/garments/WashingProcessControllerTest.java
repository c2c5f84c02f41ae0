/*
 * Checks that the washing process list offers only rewash processes, and that the exists check
 * answers true once one is present. It seeds one rewash process (type 1) and one normal process
 * (type 0), each with a description in language 1.
 */
package obvatia.rest.client.controllers.garments;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class WashingProcessControllerTest extends ClientRestTestBase {

    /** Only rewash processes (type 1) are offered, with their description in the session's language. */
    @Test
    void rewashProcesses() throws Exception {
        // RSNORMAL has type 0 and is the process that must be filtered out; RSREWASH has type 1
        // and must be listed.
        sql("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, WASHINGPROCESSTYPE) values (1100000, 'RSREWASH', 1)",
            "insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE, WASHINGPROCESSTYPE) values (1100001, 'RSNORMAL', 0)",
            "insert into WASHINGPROCESS_DESC (WASHINGPROCESS_ID, LANGUAGE_ID, DESCRIPTION) values (1100000, 1, 'Rewash')",
            "insert into WASHINGPROCESS_DESC (WASHINGPROCESS_ID, LANGUAGE_ID, DESCRIPTION) values (1100001, 1, 'Normal')");
        // The test checks membership by code rather than list length, so any other washing
        // processes already in the database don't affect the result.
        rest().perform(get("/client/washingProcesses")).andExpect(jsonPath("$[*].code", hasItem("RSREWASH")))
                .andExpect(jsonPath("$[*].code", not(hasItem("RSNORMAL"))));
        // Answers true here because RSREWASH, seeded above, is a rewash process.
        rest().perform(get("/client/washingProcesses/existsRewashWashingProcess")).andExpect(content().string("true"));
    }
}
