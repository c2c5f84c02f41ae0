package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class CleanReturnWeighingControllerTest extends ClientRestTestBase {

    /** An unknown container code is an error (a known one needs the database's delivery date procedures, PACK_DELIVERYBASICS, that H2 lacks). */
    @Test
    void unknownContainer() throws Exception {
        rest().perform(get("/client/cleanReturnWeighing/containerIDCode:RNONE")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value("Container RNONE not found"));
    }
}
