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

    @Test
    void sizesAndPackContentsAddedToAProductAreListed() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE) values (970050, 'GW97PG')");
            con.createStatement().executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (970050, 'GW97F')");
            return con.createStatement().executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (970050, 'GW97S')");
        });
        for (String body : new String[] {"{\"code\":\"GW97P\",\"description\":\"Pack\",\"productGroupCode\":\"GW97PG\"}",
                "{\"code\":\"GW97C\",\"description\":\"Contents\",\"productGroupCode\":\"GW97PG\"}"}) {
            assertEquals(201, rest().perform(post("/gateway/products").contentType(MediaType.APPLICATION_JSON).content(body)).andReturn().getResponse().getStatus());
        }
        var size = rest().perform(post("/gateway/products/sizes").contentType(MediaType.APPLICATION_JSON).content("{\"productCode\":\"GW97C\",\"sizeCode\":\"GW97S\"}"))
                .andReturn().getResponse();
        assertEquals(201, size.getStatus(), size.getContentAsString());
        String sizes = rest().perform(get("/gateway/products/sizes/GW97C")).andReturn().getResponse().getContentAsString();
        assertTrue(sizes.contains("\"code\":\"GW97S\""), sizes);
        var pack = rest().perform(post("/gateway/products/packContents").contentType(MediaType.APPLICATION_JSON)
                .content("{\"productCode\":\"GW97P\",\"contentsProductCode\":\"GW97C\",\"contentsSizeCode\":\"GW97S\",\"contentsFinMethodCode\":\"GW97F\",\"quantity\":3}"))
                .andReturn().getResponse();
        assertEquals(201, pack.getStatus(), pack.getContentAsString());
        String contents = rest().perform(get("/gateway/products/packContents/GW97P")).andReturn().getResponse().getContentAsString();
        assertTrue(contents.contains("\"contentsProductCode\":\"GW97C\"") && contents.contains("\"quantity\":3"), contents);
    }

    @Test
    void productGroupIsAddedAndServedWithItsTurnoverGroupAndExclusions() throws Exception {
        inTransaction(con -> con.createStatement().executeUpdate("insert into ACTIVITY (ACTIVITY_ID, CODE) values (990050, 'GW99A')"));
        var added = rest().perform(post("/gateway/products/productGroups").contentType(MediaType.APPLICATION_JSON)
                .content("{\"code\":\"GW99PG\",\"activityCode\":\"GW99A\",\"excludeCorrShortages\":true}")).andReturn().getResponse();
        assertEquals(201, added.getStatus(), added.getContentAsString());
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE) values (990050, 'GW99L'), (990051, 'GW99V')");
            return con.createStatement().executeUpdate("update PRODUCTGROUP set LOSSTURNOVERGROUP_ID = 990050, ADVANCETURNOVERGROUP_ID = 990051 where CODE = 'GW99PG'");
        });
        String one = rest().perform(get("/gateway/products/productGroups/GW99PG")).andReturn().getResponse().getContentAsString();
        assertTrue(one.contains("\"activityCode\":\"GW99A\"") && one.contains("\"lossTurnoverGroupCode\":\"GW99L\"")
                && one.contains("\"advanceTurnoverGroupCode\":\"GW99V\""), one);
        assertTrue(one.contains("\"excludeCorrShortages\":true") && one.contains("\"excludeCorrOrderDeliveries\":false"), one);
    }
}
