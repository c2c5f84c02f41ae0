package obvatia.rest.client.controllers;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;

class PackingStatusControllerTest extends ClientRestTestBase {

    /** The packing status per delivery day and route; a delivery date that is no date is an error. */
    @Test
    void packingStatus() throws Exception {
        rest().perform(get("/client/packingStatus/deliveryDays")).andExpect(status().isOk());
        rest().perform(get("/client/packingStatus/routeDetailsPerDeliveryDay").param("deliveryDate", "20310115")
                .param("showCompletedRoutes", "true")).andExpect(status().isOk());
        rest().perform(get("/client/packingStatus/routeDetailsPerDeliveryDay").param("deliveryDate", "20311345").param("showCompletedRoutes", "true"))
                .andExpect(status().isInternalServerError());
    }
}
