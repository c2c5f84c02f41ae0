/*
 * Checks that the reject-reason listing includes only reasons of type 0, each described in the
 * session's language.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class RejectedReasonsControllerTest extends ClientRestTestBase {

    /** The reject reasons of service exceptions (type 0), described in the session's language; other types left out. */
    @Test
    void rejectReasons() throws Exception {
        // RR2 has type 1 and so must be left out; only RR1 gets a description row, in language 1.
        sql("insert into REJECTREASON (REJECTREASON_ID, CODE, REJECTREASONTYPE, SEQUENCENUMBER) values (1000011, 'RR1', 0, 1)",
            "insert into REJECTREASON (REJECTREASON_ID, CODE, REJECTREASONTYPE, SEQUENCENUMBER) values (1000012, 'RR2', 1, 2)",
            "insert into REJECTREASON_DESC (REJECTREASON_ID, LANGUAGE_ID, DESCRIPTION) values (1000011, 1, 'Torn')");
        // Matching by ID keeps the checks independent of any other reject reasons in the database,
        // such as S31TORN, which the soil-count tests insert.
        rest().perform(get("/client/rejectedReasons")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == 1000011)].description").value("Torn")).andExpect(jsonPath("$[?(@.id == 1000012)]").isEmpty());
    }
}
