/*
 * Checks that linking orders to a route control attaches only the right open orders of a stop's
 * customer to that stop. It builds a route whose control drives tomorrow, one stop for the
 * customer, and three work orders that differ in origin or needed date. It then calls DeliveryMgr
 * inside a plant session and reads back each order's stop, route control and stop number. Each
 * phase runs in its own transaction, so the manager sees committed rows and the check sees what
 * the manager committed.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.session.ServerSessionMgr;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The open sales, mounting and dismounting orders of a stop's customer, needed by the driving date, go on the stop (DeliveryMgr). */
class LinkOrdersToRouteStatusControlProcessTest extends DeliveryTestData {

    @Test
    void openOrdersNeededByTheDrivingDateAreLinkedToTheStop() throws Exception {
        // The same id serves as plant and customer, so CUSTOMER_LINK_ID 700070 below points at the
        // customer this helper creates.
        createPlantAndCustomer(700070);
        status("WO", "30", 700078);
        status("WO", "40", 700079);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, CODE, DESCRIPTION) values (700070, 700070, 7, 'R7', 'Route 7')");
            // The driving date is tomorrow, so an order is needed by the driving date when its
            // NEEDEDDATE is on or before current_date + 1.
            st.executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DRIVINGDATE) values (700070, 700070, current_date + 1)");
            st.executeUpdate("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (700071, 700070, 700070, 3, 0)");
            String order = "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, CUSTOMER_LINK_ID, ORIGIN, NEEDEDDATE, TIMESTAMP) values ";
            st.executeUpdate(order + "(700071, 700071, 700070, 10, current_date, current_timestamp)"); // mounting order: linked
            st.executeUpdate(order + "(700072, 700072, 700070, 1, current_date, current_timestamp)"); // other origin
            // Origin 6 is kept apart by its date alone: current_date + 5 lies four days past the
            // driving date.
            st.executeUpdate(order + "(700073, 700073, 700070, 6, current_date + 5, current_timestamp)"); // needed after the driving date
            return null;
        });

        inTransaction(con -> {
            startSession(700070);
            try {
                // The second argument lists the route controls to process; here it is only the
                // control inserted above.
                context.getBean(DeliveryMgr.class).linkOrdersToRouteStatusControl(null, List.of(700070L), "LinkOrders");
            } finally {
                // Ending the nested session in finally keeps a failure in the manager from leaving
                // the session open for later tests.
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });

        List<String> orders = inTransaction(con -> {
            // nvl turns the columns of an unlinked order into 0, so every order yields a
            // comparable string such as 700072:0:0:0.
            var rs = con.createStatement().executeQuery("select WORKORDER_ID || ':' || nvl(STOP_ID, 0) || ':' || nvl(ROUTECONTROL_ID, 0) || ':' || nvl(STOPNUMBER, 0)"
                    + " from WORKORDER where CUSTOMER_LINK_ID = 700070 order by 1");
            List<String> result = new java.util.ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
        // Only the origin-10 order needed today is linked; it takes stop 700071, route control
        // 700070 and the stop's STOPNUMBER 3.
        assertEquals(List.of("700071:700071:700070:3", "700072:0:0:0", "700073:0:0:0"), orders);
    }
}
