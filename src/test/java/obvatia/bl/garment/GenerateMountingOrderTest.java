/*
 * Inserts a customer with one distribution point, two product lines and five rental quantity
 * adjustments, then runs the mounting order generator twice for a consumption point on that
 * distribution point. The first run's work orders and their lines are read back per order,
 * together with each adjustment's link to an order. The second run must add no orders, which shows
 * that adjustments already linked to an order are not used again.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The mounting and dismounting orders of a customer's consumption points, made from their rental quantity adjustments still to be mounted. */
class GenerateMountingOrderTest extends AbsServerTestBase {

    /**
     * Collects the first column of every row as a string, in query order, so the assertions
     * compare ordered lists.
     */
    private static List<String> rows(Connection con, String sql) throws Exception {
        var rs = con.createStatement().executeQuery(sql);
        List<String> result = new ArrayList<>();
        while (rs.next()) {
            result.add(rs.getString(1));
        }
        return result;
    }

    @Test
    void adjustmentsOfOnePointAndDateGoOnOneOrderAndReturnsOnADismountingOrder() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // The mounting and dismounting reason codes match the REASONCODE rows inserted
                // below.
                ScanTestSession.setting("REASONCODEFORMOUNTING", "S", "MNT85");
                ScanTestSession.setting("REASONCODEFORDISMOUNTING", "S", "DMT85");
                ScanTestSession.setting("MOUNTINGORDERRESERVATION", "I", "0");
                // The returned status IDs are what the orders' STATUS_ID is compared with in the
                // assertion below.
                long mountStatus = ScanTestSession.status(con, "MO", "05");
                long dismountStatus = ScanTestSession.status(con, "MO", "10");
                var st = con.createStatement();
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (850100, 'MNT85'), (850101, 'DMT85')");
                // The enum ordinal is stored as the ORDERTYPE value, making this the default
                // priority for work orders.
                st.execute("insert into ORDERPRIORITY (ORDERPRIORITY_ID, CODE, ORDERTYPE, PRIORITY, DEFAULTPRIORITY) values (850100, 'N', "
                        + OrderPriority.OrderType.WORKORDER.ordinal() + ", 1, 'Y')");
                st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (850100, 'SR85', 'Mounting stock')");
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ORDERINGSTOCKROOM_ID) values (850100, 850100, 'Mount', 800000, 850100)");
                st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER) values (850100, 850100, 1)");
                st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER) values (850100, 850100, 850100, 7)");
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (850100, 'MP1'), (850101, 'MP2')");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (850100, 'L')");
                st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (850100, 'A')");
                // Both product lines use size L on distribution point 850100.
                st.execute("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID)"
                        + " values (850100, 850100, 850100, 850100), (850101, 850100, 850101, 850100)");
                // line 850100 on the 1st and the 3rd, line 850101 on the 1st: two mounting orders; a return of line 850101 and one not to be mounted
                st.execute("insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, DESIREDMOUNTINGDATE, QUANTITY,"
                        + " TOBEMOUNTED, QUALITYGRADE_ID, REASONCODE_ID) values (850100, 850100, DATE '2026-05-01', DATE '2026-06-01', 5, 'Y', 850100, 850100),"
                        + " (850101, 850100, DATE '2026-05-02', DATE '2026-06-03', 2, 'Y', 850100, 850100),"
                        + " (850102, 850101, DATE '2026-05-03', DATE '2026-06-01', 4, 'Y', 850100, 850100),"
                        + " (850103, 850101, DATE '2026-05-04', DATE '2026-06-05', -3, 'Y', 850100, 850101),"
                        + " (850104, 850101, DATE '2026-05-05', DATE '2026-06-05', 9, 'N', 850100, 850100)");
                // Only the ID, the ordering stock room and the distribution point number are set
                // on these objects; no adjustment is passed in, so the generator finds them from
                // the rows above.
                Customer customer = new Customer(850100);
                customer.setOrderingStockRoom(new StockRoom(850100));
                DistributionPoint dp = new DistributionPoint(850100);
                dp.setDistributionPointNumber(7);
                // Consumption point 850190 has no row of its own and reaches distribution point
                // 850100 only through this object.
                StandardDelivery consumptionPoint = new StandardDelivery(850190);
                consumptionPoint.setDistributionPoint(dp);

                context.getBean(GenerateMountingOrder.class).generateMountingOrder(new ProxyCallbackProgressListener(),
                        new ArrayList<>(List.of(consumptionPoint)), customer);

                // per order: origin, status and its lines' products and quantities
                assertEquals(List.of("10 " + mountStatus + " 850100:5 850101:4", "10 " + mountStatus + " 850100:2", "11 " + dismountStatus + " 850101:-3"),
                        rows(con, "select W.ORIGIN || ' ' || W.STATUS_ID || ' ' || listagg(L.PRODUCT_LINK_ID || ':' || L.QUANTITYORDERED, ' ')"
                                + " within group (order by L.PRODUCT_LINK_ID) from WORKORDER W join WORKORDERLINE L on L.WORKORDER_ID = W.WORKORDER_ID"
                                + " where W.CUSTOMER_LINK_ID = 850100 group by W.WORKORDER_ID, W.ORIGIN, W.STATUS_ID, W.NEEDEDDATE order by W.ORIGIN, W.NEEDEDDATE"));
                // each adjustment to be mounted points at the order of its line; a second run finds nothing left
                assertEquals(List.of("850100 Y", "850101 Y", "850102 Y", "850103 Y", "850104 N"), rows(con, "select R.RENTALQTYADJUSTMENT_ID || ' ' || case when"
                        + " exists (select 1 from WORKORDERLINE L where L.WORKORDER_ID = R.MOUNTINGORDER and L.PRODUCT_LINK_ID = P.PRODUCT_ID) then 'Y' else 'N' end"
                        + " from RENTALQTYADJUSTMENT R join PRODUCTLISTPERDISTRIBPOINT P on P.PRODUCTLISTPERDISTRIBPOINT_ID = R.PRODUCTLISTPERDISTRIBPOINT_ID"
                        + " where R.RENTALQTYADJUSTMENT_ID between 850100 and 850104 order by 1"));
                context.getBean(GenerateMountingOrder.class).generateMountingOrder(new ProxyCallbackProgressListener(),
                        new ArrayList<>(List.of(consumptionPoint)), customer);
                // Still three orders: the second run added none.
                assertEquals(List.of("3"), rows(con, "select count(*) from WORKORDER where CUSTOMER_LINK_ID = 850100"));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
