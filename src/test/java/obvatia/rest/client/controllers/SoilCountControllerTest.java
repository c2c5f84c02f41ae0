/*
 * Drives the soil-count endpoints end to end. Load makes or fetches a count's lines for a
 * distribution point, customer and date, and GET reads lines by ID. POST to /client/soilCounts
 * saves keypad and abused counts with non-conformities per workstation, and POST to process
 * completes the count. Load must run first, because the generated line IDs it returns are what
 * every later request sends. The two S31 tests share one seeded customer but use separate
 * distribution points, so their counts never mix.
 */
package obvatia.rest.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import obvatia.rest.client.ClientRestTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class SoilCountControllerTest extends ClientRestTestBase {

    /** The soil count of a distribution point and date is loaded (made when missing); unknown count lines are an error. */
    @Test
    void soilCount() throws Exception {
        customer();
        // Only the shape is asserted, since which lines appear depends on the seeded customer.
        rest().perform(post("/client/soilCounts/load").param("distributionPointID", "1000000").param("customerID", "1000000")
                .param("countDate", "20310115")).andExpect(status().isOk()).andExpect(jsonPath("$").isArray());
        // A line ID that does not exist gives 500, not an empty list.
        rest().perform(get("/client/soilCounts").param("soilCountLineIDList", "1099999")).andExpect(status().isInternalServerError());
    }

    /** A new count of a date sent as the client sends dates has a line per counted product, committed: the lines read back, their counts are saved and processed; a count that is no number is refused. */
    @Test
    void countTwoProducts() throws Exception {
        customer();
        // Distribution point 1125061 is new, so its count is made fresh; the two customer product
        // rows differ in size (1000000 versus none) and in count method (1 versus 2), and each
        // becomes a line.
        sql("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER) values (1125061, 1000000, 1000000, 61)",
            "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SOILCOUNTMETHOD, SOILWEIGHT) values"
                + " (1125061, 1000000, 1000000, 1000000, 1, 0.5), (1125062, 1000000, 1000000, null, 2, 0.5)");
        String lines = rest().perform(post("/client/soilCounts/load").param("distributionPointID", "1125061").param("customerID", "1000000").param("countDate", "20310116"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(2)).andReturn().getResponse().getContentAsString();
        // The count date is sent as a compact yyyyMMdd string and must be stored as the matching
        // SQL DATE; the lines are reached through the join on SOILCOUNT_ID.
        assertEquals(2L, ((Number) value("select count(*) from SOILCOUNTLINE L, SOILCOUNT C where C.SOILCOUNT_ID = L.SOILCOUNT_ID and C.DISTRIBUTIONPOINT_LINK_ID = 1125061"
                + " and C.COUNTDATE = DATE '2031-01-16' and L.PLPC_ID in (1125061, 1125062)")).longValue());
        var json = new com.fasterxml.jackson.databind.ObjectMapper().readTree(lines);
        // The line IDs are generated, so they are read from the load answer and reused by every
        // later request.
        long first = json.get(0).get("soilCountLineID").asLong(), second = json.get(1).get("soilCountLineID").asLong();
        // The second element of the answer must be the line with ID second.
        rest().perform(get("/client/soilCounts").param("soilCountLineIDList", first + "," + second)).andExpect(status().isOk()).andExpect(jsonPath("$[1].soilCountLineID").value(second));
        rest().perform(post("/client/soilCounts/process").contentType(MediaType.APPLICATION_JSON)
                .content("[{\"soilCountLineID\":" + first + ",\"countKeyPad\":12},{\"soilCountLineID\":" + second + ",\"countKeyPad\":7,\"countAbused\":1}]"))
                .andExpect(status().isOk());
        // COUNTED works out as keypad minus abused: 12 − 0 = 12 and 7 − 1 = 6; listagg orders by
        // line ID, so first must also be the lower ID.
        assertEquals("12,6", value("select listagg(COUNTED, ',') within group (order by SOILCOUNTLINE_ID) from SOILCOUNTLINE where SOILCOUNTLINE_ID in (" + first + ", " + second + ")"));
        // Processing leaves the product row's soil weight at its seeded 0.5.
        assertEquals(0.5, ((Number) value("select SOILWEIGHT from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 1125061")).doubleValue());
        // A string where a number is expected fails JSON binding on the save endpoint, which gives
        // 400.
        rest().perform(post("/client/soilCounts").contentType(MediaType.APPLICATION_JSON).content("[{\"soilCountLineID\":" + first + ",\"countKeyPad\":\"twelve\"}]"))
                .andExpect(status().isBadRequest());
    }

    /**
     * Set once the S31 rows exist. Because the field is static, it lasts across this class's test
     * methods, so the inserts run only once.
     */
    private static boolean s31;

    /** Customer 3160000 with distribution points 3160000 and 3160010, counted products S31SHIRT (size, finishing method) and S31TOWEL, reject reason S31TORN; once. */
    private static synchronized void s31Customer() throws Exception {
        // Together with synchronized, the flag check makes a concurrent second call wait and then
        // skip, so the fixed IDs are never inserted twice.
        if (!s31) {
            s31 = true;
            // Only the shirt's product row has a size and a finishing method, which
            // countsPerWorkstation reads back in the line descriptions; both rows use count method
            // 1.
            sql("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (3160000, 3160000, 'S31 customer', 1, 'Y')",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE) values (3160000, 3160000, 1, 'S31 dept', 'Y')",
                "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (3160000, 3160000, 'S31DP', 'Y')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER) values (3160000, 3160000, 3160000, 1), (3160010, 3160000, 3160000, 2)",
                "insert into PRODUCT (PRODUCT_ID, CODE) values (3160001, 'S31SHIRT'), (3160002, 'S31TOWEL')",
                "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (3160001, 1, 'S31 shirt'), (3160002, 1, 'S31 towel')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, ACTIVE) values (3160001, 'S31L', 'Y')",
                "insert into SIZEDEFINITION_DESC (SIZEDEFINITION_ID, LANGUAGE_ID, DESCRIPTION) values (3160001, 1, 'S31 large')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (3160001, 'S31FOLD')",
                "insert into FINISHINGMETHOD_DESC (FINISHINGMETHOD_ID, LANGUAGE_ID, DESCRIPTION) values (3160001, 1, 'S31 folded')",
                "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SOILCOUNTMETHOD) values"
                    + " (3160001, 3160000, 3160001, 3160001, 3160001, 1), (3160002, 3160000, 3160002, null, null, 1)",
                "insert into REJECTREASON (REJECTREASON_ID, CODE, REJECTREASONTYPE, SEQUENCENUMBER) values (3160001, 'S31TORN', 0, 1)",
                "insert into REJECTREASON_DESC (REJECTREASON_ID, LANGUAGE_ID, DESCRIPTION) values (3160001, 1, 'S31 torn')");
        }
    }

    /**
     * Loads the S31 customer's count on a fixed date at the given point and returns the lines as a
     * JSON array, ready to edit and resend.
     */
    private static ArrayNode load(long distributionPointID) throws Exception {
        return (ArrayNode) new ObjectMapper().readTree(rest().perform(post("/client/soilCounts/load").param("distributionPointID", String.valueOf(distributionPointID))
                .param("customerID", "3160000").param("countDate", "20310301")).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    /**
     * Posts the lines as the JSON body, asserts the given HTTP status and returns the answer body.
     * The int parameter shares its name with the statically imported status() matcher; Java tells
     * them apart by the call parentheses.
     */
    private static String counts(String url, ArrayNode lines, int status) throws Exception {
        return rest().perform(post(url).contentType(MediaType.APPLICATION_JSON).content(lines.toString())).andExpect(status().is(status)).andReturn().getResponse().getContentAsString();
    }

    /**
     * The client's lines come with their product, size and finishing method described; a save stores one row per line and
     * workstation with its non-conformities, the line counting all its workstations; the load answers the workstation's row.
     */
    @Test
    void countsPerWorkstation() throws Exception {
        s31Customer();
        ArrayNode lines = load(3160000);
        assertEquals("S31 shirt", lines.get(0).at("/product/description").asText());
        assertEquals("S31L S31 large S31FOLD S31 folded S31TOWEL", lines.get(0).at("/sizeDefinition/code").asText() + " " + lines.get(0).at("/sizeDefinition/description").asText()
                + " " + lines.get(0).at("/finishingMethod/code").asText() + " " + lines.get(0).at("/finishingMethod/description").asText() + " " + lines.get(1).at("/product/code").asText());
        // Workstation 1 is the one the later SQL checks filter on, so the row they read is the one
        // this request saved.
        assertEquals(1, lines.get(0).get("workstationID").asInt());
        long shirt = lines.get(0).get("soilCountLineID").asLong(), towel = lines.get(1).get("soilCountLineID").asLong();
        // A row for another workstation, 3160009, with keypad 4 and abused 1 is seeded so that the
        // line totals must add up both workstations.
        sql("insert into SOILCOUNTLINEWS (SOILCOUNTLINEWS_ID, SOILCOUNTLINE_ID, WORKSTATION_ID, COUNTKEYPAD, COUNTABUSED) values (3160001, " + shirt + ", 3160009, 4, 1)");
        JsonNode torn = null;
        // The reject reason is taken from the listing endpoint, so the non-conformity is sent back
        // in the form the client receives; torn keeps the last match and stays null if there is
        // none.
        for (JsonNode reason : new ObjectMapper().readTree(rest().perform(get("/client/rejectedReasons")).andReturn().getResponse().getContentAsString())) {
            torn = reason.get("id").asLong() == 3160001 ? reason : torn;
        }
        ((ObjectNode) lines.get(0)).put("countKeyPad", 10).put("countAbused", 2).putArray("soilCountLineNonConfList").addObject().put("quantity", 3).set("rejectReason", torn);
        ((ObjectNode) lines.get(1)).put("countKeyPad", 5);
        ArrayNode saved = (ArrayNode) new ObjectMapper().readTree(counts("/client/soilCounts", lines, 200));
        // The shirt's countRejected equals the quantity 3 of its one non-conformity; the towel has
        // none and shows 0.
        assertEquals("3 S31TORN S31 torn 0", saved.get(0).get("countRejected").asText() + " " + saved.at("/0/soilCountLineNonConfList/0/rejectReason/code").asText() + " "
                + saved.at("/0/soilCountLineNonConfList/0/rejectReason/description").asText() + " " + saved.get(1).get("countRejected").asText());
        // Line totals sum the workstations: for the shirt, keypad 4 + 10 = 14, abused 1 + 2 = 3
        // and counted 14 − 3 = 11; the towel has only this save, so 5, 0, 5.
        assertEquals("14 3 11,5 0 5", value("select listagg(COUNTKEYPAD || ' ' || COUNTABUSED || ' ' || COUNTED, ',') within group (order by SOILCOUNTLINE_ID) from SOILCOUNTLINE"
                + " where SOILCOUNTLINE_ID in (" + shirt + ", " + towel + ")"));
        // Only workstation 1's row is read: it has the ID the save returned, the sent counts 10
        // and 2, and one non-conformity with reason 3160001 and quantity 3.
        assertEquals(saved.get(0).get("soilCountLineWSID").asLong() + " 10 2 3160001 3", value("select WS.SOILCOUNTLINEWS_ID || ' ' || COUNTKEYPAD || ' ' || COUNTABUSED || ' ' || REJECTREASON_ID"
                + " || ' ' || QUANTITY from SOILCOUNTLINEWS WS join SOILCOUNTLINENONCONF NC on NC.SOILCOUNTLINEWS_ID = WS.SOILCOUNTLINEWS_ID where SOILCOUNTLINE_ID = " + shirt + " and WORKSTATION_ID = 1"));
        ArrayNode loaded = (ArrayNode) new ObjectMapper().readTree(rest().perform(get("/client/soilCounts").param("soilCountLineIDList", shirt + "," + towel))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        // Reading the lines back by ID must give exactly the JSON the save returned.
        assertEquals(saved.toString(), loaded.toString());
        ((ObjectNode) loaded.get(0)).put("countKeyPad", 8);
        ((ObjectNode) loaded.at("/0/soilCountLineNonConfList/0")).put("quantity", 2);
        counts("/client/soilCounts", loaded, 200);
        // After the resave, workstation 1 still has one non-conformity, now with quantity 2, and
        // the line keypad is 4 + 8 = 12, so the earlier 10 was replaced rather than added.
        assertEquals("1 2 12", value("select count(*) || ' ' || sum(QUANTITY) || ' ' || (select COUNTKEYPAD from SOILCOUNTLINE where SOILCOUNTLINE_ID = " + shirt + ") from SOILCOUNTLINEWS WS"
                + " join SOILCOUNTLINENONCONF NC on NC.SOILCOUNTLINEWS_ID = WS.SOILCOUNTLINEWS_ID where SOILCOUNTLINE_ID = " + shirt + " and WORKSTATION_ID = 1"));
        ((ObjectNode) loaded.at("/0/soilCountLineNonConfList/0/rejectReason")).put("id", 3169999);
        ((ObjectNode) loaded.get(0)).put("countKeyPad", 9);
        // Reason 3169999 is unknown, so the save fails with 500.
        counts("/client/soilCounts", loaded, 500);
        // The keypad stays 12 and the quantity stays 2 although keypad 9 was sent, so nothing of
        // the failed save was kept.
        assertEquals("12 2", value("select COUNTKEYPAD || ' ' || (select sum(QUANTITY) from SOILCOUNTLINENONCONF NC join SOILCOUNTLINEWS WS on NC.SOILCOUNTLINEWS_ID = WS.SOILCOUNTLINEWS_ID"
                + " where SOILCOUNTLINE_ID = " + shirt + ") from SOILCOUNTLINE where SOILCOUNTLINE_ID = " + shirt));
    }

    /** Processing the counts completes their count with its lines (all stored as changed); an unknown line is the not-found error. */
    @Test
    void processCount() throws Exception {
        s31Customer();
        // Point 3160010 is not used by countsPerWorkstation, so no workstation counts exist here
        // beforehand.
        ArrayNode lines = load(3160010);
        ((ObjectNode) lines.get(0)).put("countKeyPad", 6).put("countAbused", 1);
        ((ObjectNode) lines.get(1)).put("countKeyPad", 3);
        counts("/client/soilCounts/process", lines, 200);
        // Each line ends up with DBFLAG U, and counted is keypad minus abused: 6 − 1 = 5 and 3 − 0
        // = 3.
        assertEquals("U 6 5,U 3 3", value("select listagg(DBFLAG || ' ' || COUNTKEYPAD || ' ' || COUNTED, ',') within group (order by SOILCOUNTLINE_ID) from SOILCOUNTLINE L"
                + " join SOILCOUNT C on C.SOILCOUNT_ID = L.SOILCOUNT_ID where C.DISTRIBUTIONPOINT_LINK_ID = 3160010"));
        ((ObjectNode) lines.get(1)).put("soilCountLineID", 3169999);
        // The unknown line ID gives 500 with a JSON body whose message names the table and the ID.
        assertEquals("SOILCOUNTLINE 3169999 not found", new ObjectMapper().readTree(counts("/client/soilCounts/process", lines, 500)).get("message").asText());
    }
}
