package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class SoilCountControllerTest extends ClientRestTestBase {

    /** The soil count of a distribution point and date is loaded (made when missing); unknown count lines are an error. */
    @Test
    void soilCount() throws Exception {
        customer();
        rest().perform(post("/client/soilCounts/load").param("distributionPointID", "1000000").param("customerID", "1000000")
                .param("countDate", "20310115")).andExpect(status().isOk()).andExpect(jsonPath("$").isArray());
        rest().perform(get("/client/soilCounts").param("soilCountLineIDList", "1099999")).andExpect(status().isInternalServerError());
    }
}
