/*
 * Checks how controller failures are turned into HTTP answers. A refused packing-note lock must
 * come back as 500 with its path, error code and message, and must be written to WEBSERVICELOG. A
 * request missing a required parameter must come back as 400.
 */
package obvatia.rest.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class RestResponseExceptionHandlerTest extends ClientRestTestBase {

    /** A controller's error answers with its status, path and message, and is logged in WEBSERVICELOG; a missing parameter is a bad request. */
    @Test
    void errorIsShapedAndLogged() throws Exception {
        // The packing note is already being processed at another workstation, R960070, so locking
        // it must fail.
        sql("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (960070, 'R960070', 'Other', 1, 1)",
            "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, INPROCESSATWORKSTATION_ID) values (960070, 960070, 960070)");
        // The error body repeats the request path, uses error code 500, and carries the
        // workstation's code and description in its message.
        rest().perform(post("/client/packingNotes/960070/lock")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.path").value("/client/packingNotes/960070/lock")).andExpect(jsonPath("$.errorCode").value("500"))
                .andExpect(jsonPath("$.message").value("Packing note 960070 is being processed at workstation R960070 Other. Processing is not allowed."));
        // The failed call is logged under its path with return code 500.
        assertEquals("500", value("select RETURNCODE from WEBSERVICELOG where FUNCTION = '/client/packingNotes/960070/lock'"));
        // Departments are requested without the parameter they need, which is expected as a bad
        // request with status 400 in the body.
        rest().perform(get("/client/departments")).andExpect(status().isBadRequest()).andExpect(jsonPath("$.status").value(400));
    }
}
