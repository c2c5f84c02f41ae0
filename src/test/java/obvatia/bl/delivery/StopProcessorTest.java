/*
 * Sets up stops that each carry one packing note and one work order, cancels a stop through the
 * billing manager inside a plant session, and reads back one summary string per stop. Both tests
 * first create the plant, its customer and route control 700110, and only then call stop, cancel
 * and state. The expected strings follow the format that state builds.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.billing.BillingMgr;
import obvatia.bl.session.ServerSessionMgr;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Cancelling a stop (BillingMgr): its packing notes and work orders leave it; a moved-in stop goes and the stop it came from is cancelled. */
class StopProcessorTest extends DeliveryTestData {

    private static final long PLANT = 700110;

    /** A stop of the plant's customer on route control 700110 with a packing note and a work order (IDs of the stop). */
    private static void stop(long id, int status, Long moveToStopID) throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // Concatenating a null moveToStopID writes the SQL literal null, so a stop that was
            // not moved keeps MOVETOSTOP_ID empty.
            st.executeUpdate("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS, MOVETOSTOP_ID, TIMESTAMP) values (" + id
                    + ", 700110, 700110, 1, " + status + ", " + moveToStopID + ", current_timestamp)");
            st.executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STOP_ID, ROUTECONTROL_ID, STOPNUMBER) values (" + id + ", " + id + ", " + id + ", 700110, 1)");
            st.executeUpdate("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, STOP_ID, ROUTECONTROL_ID) values (" + id + ", " + id + ", " + id + ", 700110)");
            return null;
        });
    }

    private static void cancel(long stopID) throws Exception {
        inTransaction(con -> {
            // The session is opened inside the transaction and ended in finally, so a cancel that
            // throws still closes the nested session before the next test starts.
            startSession(PLANT);
            try {
                context.getBean(BillingMgr.class).cancelStop(stopID, false);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** Stop status and move-to stop, and the stops of its packing note and work order. */
    private static String state(long id) throws Exception {
        return inTransaction(con -> {
            // Each part is a scalar subquery, and nvl turns an empty move-to stop or a detached
            // note or order into 0. A deleted STOP row makes the first part null, which the
            // concatenation renders as empty, as the expected " 0 0" below shows.
            var rs = con.createStatement().executeQuery("select (select S.STATUS || '/' || nvl(S.MOVETOSTOP_ID, 0) from STOP S where S.STOP_ID = " + id + ")"
                    + " || ' ' || (select nvl(PN.STOP_ID, 0) from PACKINGNOTE PN where PN.PACKINGNOTE_ID = " + id + ")"
                    + " || ' ' || (select nvl(WO.STOP_ID, 0) from WORKORDER WO where WO.WORKORDER_ID = " + id + ") from DUAL");
            rs.next();
            return rs.getString(1);
        });
    }

    @Test
    void cancelledStopKeepsNoNotesOrOrders() throws Exception {
        createPlantAndCustomer(PLANT);
        // Merge keyed on ROUTECONTROL_ID keeps this step from failing when the route control row
        // already exists.
        inTransaction(con -> con.createStatement().executeUpdate("merge into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE) key (ROUTECONTROL_ID) values (700110, current_date)"));
        stop(700111, 0, null);

        cancel(700111);

        // The stop has status 1 and no move-to stop, and neither its note nor its work order
        // points at a stop any more.
        assertEquals("1/0 0 0", state(700111));
    }

    @Test
    void cancelledMovedInStopIsRemovedAndItsOriginCancelled() throws Exception {
        createPlantAndCustomer(PLANT);
        inTransaction(con -> con.createStatement().executeUpdate("merge into ROUTECONTROL (ROUTECONTROL_ID, DRIVINGDATE) key (ROUTECONTROL_ID) values (700110, current_date)"));
        stop(700113, 3, null); // moved in ...
        stop(700112, 2, 700113L); // ... from this stop

        cancel(700113);

        // The moved-in stop 700113 is deleted, so its status part is empty, and its note and order
        // point at no stop. The origin 700112 now has status 1, its move-to link is cleared, and
        // it keeps its own note and order.
        assertEquals(List.of(" 0 0", "1/0 700112 700112"), List.of(state(700113), state(700112)));
    }
}
