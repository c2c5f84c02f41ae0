/*
 * Checks plant processes for weighing tickets: 183 groups open weighing transactions into tickets,
 * and 121 completes tickets in progress by booking their net weight into the weighing history. A
 * DeliveryMgr test cancels soil tickets for a customer range. Each test inserts rows directly,
 * runs the process or manager call in its own transaction, then reads the result through joins or
 * counts. Status rows are created first because the tickets and the checks refer to status ids.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Plant process 183: the plant's open weighing transactions become weighing tickets (GENERATE_WEIGHING_TICKETS); 121 completes them. */
class ProcessGenerateWeighingTicketsTest extends DeliveryTestData {

    @Test
    void openTransactionsAreGroupedIntoTickets() throws Exception {
        createPlantAndCustomer(580000);
        // The id of the WN status with code 20, compared below with each ticket's STATUS_ID.
        long inProgress = status("WN", "20", 580020);
        inTransaction(con -> {
            // id, type, gross, delivery date offset, transfer status, cancelled
            Object[][] rows = { { 580001, 1, 20, 1, 0, null }, { 580002, 2, -5, 1, 0, null }, { 580003, 4, 12, 1, 0, null },
                    { 580004, 1, 30, 1, 0, "Y" }, { 580005, 1, 40, 1, 1, null }, { 580006, 1, 50, 2, 0, null } };
            for (Object[] r : rows) {
                // The casts give the placeholders a known type, which lets setObject bind null for
                // the cancel flag and an int for the day offset.
                try (var st = con.prepareStatement("insert into WEIGHINGTRANSACTION (WEIGHINGTRANSACTION_ID, WEIGHINGTRANSACTIONTYPE, GROSSWEIGHT, DELIVERYDATE,"
                        + " TRANSFERSTATUS, CANCELLATIONTIMESTAMP, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, TAREWEIGHT,"
                        + " WEIGHINGDATE, CREATIONWORKSTATION, CREATIONTIMESTAMP) values (?, ?, ?, current_date + cast(? as int), ?, case when cast(? as varchar) = 'Y' then current_timestamp end,"
                        + " 580000, 580000, 580000, 580000, 2, current_date, 'W580000', current_timestamp)")) {
                    for (int i = 0; i < r.length; i++) {
                        st.setObject(i + 1, r[i]);
                    }
                    st.executeUpdate();
                }
            }
            return null;
        });

        runPlantProcess(580000, 183, 580000);

        List<String> result = new ArrayList<>();
        List<Long> tickets = new ArrayList<>();
        inTransaction(con -> {
            // The left joins keep transactions that have no ticket line, and their ticket columns
            // read as null.
            var rs = con.createStatement().executeQuery("select WT.WEIGHINGTRANSACTION_ID, WT.TRANSFERSTATUS, T.SOILTICKET, T.ORIGIN, L.SEQUENCENUMBER,"
                    + " L.GROSSWEIGHT - L.TAREWEIGHT, L.DISTRIBUTIONPOINT_ID, T.CUSTOMER_ID, T.CREATIONWORKSTATION_ID, T.STATUS_ID, T.WEIGHINGTICKET_ID"
                    + " from WEIGHINGTRANSACTION WT left join WEIGHINGTICKETLINE L on L.WEIGHINGTICKETLINE_ID = WT.WEIGHINGTICKETLINE_ID"
                    + " left join WEIGHINGTICKET T on T.WEIGHINGTICKET_ID = L.WEIGHINGTICKET_ID where WT.BUSINESSUNIT_ID = 580000 order by 1");
            while (rs.next()) {
                // getInt and getLong turn null into 0 and getString keeps null, which gives the
                // trailing zeros and null for untransferred rows.
                result.add(rs.getLong(1) + " " + rs.getInt(2) + " " + rs.getString(3) + " " + rs.getInt(4) + " " + rs.getInt(5) + " " + rs.getInt(6)
                        + " " + rs.getLong(7) + " " + rs.getLong(8) + " " + rs.getLong(9) + " " + (rs.getLong(10) == inProgress));
                tickets.add(rs.getLong(11));
            }
            return null;
        });
        // the soil weighing and the delivery weighing of one delivery date share a ticket; the clean return and the other date have their own
        assertEquals(List.of("580001 1 Y 1 1 18 580000 580000 580000 true", "580002 1 Y 1 2 -7 580000 580000 580000 true",
                "580003 1 N 4 1 10 580000 580000 580000 true", "580004 0 null 0 0 0 0 0 0 false", "580005 1 null 0 0 0 0 0 0 false",
                "580006 1 Y 1 1 48 580000 580000 580000 true"), result);
        // The type 1 and type 2 weighings of the same date share one ticket, as sequence numbers 1
        // and 2.
        assertEquals(tickets.get(0), tickets.get(1));
        // The 0 read for the two rows without a ticket counts as one of the four distinct values.
        assertEquals(4, tickets.stream().distinct().count()); // three tickets and none
    }

    /** Cancelling the soil tickets of a date for a range of customer numbers (DeliveryMgr, as the client's dialog does). */
    @Test
    void onlyTheTicketsOfTheCustomerRangeAreCancelled() throws Exception {
        createPlantAndCustomer(930300);
        createPlantAndCustomer(930310);
        long inProgress = status("WN", "20", 580020);
        // The WN status with code 40 must exist, because cancelled tickets get it, as the expected
        // 930300:40 shows.
        status("WN", "40", 930340);
        inTransaction(con -> {
            for (long id : new long[] { 930300, 930310 }) {
                con.createStatement().executeUpdate("insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, SOILTICKET, STATUS_ID, WEIGHINGDATE, CUSTOMER_ID)"
                        + " values (" + id + ", " + id + ", 'Y', " + inProgress + ", date '2026-03-02', " + id + ")");
            }
            return null;
        });

        inTransaction(con -> {
            startSession(930300);
            try {
                // The same date is given as both start and end of the range in yyyymmdd form; the
                // customer range 930300 to 930305 takes in 930300 but not 930310.
                context.getBean(DeliveryMgr.class).cancelWeighingTickets(null, true, 20260302, 20260302, 930300, 930305, 0, 999999999, false);
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });

        // Only the ticket in range moves to code 40; the other stays at 20.
        assertEquals("930300:40 930310:20", inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select listagg(T.WEIGHINGTICKET_ID || ':' || S.CODE, ' ') within group (order by T.WEIGHINGTICKET_ID)"
                    + " from WEIGHINGTICKET T join STATUS S on S.STATUS_ID = T.STATUS_ID where T.WEIGHINGTICKET_ID in (930300, 930310)");
            rs.next();
            return rs.getString(1);
        }));
    }

    /** 121: the plant's tickets in progress add their lines' net weights to the weighing history (a line without category to the row without one) and are completed. */
    @Test
    void ticketsInProgressOfThePlantAreCompleted() throws Exception {
        createPlantAndCustomer(823000);
        createPlantAndCustomer(823100);
        long inProgress = status("WN", "20", 580020);
        long completed = status("WN", "30", 823230);
        // Ticket 823201 has lines of net 8 and 4, ticket 823202 is already completed with 100, and
        // ticket 823203 belongs to the other plant.
        inTransaction(con -> {
            // in progress (plant A), completed (plant A, its 100 kg already in the history), in progress (plant B)
            con.createStatement().executeUpdate("insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, TICKETNUMBER, SOILTICKET, STATUS_ID, WEIGHINGDATE, CUSTOMER_ID,"
                    + " PROCESSBUSINESSUNIT_ID) values (823201, 823201, 'Y', " + inProgress + ", current_date - 1, 823000, 823000), (823202, 823202, 'Y', "
                    + completed + ", current_date - 1, 823000, 823000), (823203, 823203, 'Y', " + inProgress + ", current_date - 1, 823100, 823100)");
            con.createStatement().executeUpdate("insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID,"
                    + " GROSSWEIGHT, TAREWEIGHT) values (823201, 823201, 823000, 823000, 10, 2), (823202, 823201, 823000, 823000, 5, 1),"
                    + " (823203, 823202, 823000, 823000, 100, 0), (823204, 823203, 823100, 823100, 7, 0)");
            // The existing history row holds the completed ticket's 100 kg, so new weight must be
            // added to it and not written as a new row.
            con.createStatement().executeUpdate("insert into WEIGHINGHISTORY (WEIGHINGHISTORY_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID,"
                    + " WEIGHINGDATE, SOILWEIGHT) values (823201, 823000, 823000, 823000, current_date - 1, 100)");
            return null;
        });

        // The process runs for plant 823000 only, so the ticket of plant 823100 stays out of
        // scope.
        runPlantProcess(823000 + 121, 121, 823000);

        // 100 + 8 + 4 = 112: the in-progress ticket adds 12, and the completed ticket is not
        // counted again.
        assertEquals(112, count("select sum(SOILWEIGHT) from WEIGHINGHISTORY where CUSTOMER_LINK_ID = 823000"));
        assertEquals(1, count("select count(*) from WEIGHINGHISTORY where CUSTOMER_LINK_ID = 823000"));
        assertEquals(0, count("select count(*) from WEIGHINGHISTORY where CUSTOMER_LINK_ID = 823100"));
        // 823201 becomes completed, 823202 stays completed, and 823203 of the other plant stays in
        // progress.
        assertEquals(List.of(completed, completed, inProgress), inTransaction(con -> obvatia.dal.DbUtils.queryLongs(
                "select STATUS_ID from WEIGHINGTICKET where WEIGHINGTICKET_ID in (823201, 823202, 823203) order by WEIGHINGTICKET_ID")));
    }
}
