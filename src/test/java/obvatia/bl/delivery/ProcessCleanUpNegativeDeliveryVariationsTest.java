/*
 * Checks plant process 170, which deletes delivery variations, and a DeliveryMgr query that sums
 * them. The first test inserts five variations that each miss exactly one removal condition except
 * the first. It ties a rental quantity adjustment to that first variation, runs the process, and
 * lists what remains. The second test builds a delivery point with one route stop and sums two
 * variations for all routes, for the stopping route, and for a route with no stop there.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Plant process 170: the settlement variations of today that are processed and negative are removed. */
class ProcessCleanUpNegativeDeliveryVariationsTest extends DeliveryTestData {

    @Test
    void onlyProcessedNegativeSettlementsOfTodayAreRemoved() throws Exception {
        createPlantAndCustomer(700010);
        // java.sql.Date of today, so setObject binds a DATE equal to the delivery date the process
        // compares with.
        Date today = Date.valueOf(LocalDate.now());
        // id, origin, processed, amount, delivery date
        Object[][] variations = { { 700011, 8, "Y", -2, today }, { 700012, 8, "Y", 3, today }, { 700013, 2, "Y", -1, today },
                { 700014, 8, "N", -1, today }, { 700015, 8, "Y", -1, Date.valueOf(LocalDate.now().minusDays(2)) } };
        inTransaction(con -> {
            for (Object[] v : variations) {
                try (var st = con.prepareStatement("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, ORIGIN, PROCESSED, AMOUNT,"
                        + " DELIVERYDATE, PRODUCT_ID, TIMESTAMP) values (?, 700010, ?, ?, ?, ?, 1, current_timestamp)")) {
                    for (int i = 0; i < v.length; i++) {
                        // The array order matches the five placeholders: id, origin, processed,
                        // amount, delivery date.
                        st.setObject(i + 1, v[i]);
                    }
                    st.executeUpdate();
                }
            }
            // An adjustment tied to the variation that should be removed, so the check below also
            // shows the adjustment is removed with it.
            con.createStatement().executeUpdate("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, DELIVERYVARIATIONS_ID, QUANTITY) values (700011, 700011, -2)");
            return null;
        });

        runPlantProcess(700010, 170, 700010);

        List<Long> left = inTransaction(con -> {
            // The union adds -1 while the adjustment still exists, and -1 would sort first and
            // break the expected list.
            var rs = con.createStatement().executeQuery("select DELIVERYVARIATIONS_ID from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 700010"
                    + " union all select -1 from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = 700011 order by 1");
            List<Long> ids = new java.util.ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
        // Only 700011 and its adjustment are gone; each other row fails at least one of the
        // conditions.
        assertEquals(List.of(700012L, 700013L, 700014L, 700015L), left);
    }

    /** The sum of a product's variations for a customer on a date, of all routes or of one that stops at the delivery point (DeliveryMgr, as the client asks). */
    @Test
    void productVariationsOfACustomerAndRouteAreSummed() throws Exception {
        createPlantAndCustomer(930700);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (930700, 930700, 'DP', 'Y')");
            st.executeUpdate("update DISTRIBUTIONPOINT set DELIVERYPOINT_ID = 930700 where DISTRIBUTIONPOINT_ID = 930700");
            // Route 930701 stops at delivery point 930700, which is the point of the distribution
            // point updated above.
            st.executeUpdate("insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, DELIVERYPOINT_ID, CUSTOMER_ID) values (930700, 930701, 930700, 930700)");
            st.executeUpdate("insert into DELIVERYVARIATIONS (DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, AMOUNT, DELIVERYDATE)"
                    + " values (930701, 930700, 930700, 3, date '2026-03-02'), (930702, 930700, 930700, 4, date '2026-03-02')");
            return null;
        });
        DeliveryMgr mgr = context.getBean(DeliveryMgr.class);
        // The date is passed as an integer in yyyymmdd form. With -1 for the routes all variations
        // count, giving 7; route 930701 stops at the point, giving 7; route 930709 has no stop
        // there, giving 0.
        assertEquals(List.of(7, 7, 0), inTransaction(con -> List.of(mgr.getAllDeliveryVariationsProductSum(20260302, 930700, -1, -1, 930700),
                mgr.getAllDeliveryVariationsProductSum(20260302, 930700, 930700, 930701, 930700), mgr.getAllDeliveryVariationsProductSum(20260302, 930700, -1, 930709, 930700))));
    }
}
