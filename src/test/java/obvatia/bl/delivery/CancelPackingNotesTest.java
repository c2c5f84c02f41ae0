/*
 * Cancels packing notes through DeliveryMgr.cancelPackingNotes for a delivery date and a range of
 * customer numbers, the way the client's dialog does. The test creates two customers with open
 * notes on the same date and checks, with one aggregated query, that only the note inside the
 * range moves to status 40.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.session.ServerSessionMgr;

import org.junit.jupiter.api.Test;

/** Cancelling the packing notes of a delivery date, for a range of customer numbers (DeliveryMgr, as the client's dialog does). */
class CancelPackingNotesTest extends DeliveryTestData {

    @Test
    void onlyTheNotesOfTheCustomerRangeAreCancelled() throws Exception {
        createPlantAndCustomer(930200);
        createPlantAndCustomer(930210);
        // status returns the ID of the packing note status with that code; code 10 is open and
        // code 40 is the status the cancelled note must reach.
        long open = status("PN", "10", 770001);
        status("PN", "40", 930240);
        inTransaction(con -> {
            for (long id : new long[] { 930200, 930210 }) {
                con.createStatement().executeUpdate("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID, DISTRIBUTIONPOINT_ID, DEPARTMENT_ID,"
                        + " CUSTOMER_ID, CLEANRETURN, DELIVERYDATE) values (" + id + ", " + id + ", " + open + ", " + id + ", " + id + ", " + id + ", 'N', date '2026-03-02')");
            }
            return null;
        });

        inTransaction(con -> {
            startSession(930200);
            try {
                // The date 20260302 matches the notes' DELIVERYDATE. The range 930200 to 930205
                // covers customer 930200 but not 930210.
                context.getBean(DeliveryMgr.class).cancelPackingNotes(null, 3, 20260302, 0, "", "", -1, -1, 930200, 930205, 0, 0, -1, -1, 0, 0, "", "",
                        true, false, false, false, 0);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });

        assertEquals("930200:40 930210:10", inTransaction(con -> {
            // listagg ordered by ID gives a fixed string, so a single assertEquals checks both
            // notes.
            var rs = con.createStatement().executeQuery("select listagg(PN.PACKINGNOTE_ID || ':' || S.CODE, ' ') within group (order by PN.PACKINGNOTE_ID)"
                    + " from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID where PN.PACKINGNOTE_ID in (930200, 930210)");
            rs.next();
            return rs.getString(1);
        }));
    }
}
