package obvatia.rest.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class RestResponseExceptionHandlerTest extends ClientRestTestBase {

    /** A controller's error answers with its status, path and message, and is logged in WEBSERVICELOG; a missing parameter is a bad request. */
    @Test
    void errorIsShapedAndLogged() throws Exception {
        rest().perform(get("/client/containers/idCode:RNOSUCH")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.path").value("/client/containers/idCode:RNOSUCH")).andExpect(jsonPath("$.errorCode").value("500"))
                .andExpect(jsonPath("$.message").value("Container RNOSUCH not found"));
        assertEquals("500", value("select RETURNCODE from WEBSERVICELOG where FUNCTION = '/client/containers/idCode:RNOSUCH'"));
        rest().perform(get("/client/departments")).andExpect(status().isBadRequest()).andExpect(jsonPath("$.status").value(400));
    }
}
