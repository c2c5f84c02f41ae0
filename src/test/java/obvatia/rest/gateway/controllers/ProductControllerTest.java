package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Products through the gateway (ProductController, ProductRestService, PDProductRest). */
class ProductControllerTest extends AbsServerTestBase {

    @Test
    void productIsAddedOnceAndServedByCode() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (1200050, 'GW12PG')"));
        String product = "{\"code\":\"GW12P\",\"description\":\"Gw product\",\"productGroupCode\":\"GW12PG\"}";
        var added = rest().perform(post("/gateway/products").contentType(MediaType.APPLICATION_JSON).content(product)).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        String one = rest().perform(get("/gateway/products/GW12P")).andReturn().getResponse().getContentAsString();
        assertTrue(one.contains("\"description\":\"Gw product\"") && one.contains("\"productGroupCode\":\"GW12PG\""), one);
        // the same code again
        var again = rest().perform(post("/gateway/products").contentType(MediaType.APPLICATION_JSON).content(product)).andReturn().getResponse();
        assertEquals(412, again.getStatus());
        assertTrue(again.getContentAsString().contains("PRO004"), again.getContentAsString());
    }
}
