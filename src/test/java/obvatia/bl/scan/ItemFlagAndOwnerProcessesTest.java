/*
 * Runs plant processes 50, 29 and 13 through runPlantProcess and then checks the item rows and the
 * run's PLANTPROCESS row by query. Each test creates its own plant and customer ids in a separate
 * number range, so the tests share no data. Where a second plant is created, its item must come
 * out unchanged. That shows a process only touches the plant it runs for.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Plant processes on the plant's wearer items: 50 (move garments to their original customer), 29 (seasonal flag) and 13 (replacement flag). */
class ItemFlagAndOwnerProcessesTest extends DeliveryTestData {

    @Test
    void garmentsInTheLaundryOfThePlantGoBackToTheirOriginalCustomer() throws Exception {
        // Plant b gets one matching item, 980711, and the test expects it to keep CUSTOMER_ID
        // 980710 after the run for plant a.
        long a = 980700, b = 980710;
        createPlantAndCustomer(a);
        createPlantAndCustomer(b);
        // The id returned here is stored as STAY_ID on item 980703, which is then expected to keep
        // CUSTOMER_ID 980700.
        long atCustomer = stays(2, 980700, 980700);
        // plant A: pool flag not set and 0 (both move), one at the customer (stays); plant B: one (stays)
        inTransaction(con -> {
            // RELATEDCUSTOMER_ID 980709 is the customer that moved items end with. Items 980701
            // (POOLITEM null) and 980702 (POOLITEM 0) are both expected to move.
            DbUtils.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMER_ID, RELATEDCUSTOMER_ID, BUSINESSUNIT_ID, POOLITEM, STAY_ID) values"
                    + " (980701, 'O980701', 980700, 980709, 980700, null, null), (980702, 'O980702', 980700, 980709, 980700, 0, null),"
                    + " (980703, 'O980703', 980700, 980709, 980700, null, ?), (980711, 'O980711', 980710, 980719, 980710, null, null)", atCustomer);
            // Each of the four items also gets a UNIQUEITEMNONPOOL row, which makes it a wearer
            // item like those the process works on.
            return DbUtils.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (980701), (980702), (980703), (980711)");
        });

        // In the other tests, the row read from PLANTPROCESS is the one whose id is the third
        // argument.
        runPlantProcess(a, 50, a);

        // Ordered by id, the list reads: 980701 and 980702 moved to 980709, 980703 kept at 980700
        // because of its stay, and plant b's 980711 kept at 980710.
        assertEquals(List.of(980709L, 980709L, 980700L, 980710L), inTransaction(con -> DbUtils.queryLongs("select CUSTOMER_ID from UNIQUEITEM"
                + " where UNIQUEITEM_ID in (980701, 980702, 980703, 980711) order by UNIQUEITEM_ID")));
    }

    @Test
    void theSeasonalFlagEndsWithAnErrorThatItsRuleIsNotInTheCode() throws Exception {
        long a = 980720;
        createPlantAndCustomer(a);
        // The process must throw rather than end quietly. The message text is checked so that any
        // other failure does not count as a pass.
        Exception e = assertThrows(Exception.class, () -> runPlantProcess(a, 29, a));
        assertTrue(e.getMessage().contains("not available in this build"), e.getMessage());
        assertEquals(3, count("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = " + a)); // failed, not done (2)
    }

    @Test
    void garmentsOfThePlantLinkedToAReplacementGetTheReplacementFlagOnce() throws Exception {
        long a = 4630000, b = 4630010;
        createPlantAndCustomer(a);
        createPlantAndCustomer(b);
        // All three items get the same status id, so status does not decide which items are
        // flagged.
        long circ = status("UI", "20", 4630020);
        // linked as the replacement procedure links them: plant A, linked (flagged) and not linked; plant B, linked
        inTransaction(con -> {
            DbUtils.update("insert into FLAG (FLAG_ID, CODE, FLAGTYPE) values (4630004, 'P13R', 1)");
            // The automatic flag for event 4 is inserted only when none exists. The assertion
            // therefore finds the flag through EVENT = 4, not through id 4630004.
            DbUtils.update("insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, EVENT) select 4630004, 4630004, 4 from DUAL where not exists (select 1 from AUTOMATICFLAG where EVENT = 4)");
            // Linked items carry a REPLACEMENTWORKORDER_ID here and a REPLACEMENTWORKORDERLINE_ID
            // in the non-pool row. Item 4630002 has both null.
            DbUtils.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMER_ID, BUSINESSUNIT_ID, STATUS_ID, REPLACEMENTWORKORDER_ID) values"
                    + " (4630001, 'P4630001', 4630000, 4630000, ?, 4630001), (4630002, 'P4630002', 4630000, 4630000, ?, null), (4630011, 'P4630011', 4630010, 4630010, ?, 4630011)", circ, circ, circ);
            return DbUtils.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, REPLACEMENTWORKORDERLINE_ID) values (4630001, 4630001), (4630002, null), (4630011, 4630011)");
        });
        refreshServerCaches();

        runPlantProcess(a, 13, a);
        runPlantProcess(a, 13, a); // a second run finds the flag on

        // Exactly one row shows three things: 4630001 was flagged once despite two runs, unlinked
        // 4630002 got nothing, and plant b's 4630011 got nothing.
        assertEquals(List.of(4630001L), inTransaction(con -> DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEMFLAG where UNIQUEITEM_ID between 4630001 and 4630011"
                + " and FLAG_ID in (select FLAG_ID from AUTOMATICFLAG where EVENT = 4)")));
        // Status 2 is the done state, compared with 3 for the failed run of process 29.
        assertEquals(2, count("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = " + a));
    }
}
