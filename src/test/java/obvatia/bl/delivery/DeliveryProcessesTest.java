/*
 * Seeds customers, distribution points, products and delivery data with raw SQL, then creates
 * packing notes and delivery variations and checks the stored rows. The manual-note test goes over
 * HTTP through MockMvc. The other tests call the DeliveryMgr bean directly, some inside
 * inTransaction and some without it. Each test uses its own id range, so no test reads another
 * test's rows.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import obvatia.util.ABSDateUtilsJavaScript;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** A manual delivery note of a distribution point (DeliveryProcesses, as the client creates it): status 10, origin 1, a zero line per product of the point; manual delivery variations. */
class DeliveryProcessesTest extends DeliveryTestData {

    /**
     * Used as the customer, department, distribution point, delivery point and product id of the
     * manual-note test, and as the ids of its product list rows.
     */
    private static final long ID = 770000;

    @Test
    void manualDeliveryNoteHasAZeroLinePerProductOfTheDistributionPoint() throws Exception {
        createPlantAndCustomer(ID);
        status("PN", "10", ID + 1);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (770000, 770000, 'DP', 'Y')");
            // Links the distribution point to the delivery point, which is why the created note is
            // expected to carry DELIVERYPOINT_ID 770000.
            st.executeUpdate("update DISTRIBUTIONPOINT set DELIVERYPOINT_ID = 770000 where DISTRIBUTIONPOINT_ID = 770000");
            // The note's zero line must carry this put-up type of 2; the line became active long
            // before the delivery date.
            st.executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                    + " DATEACTIVE, SPECIFICPUTUPTYPE) values (770000, 770000, 770000, 0, 0, date '2020-01-01', 2)");
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " FINISHINGMETHOD_ID, PRODUCTLISTPERCUSTOMER_ID, COUNTSEQUENCE) values (770000, 770000, 770000, 0, 0, 770000, 1)");
            return null;
        });
        // The endpoint takes the delivery date as the long produced by ABSDateUtilsJavaScript, not
        // as a date string.
        long deliveryDate = ABSDateUtilsJavaScript.fromDateToLong(Date.valueOf("2026-03-02"));

        // The request names only customer, department, distribution point and date, so the note's
        // lines must come from the point's product list; the response must be 201 Created.
        rest().perform(post("/client/packingNotes").contentType(MediaType.APPLICATION_JSON).content("{\"customerID\": 770000, \"departmentID\": 770000,"
                + " \"distributionPointID\": 770000, \"deliveryDate\": " + deliveryDate + "}")).andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.status().isCreated());

        // Expects status code 10, origin 1, the date, the delivery point, and exactly one line of
        // product 770000 whose delivered amount is empty or zero and whose put-up type is 2.
        assertEquals("10|1|2026-03-02|770000|1", inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select S.CODE || '|' || PN.ORIGIN || '|' || to_char(PN.DELIVERYDATE, 'YYYY-MM-DD') || '|' || PN.DELIVERYPOINT_ID"
                    + " || '|' || (select count(*) from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.PRODUCT_ID = 770000 and nvl(PNL.DELIVEREDAMOUNT, 0) = 0 and PNL.PUTUPTYPE = 2)"
                    + " from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID where PN.DISTRIBUTIONPOINT_ID = 770000");
            rs.next();
            return rs.getString(1);
        }));
    }

    /** Copying the standard delivery of a Monday makes variations of that day's amounts of the lines then active, not of all days or lines. */
    @Test
    void copiedStandardDeliveryHasTheAmountOfTheFromDatesDay() throws Exception {
        createPlantAndCustomer(5012010);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " FINISHINGMETHOD_ID) values (5012010, 5012010, 5012010, 0, 0)");
            st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE) values"
                    + " (5012010, 5012010, date '2020-01-01', null), (5012011, 5012010, date '2020-01-01', date '2025-12-31')");
            // On day 1 the active line has 4 and the ended line has 10; on day 2 the active line
            // has 6. Only the 4 matches both the from date's day and an active line.
            st.executeUpdate("insert into SDLAMOUNTPERDAY (STANDARDDELIVERYLINE_ID, DAYNUMBER, AMOUNT) values (5012010, 1, 4), (5012010, 2, 6), (5012011, 1, 10)");
            return null;
        });
        DTOStandardDelivery dto = new DTOStandardDelivery();
        dto.setDistributionPointID(5012010);
        dto.setFromDate(Date.valueOf("2026-03-02")); // a Monday
        dto.setToDate(Date.valueOf("2026-03-09"));
        // in the caller's transaction, as the manager commits none of its own
        List<DeliveryVariations> copied = inTransaction(con -> context.getBean(DeliveryMgr.class).copyDeliveryStandard(null, dto, false));
        // One variation of amount 4: neither day 2's 6 nor the ended line's 10 is copied.
        assertEquals(List.of(4), copied.stream().map(DeliveryVariations::getAmount).toList());
        // The stored variation carries the to date, a week after the Monday it was copied from.
        assertEquals(List.of(4L), inTransaction(con -> obvatia.dal.DbUtils.queryLongs("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 5012010"
                + " and DELIVERYDATE = date '2026-03-09'")));
    }

    /** Averages of a garment (type of merchandise 2) and a linen product (1): generating the garments' variations gives the garment's only. */
    @Test
    void averageDeliveryVariationsOfGarmentsAreOfTheGarmentProducts() throws Exception {
        createPlantAndCustomer(5019000);
        inTransaction(con -> {
            var st = con.createStatement();
            // The customer's own product becomes a garment and the second product is linen; each
            // gets a day-1 average, 3 for the garment and 5 for the linen.
            st.executeUpdate("update PRODUCT set TYPEOFMERCHANDISE = 2 where PRODUCT_ID = 5019000");
            st.executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, TYPEOFMERCHANDISE) values (5019001, 'PR5019001', 1)");
            st.executeUpdate("insert into DELIVERYAVERAGE (DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DAYNUMBER, AVERAGEAMOUNT)"
                    + " values (5019000, 5019000, 0, 0, 1, 3), (5019000, 5019001, 0, 0, 1, 5)");
            return null;
        });
        // 2026-03-02 is a Monday
        context.getBean(DeliveryMgr.class).generateAverageDeliveryVariations(null, 20260302, 5019000, 5019000, -1, -1, -1, -1, "", "", "", "", "", "", true, false,
                false, null, 1, "Avg", false);
        // Only the garment's average of 3 becomes a variation, and the linen product's 5 yields
        // none. Both columns are read as longs so each row compares with a plain list.
        assertEquals(List.of(List.of(5019000L, 3L)), inTransaction(con -> obvatia.dal.DbUtils.queryRows("select PRODUCT_ID, AMOUNT from DELIVERYVARIATIONS"
                + " where DISTRIBUTIONPOINT_ID = 5019000").stream().map(r -> List.of(obvatia.dal.DbUtils.asLong(r[0]), obvatia.dal.DbUtils.asLong(r[1]))).toList()));
    }

    /** Two plants' customers in the form's customer range, each with a standard delivery: with one plant chosen, only its customer's point gets a note. */
    @Test
    void packingNotesGeneratedForAPlantAreOnlyThoseOfItsCustomers() throws Exception {
        // Two customers, each in a plant of its own, each with a standard delivery line of 4 that
        // started long before the date.
        createPlantAndCustomer(5027500);
        createPlantAndCustomer(5027510);
        status("PN", "10", 5027520);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " FINISHINGMETHOD_ID) values (5027500, 5027500, 5027500, 0, 0), (5027510, 5027510, 5027510, 0, 0)");
            st.executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERDISTRIBPOINT_ID, AMOUNT, DATEACTIVE) values"
                    + " (5027500, 5027500, 4, date '2020-01-01'), (5027510, 5027510, 4, date '2020-01-01')");
            return null;
        });
        // Both points have an active standard delivery for the date, so only the plant filter can
        // leave 5027510 without a note.
        context.getBean(DeliveryMgr.class).generatePackingNotesFromGeneratePNForm(null, 1, 1, 5027500, -1, 20260302, false, true, "", "", -1, -1, 5027500, 5027510,
                1, 1, 1, 1, "", "", 20260302, 0, false, "Form", 0, false, false);
        // Ordered so that notes for both points would show as a two-element list.
        assertEquals(List.of(5027500L), inTransaction(con -> obvatia.dal.DbUtils.queryLongs("select DISTRIBUTIONPOINT_ID from PACKINGNOTE"
                + " where DISTRIBUTIONPOINT_ID in (5027500, 5027510) order by 1")));
    }
}
