/*
 * Exercises the gateway's distribution point endpoints end to end: each test sends JSON through
 * MockMvc, then checks the HTTP status and either the response text or the rows written.
 * customer() inserts one shared customer fixture behind a static flag, and every test calls it
 * first, so the tests may run in any order. The tests work on different points or tables: points
 * 11 to 13 are added, while the seeded points 1 to 3 hold deliveries, product lists and lines.
 * unique() and line() build the nested JSON keys that requests use to name a product list or a
 * standard delivery line. LINE_QUERY is the same key written as query parameters.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The distribution points of a customer and their standard deliveries, product lists, standard delivery lines and their amounts per
 * day ("instructions") through the gateway (DistributionPointController, DistributionPointRestService). Distribution point 1 of the
 * customer has no product list, 2 has products A36P1 and A36P2 without lines, 3 has both with a line each.
 */
class DistributionPointControllerTest extends AbsServerTestBase {

    /**
     * Set on the first call of customer(), so the fixture rows are written only once across all
     * test methods; their fixed IDs would collide on a second insert.
     */
    private static boolean customer;

    /** Once, in the first test. */
    private static synchronized void customer() throws Exception {
        if (customer) {
            return;
        }
        // The method is synchronized, so a second caller waits until this first call has finished
        // and then returns at once on the flag.
        customer = true;
        // All fixture rows go in one transaction through inTransaction; the lambda returns null
        // because it yields no value.
        inTransaction(con -> {
            // The reference rows share ID 4360001 and codes starting with A36, and the request
            // JSON below names them by these codes.
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) values (4360001, 4360001, 'A36 customer', 1, 'Y', DATE '2000-01-01', DATE '2999-12-31')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (4360001, 4360001, 1, 'Y')",
                    "insert into COSTCENTER (COSTCENTER_ID, CUSTOMER_ID, CODE) values (4360001, 4360001, 'A36CC')",
                    "insert into TRANSPORTARTICLE (TRANSPORTARTICLE_ID, CODE) values (4360001, 'A36TA')",
                    "insert into PLANTDEPARTMENT (PLANTDEPARTMENT_ID, PLANT_ID, CODE) values (4360001, 1, 'A36PD')",
                    "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (4360001, 'A36P1', 'Y')",
                    "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (4360002, 'A36P2', 'Y')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4360001, 'A36S')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4360001, 'A36F')",
                    "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE) values (4360001, 'A36DS')",
                    "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DELIVERYSCHEME_ID) values (4360001, 4360001, 4360001)",
                    "insert into SEASONTYPE (SEASONTYPE_ID, CODE) values (4360001, 'A36T')",
                    "insert into SEASON (SEASON_ID, CODE, SEASONTYPE_ID) values (4360001, 'A36W', 4360001)" }) {
                con.createStatement().executeUpdate(sql);
            }
            // Points 1 to 3 get IDs 4360001 to 4360003 by appending i to "436000". Each point gets
            // one standard delivery with the same ID and sequence number 1, and the tests check
            // those deliveries by these IDs.
            for (int i = 1; i <= 3; i++) {
                con.createStatement().executeUpdate("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE, TIMESTAMP)"
                        + " values (436000" + i + ", 4360001, " + i + ", 'Y', CURRENT_TIMESTAMP)");
                con.createStatement().executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, TIMESTAMP)"
                        + " values (436000" + i + ", 436000" + i + ", 1, CURRENT_TIMESTAMP)");
            }
            // Each of products A36P1 and A36P2 gets its size A36S, its finishing method A36F and a
            // customer product list with ID 436000p, which the lines below reference.
            for (int p = 1; p <= 2; p++) {
                con.createStatement().executeUpdate("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (436000" + p + ", 4360001)");
                con.createStatement().executeUpdate("insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (436000" + p + ", 4360001)");
                con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                        + " FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, SEASONTYPE_ID) values (436000" + p + ", 4360001, 436000" + p + ", 4360001, 4360001, DATE '2020-01-01',"
                        + " DATE '2999-12-31', 4360001)");
                // Only points 2 and 3 get product lists. The ID is "43600" + dp + p, so point 2
                // product 1 is 4360021 and point 3 product 2 is 4360032. Each gets COUNTSEQUENCE
                // p, ordering method 2 and usage factor 100.
                for (int dp = 2; dp <= 3; dp++) {
                    con.createStatement().executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID,"
                            + " SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE, ORDERINGMETHOD, HOLYDAYUSAGEFACTOR, TIMESTAMP) values (43600" + dp + p
                            + ", 436000" + dp + ", 436000" + p + ", 4360001, 4360001, " + p + ", 2, 100, CURRENT_TIMESTAMP)");
                }
                con.createStatement().executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID,"
                        + " PRODUCTLISTPERCUSTOMER_ID, DELIVERYSCHEME_ID, DATEACTIVE, DATEINACTIVE, TIMESTAMP) values (436000" + p + ", 4360003, 436003" + p
                        + ", 436000" + p + ", 4360001, DATE '2025-01-01', DATE '2999-12-31', CURRENT_TIMESTAMP)");
            }
            return null;
        });
    }

    /**
     * Sends the body as JSON and hands back the response whatever its status, so each caller
     * asserts the status itself.
     */
    private static MockHttpServletResponse call(MockHttpServletRequestBuilder request, String body) throws Exception {
        return call(request.contentType(MediaType.APPLICATION_JSON).content(body));
    }

    private static MockHttpServletResponse call(RequestBuilder request) throws Exception {
        // andReturn() sets no expectations, so error statuses such as 400 and 412 reach the test's
        // own assertions together with the body text.
        return gateway().perform(request).andReturn().getResponse();
    }

    /** The product of a distribution point of the customer, as the requests name it. */
    private static String unique(int distributionPointNumber, String productCode) {
        // Only the point number and the product code vary; customer 4360001, department 1, size
        // A36S and finishing A36F are the fixture's values.
        return "{\"customerNumber\":4360001,\"departmentNumber\":1,\"distributionPointNumber\":" + distributionPointNumber + ",\"productCode\":\"" + productCode
                + "\",\"sizeDefinitionCode\":\"A36S\",\"finishingMethodCode\":\"A36F\"}";
    }

    /** The line of the product of distribution point 3, as the requests name it. */
    private static String line(String productCode) {
        // Always names point 3, scheme A36DS and the seeded lines' active date. Tests move the
        // line to point 2 by replacing the nested unique() text inside it.
        return "{\"uniqueProductListPerDistributionPoint\":" + unique(3, productCode) + ",\"deliverySchemeCode\":\"A36DS\",\"dateActive\":20250101}";
    }

    /**
     * Ends with productCode= so that a caller appends the code. Replacing "Number=3" changes only
     * distributionPointNumber, because the customer and department numbers are 4360001 and 1.
     */
    private static final String LINE_QUERY = "customerNumber=4360001&departmentNumber=1&distributionPointNumber=3&sizeDefinitionCode=A36S&finishingMethodCode=A36F"
            + "&deliverySchemeCode=A36DS&dateActive=20250101&productCode=";

    @Test
    void distributionPointsAreAddedListedAndUpdated() throws Exception {
        customer();
        // Point 11 has a description, a cost center of the customer, a legacy number and a
        // delivery note remark; its add and later updates are checked by these values.
        String point = "{\"customerNumber\":4360001,\"departmentNumber\":1,\"distributionPointNumber\":11,\"description\":\"A36 point 11\",\"costCenterCode\":\"A36CC\","
                + "\"legacyDistributionPointNumber\":\"A36L11\",\"remarkOnDeliveryNote\":\"A36 remark\"}";
        var added = call(post("/gateway/distributionPoints"), point);
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // replace swaps every "11", so the number, the description and the legacy number all
        // change, giving point 12 with "A36 point 12" and "A36L12".
        added = call(post("/gateway/distributionPoints"), point.replace("11", "12"));
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // the new points have their standard delivery, of one transport article
        assertEquals(2, count("select count(*) from STANDARDDELIVERY SD join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID"
                + " where DIP.DEPARTMENT_ID = 4360001 and DIP.DISTRIBUTIONPOINTNUMBER in (11, 12) and SD.SEQUENCENUMBER = 1 and SD.NUMBEROFTRANSPORTARTICLES = 1"));
        // A partial update that sends only the description and the active flag. The list below
        // shows that the legacy number, cost center and remark set by the add are kept.
        var updated = call(patch("/gateway/distributionPoints"), "{\"customerNumber\":4360001,\"departmentNumber\":1,\"distributionPointNumber\":11,\"description\":\"A36 renamed\",\"active\":false}");
        assertEquals(200, updated.getStatus(), updated.getContentAsString());
        String list = call(get("/gateway/distributionPoints?customerNumber=4360001")).getContentAsString();
        // contains() matches the whole fragment, so the list must give these fields in this exact
        // order, with null values written out.
        assertTrue(list.contains("\"distributionPointNumber\":11,\"description\":\"A36 renamed\",\"legacyDistributionPointNumber\":\"A36L11\",\"costCenterCode\":\"A36CC\","
                + "\"deliveryPointCode\":null,\"active\":false,\"proofOfVisitBarcode\":null,\"remarkOnPackingNote\":null,\"remarkOnDeliveryNote\":\"A36 remark\"") && list.contains("\"description\":\"A36 point 12\""), list);
        // a point of the list sent back as its update, with another legacy number
        var sentBack = call(patch("/gateway/distributionPoints"), list.replaceAll(".*(\\{[^{}]*\"distributionPointNumber\":12,[^{}]*\\}).*", "$1").replace("A36L12", "A36N12"));
        // The regex keeps only the brace-free object that holds number 12. The update therefore
        // sends the list entry exactly as served, with A36L12 changed to A36N12.
        assertEquals(200, sentBack.getStatus(), sentBack.getContentAsString());
        // The legacy number is stored in CODE, and the description that was sent back unchanged
        // stays as it was.
        assertEquals(1, count("select count(*) from DISTRIBUTIONPOINT where DEPARTMENT_ID = 4360001 and DISTRIBUTIONPOINTNUMBER = 12 and CODE = 'A36N12' and DESCRIPTION = 'A36 point 12'"));
        // a number already used, a cost center that the customer does not have, an unknown customer
        assertTrue(call(post("/gateway/distributionPoints"), point).getContentAsString().contains("CUS093"));
        // Number 13 avoids the duplicate error, so the unknown cost center A36XX is the one
        // reported, as CUS101.
        assertTrue(call(post("/gateway/distributionPoints"), point.replace("11", "13").replace("A36CC", "A36XX")).getContentAsString().contains("CUS101"));
        // an update does not reject it: the point has no cost center then
        assertEquals(200, call(patch("/gateway/distributionPoints"), point.replace("A36CC", "A36XX")).getStatus());
        // After the patch with A36XX, point 11 has no cost center rather than its earlier A36CC.
        assertEquals(1, count("select count(*) from DISTRIBUTIONPOINT where DEPARTMENT_ID = 4360001 and DISTRIBUTIONPOINTNUMBER = 11 and COSTCENTER_ID is null"));
        var unknown = call(get("/gateway/distributionPoints?customerNumber=4364999"));
        // An unknown customer number is answered with status 412 and CUS001 rather than an empty
        // list.
        assertTrue(unknown.getStatus() == 412 && unknown.getContentAsString().contains("CUS001"), unknown.getContentAsString());
    }

    @Test
    void standardDeliveriesAreListedAndModified() throws Exception {
        customer();
        // Names a point's standard delivery by customer, department and point number, with the
        // plant department and transport article to set on it.
        String delivery = "{\"customerNumber\":4360001,\"departmentNumber\":1,\"distributionPointNumber\":1,\"plantDepartmentCode\":\"A36PD\",\"transportArticleCode\":\"A36TA\"}";
        // The replaced text includes ",\"plant", so only distributionPointNumber becomes 2.
        // departmentNumber is also 1, but a different key follows it, so it is left alone.
        var modified = call(patch("/gateway/distributionPoints/standardDeliveries"),
                "{\"standardDelivery\":[" + delivery + "," + delivery.replace("Number\":1,\"plant", "Number\":2,\"plant") + "]}");
        assertEquals(200, modified.getStatus(), modified.getContentAsString());
        // IDs 4360001 and 4360002 are the seeded deliveries of points 1 and 2. The patch sets
        // their plant department and transport article in place and keeps sequence number 1.
        assertEquals(2, count("select count(*) from STANDARDDELIVERY where STANDARDDELIVERY_ID in (4360001, 4360002) and PLANTDEPARTMENT_ID = 4360001"
                + " and TRANSPORTARTICLE_ID = 4360001 and SEQUENCENUMBER = 1"));
        String list = call(get("/gateway/distributionPoints/standardDeliveries?customerNumber=4360001")).getContentAsString();
        // The listing gives each delivery with its point number and sequence number, followed by
        // the codes that were just set.
        assertTrue(list.contains("\"distributionPointNumber\":2,\"sequenceNumber\":1,\"plantDepartmentCode\":\"A36PD\",\"transportArticleCode\":\"A36TA\""), list);
        // a transport article that does not exist
        var unknown = call(patch("/gateway/distributionPoints/standardDeliveries"), "{\"standardDelivery\":[" + delivery.replace("A36TA", "A36XX") + "]}");
        // A transport article code with no row is answered with 412 and TRA001.
        assertTrue(unknown.getStatus() == 412 && unknown.getContentAsString().contains("TRA001"), unknown.getContentAsString());
    }

    @Test
    void productListsAreAddedListedAndModified() throws Exception {
        customer();
        // Adds A36P1 and A36P2 to point 1, which starts with no product list; only the second one
        // carries a count sequence.
        var added = call(post("/gateway/distributionPoints/productLists"), "{\"productListPerDistributionPoint\":[{\"uniqueProductListPerDistributionPoint\":"
                + unique(1, "A36P1") + "},{\"uniqueProductListPerDistributionPoint\":" + unique(1, "A36P2") + ",\"countSequence\":7}]}");
        assertEquals(201, added.getStatus(), added.getContentAsString());
        var modified = call(patch("/gateway/distributionPoints/productLists"), "{\"productListPerDistributionPoint\":[{\"uniqueProductListPerDistributionPoint\":"
                + unique(1, "A36P1") + ",\"orderingMethod\":1,\"holidayUsageFactor\":50}]}");
        assertEquals(200, modified.getStatus(), modified.getContentAsString());
        // A36P1 was added without a count sequence and holds 1. The patch changed its ordering
        // method and factor while its size and finishing method stayed as before.
        assertEquals(1, count("select count(*) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = 4360001 and PRODUCT_ID = 4360001 and COUNTSEQUENCE = 1"
                + " and ORDERINGMETHOD = 1 and HOLYDAYUSAGEFACTOR = 50 and SIZEDEFINITION_ID = 4360001 and FINISHINGMETHOD_ID = 4360001"));
        String list = call(get("/gateway/distributionPoints/productLists?customerNumber=4360001&departmentNumber=1&distributionPointNumber=1")).getContentAsString();
        // A36P2 was added with only countSequence 7, so the ordering method 2 and usage factor 100
        // read back are values the server filled in.
        assertTrue(list.contains("\"productCode\":\"A36P2\",\"sizeDefinitionCode\":\"A36S\",\"finishingMethodCode\":\"A36F\"},\"countSequence\":7,\"orderingMethod\":2,"
                + "\"holidayUsageFactor\":100"), list);
        // the same product again
        var again = call(post("/gateway/distributionPoints/productLists"), "{\"productListPerDistributionPoint\":[{\"uniqueProductListPerDistributionPoint\":"
                + unique(1, "A36P1") + "}]}");
        // Adding A36P1 to point 1 again is refused with 412 and ABS001.
        assertTrue(again.getStatus() == 412 && again.getContentAsString().contains("ABS001"), again.getContentAsString());
    }

    @Test
    void standardDeliveryLinesAreAddedReadAndModified() throws Exception {
        customer();
        // Moves the line to point 2, which has product lists but no lines, so the adds do not run
        // into the seeded lines of point 3.
        String line1 = line("A36P1").replace(unique(3, "A36P1"), unique(2, "A36P1"));
        // Inserts seasonCode right after the active date by replacing the date value, which
        // appears only once in the line text.
        String line2 = line("A36P2").replace(unique(3, "A36P2"), unique(2, "A36P2")).replace("20250101", "20250101,\"seasonCode\":\"A36W\"");
        // The first line carries fixedRentQuantity 3 and the second an inactive date; the patch
        // below and the read check these values.
        var added = call(post("/gateway/distributionPoints/standardDeliveryLines"), "{\"standardDeliveryLine\":[{\"standardDeliveryLine\":" + line1
                + ",\"fixedRentQuantity\":3},{\"standardDeliveryLine\":" + line2 + ",\"dateInactive\":20261231}]}");
        assertEquals(201, added.getStatus(), added.getContentAsString());
        var modified = call(patch("/gateway/distributionPoints/standardDeliveryLines"), "{\"standardDeliveryLine\":[{\"standardDeliveryLine\":" + line1
                + ",\"fixedRentQuantity\":4}]}");
        assertEquals(200, modified.getStatus(), modified.getContentAsString());
        // The line of point 2 lands on standard delivery 4360002 with product list 4360021 (dp 2,
        // p 1). The patch raised its fixed rent quantity from 3 to 4, and its active date stayed.
        assertEquals(1, count("select count(*) from STANDARDDELIVERYLINE where STANDARDDELIVERY_ID = 4360002 and PRODUCTLISTPERDISTRIBPOINT_ID = 4360021"
                + " and PRODUCTLISTPERCUSTOMER_ID = 4360001 and DELIVERYSCHEME_ID = 4360001 and FIXEDRENTQUANTITY = 4 and DATEACTIVE = DATE '2025-01-01'"));
        String read = call(get("/gateway/distributionPoints/standardDeliveryLines?" + LINE_QUERY.replace("Number=3", "Number=2") + "A36P2")).getContentAsString();
        // seasonCode comes back inside the line key, with dateInactive beside the key.
        assertTrue(read.contains("\"deliverySchemeCode\":\"A36DS\",\"dateActive\":20250101,\"seasonCode\":\"A36W\"},\"dateInactive\":20261231"), read);
        // a line without a delivery scheme
        var missing = call(post("/gateway/distributionPoints/standardDeliveryLines"), "{\"standardDeliveryLine\":[{\"standardDeliveryLine\":"
                + line1.replace("\"deliverySchemeCode\":\"A36DS\",", "") + "}]}");
        // A line without a delivery scheme is answered with 400 and CPL057, unlike the 412
        // refusals of the other tests.
        assertTrue(missing.getStatus() == 400 && missing.getContentAsString().contains("CPL057"), missing.getContentAsString());
    }

    @Test
    void standardDeliveryLineInstructionsAreAddedReadAndModified() throws Exception {
        customer();
        // Amounts go on the seeded lines of point 3: 5 for day 1 of A36P1 and 6 for day 3 of
        // A36P2.
        var added = call(post("/gateway/distributionPoints/standardDeliveryLineInstructions"), "{\"standardDeliveryLineInstruction\":[{\"standardDeliveryLine\":"
                + line("A36P1") + ",\"dayNumber\":1,\"amount\":5},{\"standardDeliveryLine\":" + line("A36P2") + ",\"dayNumber\":3,\"amount\":6}]}");
        assertEquals(201, added.getStatus(), added.getContentAsString());
        var modified = call(patch("/gateway/distributionPoints/standardDeliveryLineInstructions"), "{\"standardDeliveryLineInstruction\":[{\"standardDeliveryLine\":"
                + line("A36P1") + ",\"dayNumber\":1,\"amount\":8}]}");
        assertEquals(200, modified.getStatus(), modified.getContentAsString());
        // Reading day 1 of A36P1 shows that the patch replaced amount 5 with 8.
        String read = call(get("/gateway/distributionPoints/standardDeliveryLineInstructions?dayNumber=1&" + LINE_QUERY + "A36P1")).getContentAsString();
        assertTrue(read.contains("\"dayNumber\":1,\"amount\":8"), read);
        assertEquals(1, count("select count(*) from SDLAMOUNTPERDAY where STANDARDDELIVERYLINE_ID = 4360002 and DAYNUMBER = 3 and AMOUNT = 6"));
        // an amount of a day that the line has already
        var again = call(post("/gateway/distributionPoints/standardDeliveryLineInstructions"), "{\"standardDeliveryLineInstruction\":[{\"standardDeliveryLine\":"
                + line("A36P2") + ",\"dayNumber\":3,\"amount\":1}]}");
        // A second amount for day 3 of that line is refused with 412 and ABS001.
        assertTrue(again.getStatus() == 412 && again.getContentAsString().contains("ABS001"), again.getContentAsString());
    }
}
