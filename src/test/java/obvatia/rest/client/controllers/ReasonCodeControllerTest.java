/*
 * Checks the reason-code listing: linen reasons come by default, garment reasons come when
 * forGarments is true, a non-boolean flag gives 400, and each code carries its description.
 */
package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class ReasonCodeControllerTest extends ClientRestTestBase {

    /** Linen reason codes by default, garment ones on request; a wrong flag is refused. */
    @Test
    void reasonCodes() throws Exception {
        // There is one code per flag combination, so each request can prove both that one code is
        // included and that the other is excluded.
        sql("insert into REASONCODE (REASONCODE_ID, CODE, LINENREASON, GARMENTREASON) values (1000001, 'RLIN', 'Y', 'N')",
            "insert into REASONCODE (REASONCODE_ID, CODE, LINENREASON, GARMENTREASON) values (1000002, 'RGAR', 'N', 'Y')");
        // The JSONPath filters pick rows by ID, so other reason codes in the database do not
        // disturb the checks.
        rest().perform(get("/client/reasonCodes")).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == 1000001)].code").value("RLIN")).andExpect(jsonPath("$[?(@.id == 1000002)]").isEmpty());
        rest().perform(get("/client/reasonCodes").param("forGarments", "true")).andExpect(jsonPath("$[?(@.id == 1000002)].code").value("RGAR"));
        // "maybe" cannot be bound to a boolean, hence the 400.
        rest().perform(get("/client/reasonCodes").param("forGarments", "maybe")).andExpect(status().isBadRequest());
    }

    /** A reason code comes with its description in the session's language (REASONCODE_DESC). */
    @Test
    void reasonCodeDescription() throws Exception {
        // The description row uses language 1, which must be the session's language for the
        // description to show up.
        sql("insert into REASONCODE (REASONCODE_ID, CODE, LINENREASON, GARMENTREASON) values (3650001, 'W2LIN', 'Y', 'N')",
            "insert into REASONCODE_DESC (REASONCODE_ID, LANGUAGE_ID, DESCRIPTION) values (3650001, 1, 'W2 linen reason')");
        rest().perform(get("/client/reasonCodes")).andExpect(jsonPath("$[?(@.id == 3650001)].description").value("W2 linen reason"));
    }
}
