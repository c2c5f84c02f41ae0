/*
 * Covers three collections under one distribution point: on-site inventory adjustments, rental
 * quantity adjustments and temporary delivery stops of a standard delivery line. A @BeforeEach
 * seeds the shared rows once, guarded by a static flag. Every request names the point by customer,
 * department and point numbers, size B36S and finishing method B36F, with the product code filled
 * in per request. Each test posts a batch and patches one element. It then lists them, checks sums
 * or counts in the table and sends one request the service must refuse.
 */
package obvatia.rest.gateway.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The adjustments and delivery stops of a product of a distribution point through the gateway (DistributionPointController,
 * DistributionPointRestService): customer 4365000, department 1, distribution point 1, whose product list has B36P2 (with a
 * standard delivery line of scheme B36W and season B36U, active from 2020-01-01) and not B36P1.
 */
class DistributionPointAdjustmentsControllerTest extends AbsServerTestBase {

    /**
     * Base path; each test appends its endpoint name.
     */
    private static final String PATH = "/gateway/distributionPoints/";
    /**
     * Ends with productCode= so a code can be appended. Removing "&productCode=" drops the
     * parameter entirely, as the read without a product does.
     */
    private static final String POINT = "customerNumber=4365000&departmentNumber=1&distributionPointNumber=1&sizeDefinitionCode=B36S&finishingMethodCode=B36F&productCode=";
    /**
     * JSON key of one product entry of the point; %s takes the product code.
     */
    private static final String UNIQUE = "{\"customerNumber\":4365000,\"departmentNumber\":1,\"distributionPointNumber\":1,\"productCode\":\"%s\",\"sizeDefinitionCode\":\"B36S\",\"finishingMethodCode\":\"B36F\"}";
    /**
     * Static because JUnit makes a new instance per test method, so only a class-level flag
     * remembers that seeding has started.
     */
    private static boolean stored;

    @BeforeEach
    void customerWithProducts() throws Exception {
        // The check and set happen under the class lock, so one caller alone goes on to the
        // inserts. The flag is set before they run, so they are attempted once even if they fail.
        synchronized (DistributionPointAdjustmentsControllerTest.class) {
            if (stored) {
                return;
            }
            stored = true;
        }
        inTransaction(con -> {
            // Insert order follows the references. Only B36P2 gets a point entry (4365002), and
            // its customer entry carries season type B36T. The standard delivery line ties entry
            // 4365002 to scheme B36W and season B36U from 2020-01-01.
            for (String sql : new String[] {
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE, DATEACTIVE, DATEINACTIVE) values (4365000, 4365000, 'B36 customer', 1, 'Y', DATE '2000-01-01', DATE '2999-12-31')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (4365000, 4365000, 1, 'Y')",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DISTRIBUTIONPOINTNUMBER, ACTIVE) values (4365000, 4365000, 1, 'Y')",
                    "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (4365001, 'B36P1', 'Y'), (4365002, 'B36P2', 'Y')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4365000, 'B36S')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4365000, 'B36F')",
                    "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID) values (4365001, 4365000), (4365002, 4365000)",
                    "insert into PRODUCTFINISHINGMETHOD (PRODUCT_ID, FINISHINGMETHOD_ID) values (4365001, 4365000), (4365002, 4365000)",
                    "insert into SEASONTYPE (SEASONTYPE_ID, CODE) values (4365000, 'B36T')",
                    "insert into SEASON (SEASON_ID, CODE, SEASONTYPE_ID) values (4365000, 'B36U', 4365000)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, SEASONTYPE_ID) values "
                            + "(4365001, 4365000, 4365001, 4365000, 4365000, DATE '2000-01-01', null), (4365002, 4365000, 4365002, 4365000, 4365000, DATE '2000-01-01', 4365000)",
                    "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE) "
                            + "values (4365002, 4365000, 4365002, 4365000, 4365000, 1)",
                    "insert into REASONCODE (REASONCODE_ID, CODE, LINENREASON) values (4365000, 'B36R', 'Y')",
                    "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE) values (4365000, 'B36W')",
                    "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DELIVERYSCHEME_ID, ACTIVE) values (4365000, 4365000, 4365000, 'Y')",
                    "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (4365000, 4365000, 1)",
                    "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DELIVERYSCHEME_ID, DATEACTIVE, SEASON_ID) "
                            + "values (4365000, 4365000, 4365002, 4365002, 4365000, DATE '2020-01-01', 4365000)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
    }

    /**
     * Writes only ONSITEINVENTORYADJUSTMENT rows of the shared seed, so the other tests leave its
     * sums alone.
     */
    @Test
    void onSiteInventoryAdjustmentsAreAddedUpdatedAndListed() throws Exception {
        String osia = "{\"uniqueProductListPerDistributionPoint\":" + UNIQUE + ",\"quantity\":%d,\"reference\":\"%s\",\"inventoryDate\":\"%s\"}";
        // Two adjustments in one POST: 5 on 2026-01-05 with reference B36A, and -2 on 2026-01-06
        // with reference B36B.
        var added = send(post(PATH + "onSiteInventoryAdjustments"), "{\"onSiteInventoryAdjustment\":[" + osia.formatted("B36P2", 5, "B36A", "2026-01-05")
                + "," + osia.formatted("B36P2", -2, "B36B", "2026-01-06") + "]}");
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // Carries the same reference and date as the first adjustment, with quantity 4.
        var updated = send(patch(PATH + "onSiteInventoryAdjustments"), "{\"onSiteInventoryAdjustment\":[" + osia.formatted("B36P2", 4, "B36A", "2026-01-05") + "]}");
        assertEquals(200, updated.getStatus(), updated.getContentAsString());
        String list = gateway().perform(get(PATH + "onSiteInventoryAdjustments?" + POINT + "B36P2")).andReturn().getResponse().getContentAsString();
        assertTrue(list.contains("\"quantity\":4,\"reference\":\"B36A\"") && list.contains("\"quantity\":-2,\"reference\":\"B36B\""), list);
        // The sum is 4 + (-2) = 2, so the PATCH replaced the 5. Had it added a row, the sum would
        // be 5 + (-2) + 4 = 7.
        assertEquals(2, count("select sum(QUANTITY) from ONSITEINVENTORYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = 4365002 and ORIGIN = 1"));
        // a product that the point's product list does not have yet: the list gets it
        var notListed = send(post(PATH + "onSiteInventoryAdjustments"), "{\"onSiteInventoryAdjustment\":[" + osia.formatted("B36P1", 1, "B36C", "2026-01-07") + "]}");
        // B36P1 has no point entry yet; the POST still gives 201.
        assertEquals(201, notListed.getStatus(), notListed.getContentAsString());
        // The join finds a new point entry for product 4365001 holding the adjustment of 1.
        assertEquals(1, count("select count(*) from ONSITEINVENTORYADJUSTMENT O, PRODUCTLISTPERDISTRIBPOINT P where P.PRODUCTLISTPERDISTRIBPOINT_ID = O.PRODUCTLISTPERDISTRIBPOINT_ID"
                + " and P.DISTRIBUTIONPOINT_ID = 4365000 and P.PRODUCT_ID = 4365001 and O.QUANTITY = 1"));
        // a read without the product, which the service tells
        var noProduct = gateway().perform(get(PATH + "onSiteInventoryAdjustments?" + POINT.replace("&productCode=", ""))).andReturn().getResponse();
        // Without the productCode parameter the read is refused with 400 and PRD001.
        assertTrue(noProduct.getStatus() == 400 && noProduct.getContentAsString().contains("PRD001"), noProduct.getContentAsString());
    }

    @Test
    void rentalQtyAdjustmentsAreAddedUpdatedAndListed() throws Exception {
        String rqa = "{\"uniqueProductListPerDistributionPoint\":" + UNIQUE + ",\"reasonCode\":\"%s\",\"quantity\":%d,\"remark\":\"%s\",\"adjustmentDate\":\"%s\"}";
        // Two adjustments with reason B36R: 10 on 2090-01-01 and -3 on 2090-02-01.
        var added = send(post(PATH + "rentalQtyAdjustments"), "{\"rentalQtyAdjustment\":[" + rqa.formatted("B36P2", "B36R", 10, "B36 first", "2090-01-01")
                + "," + rqa.formatted("B36P2", "B36R", -3, "B36 second", "2090-02-01") + "]}");
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // Changes the 2090-01-01 adjustment to 8 with a new remark.
        var updated = send(patch(PATH + "rentalQtyAdjustments"), "{\"rentalQtyAdjustment\":[" + rqa.formatted("B36P2", "B36R", 8, "B36 changed", "2090-01-01") + "]}");
        assertEquals(200, updated.getStatus(), updated.getContentAsString());
        String list = gateway().perform(get(PATH + "rentalQtyAdjustments?" + POINT + "B36P2")).andReturn().getResponse().getContentAsString();
        assertTrue(list.contains("\"reasonCode\":\"B36R\",\"quantity\":8,\"remark\":\"B36 changed\"") && list.contains("\"quantity\":-3,\"remark\":\"B36 second\""), list);
        // The sum is 8 + (-3) = 5, so the 10 was replaced, not kept beside the 8.
        assertEquals(5, count("select sum(QUANTITY) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = 4365002 and REASONCODE_ID = 4365000"));
        // an adjustment without its reason code
        var noReason = send(post(PATH + "rentalQtyAdjustments"), "{\"rentalQtyAdjustment\":[" + rqa.formatted("B36P2", "", 1, "B36 third", "2090-03-01") + "]}");
        assertTrue(noReason.getStatus() == 412 && noReason.getContentAsString().contains("CPL064"), noReason.getContentAsString());
    }

    @Test
    void deliveryStopsAreAddedUpdatedDeletedAndListed() throws Exception {
        // Names the standard delivery line by the point's B36P2 entry, scheme B36W and dateActive
        // 20200101, which matches the seeded line's 2020-01-01.
        String line = "\"standardDeliveryLine\":{\"uniqueProductListPerDistributionPoint\":" + UNIQUE.formatted("B36P2") + ",\"deliverySchemeCode\":\"B36W\",\"dateActive\":20200101}";
        // A date stop from 2090-03-01 with the end date filled in per request and rent stopped.
        String dateStop = "{" + line + ",\"startDate\":\"2090-03-01\",\"endDate\":\"%s\",\"stopRentForDate\":true}";
        // A week stop over weeks 5 to 8 of 2091.
        String weekStop = "{" + line + ",\"startYear\":2091,\"endYear\":2091,\"startWeek\":5,\"endWeek\":8}";
        // Both stops go in one POST; the date stop ends on 2090-03-10.
        var added = send(post(PATH + "standardDeliveryLineDeliveryStops"), "{\"deliveryStop\":[" + dateStop.formatted("2090-03-10") + "," + weekStop + "]}");
        assertEquals(201, added.getStatus(), added.getContentAsString());
        // named with the line's season too
        var updated = send(patch(PATH + "standardDeliveryLineDeliveryStops"), "{\"deliveryStop\":[" + dateStop.replace("20200101", "20200101,\"seasonCode\":\"B36U\"")
                .formatted("2090-03-20") + "]}");
        assertEquals(200, updated.getStatus(), updated.getContentAsString());
        // The DELETE body is the week stop exactly as it was posted.
        var deleted = send(delete(PATH + "standardDeliveryLineDeliveryStops"), "{\"deliveryStop\":[" + weekStop + "]}");
        assertEquals(200, deleted.getStatus(), deleted.getContentAsString());
        String list = gateway().perform(get(PATH + "standardDeliveryLineDeliveryStops?" + POINT + "B36P2")).andReturn().getResponse().getContentAsString();
        // The listed line carries season B36U, and the deleted week stop's startYear is gone.
        assertTrue(list.contains("\"deliverySchemeCode\":\"B36W\",\"dateActive\":20200101,\"seasonCode\":\"B36U\"") && list.contains("\"stopRentForDate\":true") && !list.contains("\"startYear\":2091"), list);
        // The date stop kept its start 2090-03-01, took the new end 2090-03-20, and has
        // TEMPSTOPRENTFORDATE 'Y'.
        assertEquals(1, count("select count(*) from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 4365000 and STARTDATE = DATE '2090-03-01' and ENDDATE = DATE '2090-03-20'"
                + " and TEMPSTOPRENTFORDATE = 'Y'"));
        // One stop remains: the PATCH added none and the DELETE removed the week stop.
        assertEquals(1, count("select count(*) from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = 4365000"));
        // the stop deleted already
        var again = send(delete(PATH + "standardDeliveryLineDeliveryStops"), "{\"deliveryStop\":[" + weekStop + "]}");
        // Deleting the week stop again is refused with 412 and ABS002.
        assertTrue(again.getStatus() == 412 && again.getContentAsString().contains("ABS002"), again.getContentAsString());
    }

    /** The request with the JSON body, as the gateway sends it. */
    private static MockHttpServletResponse send(MockHttpServletRequestBuilder request, String json) throws Exception {
        return gateway().perform(request.contentType(MediaType.APPLICATION_JSON).content(json)).andReturn().getResponse();
    }
}
