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

    /** A new count of a date sent as the client sends dates has a line per counted product, committed: the lines read back, their counts are saved and processed; a count that is no number is refused. */
    @Test
    void countTwoProducts() throws Exception {
        customer();
        sql("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER) values (1125061, 1000000, 1000000, 61)",
            "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SOILCOUNTMETHOD, SOILWEIGHT) values"
                + " (1125061, 1000000, 1000000, 1000000, 1, 0.5), (1125062, 1000000, 1000000, null, 2, 0.5)");
        String lines = rest().perform(post("/client/soilCounts/load").param("distributionPointID", "1125061").param("customerID", "1000000").param("countDate", "20310116"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(2)).andReturn().getResponse().getContentAsString();
        assertEquals(2L, ((Number) value("select count(*) from SOILCOUNTLINE L, SOILCOUNT C where C.SOILCOUNT_ID = L.SOILCOUNT_ID and C.DISTRIBUTIONPOINT_LINK_ID = 1125061"
                + " and C.COUNTDATE = DATE '2031-01-16' and L.PLPC_ID in (1125061, 1125062)")).longValue());
        var json = new com.fasterxml.jackson.databind.ObjectMapper().readTree(lines);
        long first = json.get(0).get("soilCountLineID").asLong(), second = json.get(1).get("soilCountLineID").asLong();
        rest().perform(get("/client/soilCounts").param("soilCountLineIDList", first + "," + second)).andExpect(status().isOk()).andExpect(jsonPath("$[1].soilCountLineID").value(second));
        rest().perform(post("/client/soilCounts/process").contentType(MediaType.APPLICATION_JSON)
                .content("[{\"soilCountLineID\":" + first + ",\"countKeyPad\":12},{\"soilCountLineID\":" + second + ",\"countKeyPad\":7,\"countAbused\":1}]"))
                .andExpect(status().isOk());
        assertEquals("12,7", value("select listagg(COUNTED, ',') within group (order by SOILCOUNTLINE_ID) from SOILCOUNTLINE where SOILCOUNTLINE_ID in (" + first + ", " + second + ")"));
        assertEquals(0.5, ((Number) value("select SOILWEIGHT from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 1125061")).doubleValue());
        rest().perform(post("/client/soilCounts").contentType(MediaType.APPLICATION_JSON).content("[{\"soilCountLineID\":" + first + ",\"countKeyPad\":\"twelve\"}]"))
                .andExpect(status().isBadRequest());
    }
}
