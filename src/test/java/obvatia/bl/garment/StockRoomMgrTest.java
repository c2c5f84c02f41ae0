/*
 * Tests of stock room handling through StockRoomMgr, ScanMgr, ApproveWorkOrders and
 * PickListGenerator against a database. Most tests run inside inTransaction, open a nested scan
 * session with ScanTestSession.start, insert rows with fixed ids, call the managers, and then read
 * tables back with SQL, joining the values into one string so that one assertion checks a whole
 * row or several rows. The finally block of each such test ends the nested session, even when an
 * assertion fails. The shared helper orderFromRequisition builds a stock room with a check-in
 * location, a requisition of 6 and the purchase order made from it, and several tests start from
 * that order.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Stock of a stock room as the stock dialogs correct and read it through StockRoomMgr. */
class StockRoomMgrTest extends AbsServerTestBase {

    /**
     * The log table gets one row of the fill's own source and one newer row of another source; the
     * fill is expected to answer the message of its own source, so an answer of 'Other job' would
     * mean rows of other sources are not passed over.
     */
    @Test
    void theDistanceFillAnswersTheLatestMessageOfItsOwnLog() throws Exception {
        // The rows are inserted in a transaction of their own, before the manager is asked, so the
        // call at the end of the test reads them from the database and not from the lambda.
        inTransaction(con -> con.createStatement().executeUpdate("insert into ABSLOG (ABSLOG_ID, LOGSOURCE, MESSAGE, TIMESTAMP) values"
                + " (4979001, 'fill_activestocklocationdist', 'Distances filled', timestamp '2026-01-01 10:00:00'),"
                + " (4979002, 'other4979', 'Other job', timestamp '2026-01-02 10:00:00')"));
        // context holds the beans; the manager is fetched from it for this one call.
        assertEquals("Distances filled", context.getBean(StockRoomMgr.class).fillActiveStockLocationDistance());
    }

    /**
     * One reservation is corrected twice and read back through four different manager reads: the
     * reservation lookup, the actual stock, the stock per location and the sum counted.
     */
    @Test
    void stockCorrectionsSetOrAddToTheLocationsStock() throws Exception {
        inTransaction(con -> {
            // Each start is paired with endNestedSession in the finally block below, so the nested
            // session closes whether the assertions pass or fail.
            ScanTestSession.start(con);
            try {
                // One Statement serves both the inserts and the queries of this test.
                var st = con.createStatement();
                // Every row uses the id 800140, so the links line up: the location, the definition
                // per item and, through it, the reservation per grade all point back to stock room
                // 800140.
                st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (800140, 'SR140', 'Stock room 140')");
                st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (800140, 800140, 'L1')");
                st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (800140, 'G140', 7)");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (800140, 'CORR')");
                // The definition is the only one of this stock room, product and size, and it is
                // not customer owned ('N').
                st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, CUSTOMEROWNED)"
                        + " values (800140, 800140, 800140, 800140, 'N')");
                // The reservation ties the definition to the grade 800140; it starts without stock
                // and the corrections below fill it.
                st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID) values (800140, 800140, 800140)");
                // The manager is fetched once and used for all calls of this test.
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                // The lookup with the fifth argument false finds the reservation inserted above,
                // whose id 800140 is checked on the next line.
                StockReservationPerGrade srpg = mgr.getStockReservationPerGrade(800140, 800140, 800140, -1, false, 800140);
                assertEquals(800140, srpg.getID());
                // Only the fifth argument differs from the call above; with it true no reservation
                // is answered, while the only definition present is CUSTOMEROWNED 'N'.
                assertNull(mgr.getStockReservationPerGrade(800140, 800140, 800140, -1, true, 800140));

                // Both corrections carry the same timestamp.
                long now = System.currentTimeMillis();
                // 6 in (the location held none), then take 2 off
                mgr.correctStockReservation(srpg, 6, new ReasonCode(800140), 800140, false, now);
                // The second correction passes true where the first passed false; after both the
                // location holds 6 - 2 = 4.
                mgr.correctStockReservation(srpg, -2, new ReasonCode(800140), 800140, true, now);
                // The actual stock and the stock per location both read 4, so the two corrections
                // were booked on the reservation and on its location alike.
                assertEquals(4, mgr.getActualStock(800140, 800140, 800140, 800140, true));
                // The last argument, -1, is passed where the call above passed true.
                assertEquals(4, mgr.getStockQuantityPerLocation(800140, 800140, 800140, 800140, false, -1));
                // each change is booked as a stock transaction of the reason
                var rs = st.executeQuery("select count(*) from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = 800140");
                // The count query answers one row, read here.
                rs.next();
                // Two corrections, 6 and -2, give two stock transactions of the reservation.
                assertEquals(2, rs.getInt(1));
                // a count of the location, summed per grade reservation
                st.execute("update STOCKQUANTITY set QTYCOUNTED = 3 where STOCKRESERVATIONPERGRADE_ID = 800140");
                // The update sets QTYCOUNTED on every STOCKQUANTITY row of the reservation to 3,
                // and the sum answered is 3, so the corrections left exactly one such row.
                assertEquals(3, mgr.getSumOfQtyCounted(800140));
            } finally {
                // Ends the session opened by ScanTestSession.start above.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda passed to inTransaction answers a value, so the block ends with null.
            return null;
        });
    }

    /** A correction of the receipts of a stock delivery order corrects each receipt's reservation in the location it went into, not the first only. */
    @Test
    void aCorrectionOfAStockDeliveryOrdersReceiptsCorrectsEachReceipt() throws Exception {
        // Two reservations, each with one location row, are each received once; a single
        // correction call must reach both.
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // Reservation 5012020 holds 3 and reservation 5012021 holds 2; no definition per
                // item or grade is given for them.
                st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, QTYNONUNIQUE) values (5012020, 3), (5012021, 2)");
                // Each reservation has one location row with the same quantity as the reservation,
                // in a location whose id equals the reservation's.
                st.execute("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values"
                        + " (5012020, 5012020, 5012020, 3), (5012021, 5012021, 5012021, 2)");
                // One receipt per reservation, into that reservation's location, with the same
                // quantity: 3 into location 5012020 and 2 into location 5012021.
                st.execute("insert into STOCKTRANSACTION (STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, TRANSACTIONTIMESTAMP, TOSTOCKROOMLOCATION_ID,"
                        + " QUANTITY) values (5012020, 5012020, date '2026-03-02', timestamp '2026-03-02 10:00:00', 5012020, 3),"
                        + " (5012021, 5012021, date '2026-03-02', timestamp '2026-03-02 10:00:00', 5012021, 2)");
                // The manager is fetched once for the history reads and the correction.
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                // The receipts of both reservations are gathered into one list, which is handed to
                // the correction as a whole.
                List<obvatia.dto.garment.DTOStockTransaction> receipts = new java.util.ArrayList<>();
                // The reception history is read per reservation, since the criteria select on one
                // reservation at a time.
                for (long srgID : new long[] {5012020, 5012021}) {
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addEqualCondition("stockReservationPerGrade", srgID);
                    // Each read adds the receipts of one reservation, so the list ends with both
                    // receipts.
                    receipts.addAll(mgr.getReceptionHistory(sc));
                }
                // The ids passed are -1 and the correction object is new with its default values;
                // the correction gets its work from the receipts list.
                mgr.correctReceivedSDOQuantities(-1, new obvatia.dto.garment.DTOCorrectReceivedQtySDO(), -1, -1, receipts);
                // queryLongs answers the first column of each row in query order; the two
                // locations go from 3 to 2 and from 2 to 1, so each receipt was corrected by one,
                // and had only the first receipt been corrected the second location would still
                // read 2.
                assertEquals(List.of(2L, 1L), obvatia.dal.DbUtils.queryLongs("select QTYNONUNIQUE from STOCKQUANTITY where STOCKQUANTITY_ID in (5012020, 5012021)"
                        + " order by STOCKQUANTITY_ID"));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** A location's count is stored as counted; the mass correction books it on the location and its reservation alike. */
    @Test
    void aCountIsBookedOnTheLocationAndTheReservationByTheMassCorrection() throws Exception {
        // A location holding 5 is counted as 4; the mass correction must then bring both the
        // reservation and the location row to 4.
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // Each statement uses '#' for every id and is run with 4815200, so stock room,
                // location, reason, definition, reservation and location row all share that id and
                // link to one another; the reservation and its location row both start at 5.
                for (String sql : new String[] { "insert into STOCKROOM (STOCKROOM_ID, CODE) values (#, 'SR#')",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'L1')",
                        "insert into REASONCODE (REASONCODE_ID, CODE) values (#, 'R#')",
                        "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID) values (#, #, #, #)",
                        "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE) values (#, #, #, 5)",
                        "insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (#, #, #, 5)" }) {
                    // '#' is replaced in each string before it is run, so the loop inserts the
                    // chain in the order listed.
                    st.execute(sql.replace("#", "4815200"));
                }
                // The manager is fetched once for the read, the count and the mass correction.
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                SelectionCriteria sc = new SelectionCriteria();
                // The criteria select the stock quantities of stock room 4815200 only.
                sc.addCondition("stockRoom", SelectionCriteria.EQUAL, 4815200L, SelectionCriteria.AND);
                // One location row exists for this stock room, so the list holds that single row.
                List<StockQuantity> counted = mgr.getStockQuantitiesForCorrection(sc);
                // The count is set on the row in memory; the next call stores it.
                counted.get(0).setQtyCounted(4);
                // The count is stored as counted; the stock itself is not yet changed by this
                // call.
                mgr.correctStockQuantities(counted);
                // The mass correction of stock room 4815200 books the stored count with the reason
                // 4815200 and the current time.
                mgr.doMassCorrectionForNonUniqueStock(4815200, new ReasonCode(4815200), System.currentTimeMillis());

                // Both tables answer one row for these ids, so the join without a link between
                // them gives exactly one row.
                var rs = st.executeQuery("select srg.QTYNONUNIQUE, sq.QTYNONUNIQUE from STOCKRESERVATIONPERGRADE srg, STOCKQUANTITY sq"
                        + " where srg.STOCKRESERVATIONPERGRADE_ID = 4815200 and sq.STOCKQUANTITY_ID = 4815200");
                rs.next();
                // Both read 4: the reservation and the location went from 5 to 4 together.
                assertEquals("4 4", rs.getInt(1) + " " + rs.getInt(2));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * Two refusals are checked on their exact messages: a pick list held by another workstation
     * and an ID code that no item has.
     */
    @Test
    void aPickListOfAnotherWorkstationAndAnUnknownItemAreRefusedWithTheirMessages() throws Exception {
        // No stock room or location rows are inserted for this test.
        inTransaction(con -> {
            // The session opened here has its own workstation, which differs from workstation
            // 800141 inserted below.
            ScanTestSession.start(con);
            try {
                // One Statement is enough for the two inserts.
                var st = con.createStatement();
                // The workstation's code and description, WS141 and Picking 141, are the parts the
                // refusal message repeats.
                st.execute("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (800141, 'WS141', 'Picking 141', 800000, 800000)");
                // Pick list 800141, numbered 141, is marked as in process at workstation 800141.
                st.execute("insert into PICKLIST (PICKLIST_ID, PICKLISTNUMBER, INPROCESSATWORKSTATION_ID) values (800141, 141, 800141)");
                // The lock call is given the pick list id 800141 and must throw the server
                // exception, since the list is held by another workstation.
                Exception locked = assertThrows(ServerArchipelException.class, () -> context.getBean(StockRoomMgr.class).lockPickListForWorkStation(800141));
                // The message is built from the pick list number (141), the workstation code
                // (WS141) and its description (Picking 141).
                assertEquals("Pick list 141 is being processed at workstation WS141 Picking 141. Processing it here is not allowed.", locked.getMessage());
                // The ID code UNKNOWN141 is inserted nowhere, so the lookup fails with a
                // ScanException before anything about stock rooms or locations is checked.
                Exception unknown = assertThrows(ScanException.class,
                        () -> context.getBean(ScanMgr.class).getUniqueItemForMoveStockWithinStockRoom("UNKNOWN141", 800140, 800140, "R", "L", false, null));
                // The message quotes the ID code as it was given.
                assertEquals("ID code UNKNOWN141 has not been found.", unknown.getMessage());
            } finally {
                // Ends the nested session opened by ScanTestSession.start.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** An item in stock is moved by its status, product and location as loaded: another product or location is refused with its codes. */
    @Test
    void anItemInStockIsCheckedForAMoveOnItsProductAndLocation() throws Exception {
        // One item lies in location R45/L45; three move lookups differ in their arguments, and
        // only the one that matches the item is accepted.
        inTransaction(con -> {
            // The session opened here is closed in the finally block.
            ScanTestSession.start(con);
            // The Statement runs the setup inserts below.
            try {
                var st = con.createStatement();
                // status answers the id of status 10 of the UI kind, which the item insert below
                // uses as its STATUS_ID.
                long inStock = ScanTestSession.status(con, "UI", "10");
                // Two locations, R45/L45 (800145) and R46/L46 (800146), belong to stock room
                // 800145, which serves business unit 800000; the item of product P145 and size
                // S145 lies in location 800145 with grade 800145.
                for (String sql : new String[] {"insert into STOCKROOM (STOCKROOM_ID, CODE) values (800145, 'SR145')",
                        "insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID) values (800145, 800000)",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, ROWCODE, LOCATIONCODE) values (800145, 800145, 'R45', 'L45'), (800146, 800145, 'R46', 'L46')",
                        "insert into PRODUCT (PRODUCT_ID, CODE) values (800145, 'P145')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (800145, 'S145')",
                        "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT) values (800145, 'G145', 'N')",
                        "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, STATUS_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (800145, 'UI145', 800000, " + inStock + ", 800145, 800145)",
                        "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID, QUALITYGRADE_ID) values (800145, 800145, 800145)"}) {
                    // The inserts run in the order listed.
                    st.execute(sql);
                }
                // The three lookups go through the scan manager, not the stock room manager.
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                // This call differs from the accepted call at the end only in the four strings
                // after the two ids: A, B and two nulls in place of P1, P2, S1 and S2. It is
                // refused on the product.
                Exception product = assertThrows(ScanException.class, () -> scanMgr.getUniqueItemForMoveStockWithinStockRoom("UI145", 800145, 800145, "R45", "L45", 800145,
                        800146, "A", "B", null, null, 2, false, false, -1, true, false, null));
                // The product refusal names no codes.
                assertEquals("The item is of another product. Not accepted.", product.getMessage());
                // Here the location 800146 and its codes R46/L46 are given while the item lies in
                // 800145.
                Exception location = assertThrows(ScanException.class, () -> scanMgr.getUniqueItemForMoveStockWithinStockRoom("UI145", 800145, 800146, "R46", "L46", 800145,
                        800146, "P1", "P2", "S1", "S2", 2, false, false, -1, true, false, null));
                // The message names the item's own row and location codes, R45 and L45, next to
                // the given R46 and L46.
                assertEquals("The item lies in location<R45> , <L45>, not in<R46> , <L46> Not accepted.", location.getMessage());
                // With the item's own location 800145 and codes R45/L45, and P1, P2, S1, S2 as the
                // strings, the lookup answers item 800145.
                assertEquals(800145, scanMgr.getUniqueItemForMoveStockWithinStockRoom("UI145", 800145, 800145, "R45", "L45", 800145, 800146, "P1", "P2", "S1", "S2", 2,
                        false, false, -1, true, false, null).getID());
            } finally {
                // Ends the nested session opened above.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** A requisition made into a purchase order is no longer offered; the order's line, checked in twice, is one stock of new garments in the check-in location. */
    @Test
    void aPurchaseOrderMadeFromARequisitionIsCheckedInAsNewGarments() throws Exception {
        // The order of 6 is checked in twice, with totals of 4 and then 6; the tests below read
        // what each check-in left.
        inTransaction(con -> {
            // The session is opened before the helper runs, since the helper inserts its rows and
            // calls the manager inside it.
            ScanTestSession.start(con);
            try {
                // The Statement runs the final query.
                var st = con.createStatement();
                // The helper leaves a stock room, a check-in location, a product, size and
                // supplier, all with id 4580000, and the order made from a requisition of 6.
                PurchaseOrderHeader poh = orderFromRequisition(con, 4580000, "");
                // The same bean the helper used.
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                // The criteria select the requisitions of supplier 4580000 only.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("supplier", SelectionCriteria.EQUAL, 4580000L, SelectionCriteria.AND);
                // Once made into the order, the requisition is no longer offered to aggregate.
                assertTrue(mgr.getAllPurchaseRequisitionsForAggregate(sc).isEmpty());
                // The quantity received is set as the line's total so far: 4, then 6, so the
                // second check-in adds 6 - 4 = 2.
                for (int received : new int[] {4, 6}) {
                    // The lines are read again before each check-in, so the second pass works on
                    // the line as the first check-in left it.
                    var lines = mgr.getCollectionForCheckInItemsFromPO(poh.getID(), true);
                    // Only the first line is set; the order made from one requisition has that one
                    // line.
                    lines.get(0).setQuantityReceived(received);
                    // Each check-in goes into stock room 4580000 and its check-in location 4580000
                    // and answers true.
                    assertTrue(mgr.checkInItemsInStockFromPO(poh, new StockRoom(4580000), new StockRoomLocation(4580000), lines, -1, received, "458"));
                }
                // After 6 of 6 are received, the order has no line left to check in.
                assertTrue(mgr.getCollectionForCheckInItemsFromPO(poh.getID(), true).isEmpty());
                // New criteria, this time on the stock room, for the receive history.
                sc = new SelectionCriteria();
                sc.addCondition("stockRoom", SelectionCriteria.EQUAL, 4580000L, SelectionCriteria.AND);
                // Each check-in leaves one history row: two in all.
                assertEquals(2, mgr.getAllReceiveInStockHistorys(sc).size());
                // The monitor line of stock room 4580000 and location 4580000.
                var monitor = mgr.getCheckinMonitorLines(4580000, true, 4580000).get(0);
                assertEquals(6, monitor.getQuantityReceived());
                // Both monitor values read 6: 4 + 2 received, and all 6 still in the check-in
                // location.
                assertEquals(6, monitor.getQuantityInStock());
                // The query counts the location rows of the check-in location whose reservation is
                // of a new-garment grade, and sums their quantity.
                var rs = st.executeQuery("select count(*), sum(sq.QTYNONUNIQUE) from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg, QUALITYGRADE qg where sq.STOCKROOMLOCATION_ID"
                        + " = 4580000 and srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID and qg.QUALITYGRADE_ID = srg.QUALITYGRADE_ID and qg.NEWGARMENT = 'Y'");
                // count and sum answer one row.
                rs.next();
                // One row of 6: both check-ins went to the same reservation and location row, not
                // one row per check-in.
                assertEquals("1 6", rs.getInt(1) + " " + rs.getInt(2));
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** Checked-in stock is put away from the check-in location into a stock location; the reception is then corrected on the order and in the check-in location. */
    @Test
    void checkedInStockIsPutAwayAndItsReceptionCorrected() throws Exception {
        // The stock room gets a second location, L1, besides its check-in location; 6 are checked
        // in, 4 are put away into L1, and the reception is then corrected to 5.
        inTransaction(con -> {
            // The session must be open before the helper runs.
            ScanTestSession.start(con);
            try {
                // The Statement runs the two queries below.
                var st = con.createStatement();
                // The extra text adds location 4640001, L1, to the same insert as the check-in
                // location 4640000.
                PurchaseOrderHeader poh = orderFromRequisition(con, 4640000, ", (4640001, 4640000, 'L1')");
                // The manager is fetched once for all calls of this test.
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                var lines = mgr.getCollectionForCheckInItemsFromPO(poh.getID(), true);
                // 6 is the full quantity of the order's line.
                lines.get(0).setQuantityReceived(6);
                // The stock room and check-in location are passed as objects holding only their
                // ids.
                StockRoom sr = new StockRoom(4640000);
                StockRoomLocation chk = new StockRoomLocation(4640000);
                // The check-in of all 6 answers true.
                assertTrue(mgr.checkInItemsInStockFromPO(poh, sr, chk, lines, -1, 6, "464"));
                // The order line id is read from the monitor line; the history read and the final
                // query need it.
                long polID = mgr.getCheckinMonitorLines(4640000, true, 4640000).get(0).getPurchaseOrderLineID();
                // The check-in location has one location row; its reservation id is what the
                // put-away and history calls work on.
                var rs = st.executeQuery("select STOCKRESERVATIONPERGRADE_ID from STOCKQUANTITY where STOCKROOMLOCATION_ID = 4640000");
                rs.next();
                // The reservation id from the check-in location's row.
                long srgID = rs.getLong(1);
                // 4 of the 6 are put away into L1
                var putAway = mgr.getCheckinPutAwayLines(4640000, srgID, 0);
                // The put-away line offers all 6 checked in.
                assertEquals(6, putAway.get(0).getQuantity());
                // The line is sent back with L1 as its target and 4 of the 6 as its quantity.
                putAway.get(0).setStockRoomLocationID(4640001);
                putAway.get(0).setQuantity(4);
                // The put-away moves 4 from the check-in location into L1.
                mgr.putAwayItemsBasedOnCheckedInQuantities(sr, chk, srgID, 0, -1, putAway);
                // The check-in location keeps 6 - 4 = 2.
                assertEquals(2, mgr.getCheckinMonitorLines(4640000, true, 4640000).get(0).getQuantityInStock());
                // L1 holds the 4 put away.
                assertEquals(4, mgr.getCheckinMonitorLines(4640000, true, 4640001).get(0).getQuantityInStock());
                // the reception of 6 is corrected to 5: one less received and in the check-in location
                var history = mgr.getCheckinHistoryLines(4640000, polID, srgID, 0);
                assertEquals(6, history.get(0).getQuantity());
                // The reception is corrected from 6 to 5.
                history.get(0).setQuantity(5);
                // The correction takes 1 off the order line and off the check-in location.
                mgr.correctCheckedInQuantities(sr, chk, 0, -1, history);
                // Read again, the history line now shows 5.
                assertEquals(5, mgr.getCheckinHistoryLines(4640000, polID, srgID, 0).get(0).getQuantity());
                // One row per location row of the reservation, each joined with the reservation
                // and the order line, ordered by location id.
                rs = st.executeQuery("select sq.STOCKROOMLOCATION_ID, sq.QTYNONUNIQUE, srg.QTYNONUNIQUE, pol.QUANTITYRECEIVED from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg,"
                        + " PURCHASEORDERLINE pol where srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID and sq.STOCKRESERVATIONPERGRADE_ID = " + srgID
                        + " and pol.PURCHASEORDERLINE_ID = " + polID + " order by 1");
                // Each row is written as location, location quantity, reservation quantity and
                // quantity received, ended by ';'.
                StringBuilder rows = new StringBuilder();
                // Every row of the result is read.
                while (rs.next()) {
                    rows.append(rs.getLong(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getInt(3)).append(' ').append(rs.getInt(4)).append(';');
                }
                // The check-in location holds 2 - 1 = 1 and L1 keeps 4; the reservation reads 1 +
                // 4 = 5 and the line received 5, so the correction touched only the check-in
                // location and not L1.
                assertEquals("4640000 1 5 5;4640001 4 5 5;", rows.toString());
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /**
     * Checked-in stock of an order made from process 159's requisition is listed for the work order line it was made for and, sent back, reserved for
     * it: a partial check-in no more than was checked in, the rest when it comes, once.
     */
    @Test
    void checkedInStockIsReservedForTheWorkOrderLineOfItsOrder() throws Exception {
        // A work order line of 4 gets its purchase order through process 159; it is checked in as
        // 1 and then as 4, and each check-in's part is reserved for the line once.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The session is opened before the setup, since the plant process and the managers run
            // in it.
            try {
                // Status 10 of the PO kind is made to exist before the order is generated.
                ScanTestSession.status(con, "PO", "10");
                // All rows use the id 4780000; the grade is inserted only if no new-garment grade
                // exists yet, so a grade from earlier data may be used instead, and the work order
                // line asks for 4 of product and size 4780000.
                for (String sql : new String[] {"insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (#, 'SR#', 800000)",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'CHK')",
                        "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) select #, 'G#', 'Y', 1 from DUAL where not exists (select 1 from QUALITYGRADE where NEWGARMENT = 'Y')",
                        "insert into PRODUCT (PRODUCT_ID, CODE) values (#, 'P#')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                        "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (#, #, 'Supplier #')",
                        "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, DEFAULTSUPPLIER_ID) values (#, #, #, #, #)",
                        "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, PROCESSINGSTOCKROOM_ID) values (#, #, 800000, #)",
                        "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED) values (#, #, #, #, 4)"}) {
                    // '#' is replaced by 4780000 in each string before it is run.
                    con.createStatement().execute(sql.replace("#", "4780000"));
                }
                // Process 159 of the plant is run for id 4780000 with the parameter text "null";
                // the test reads the requisition it leaves behind.
                ScanTestSession.runPlantProcess(con, 4780000, 159, "null");
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                // The criteria select the requisitions of supplier 4780000.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("supplier", SelectionCriteria.EQUAL, 4780000L, SelectionCriteria.AND);
                // The first order made from those requisitions is the one checked in below.
                PurchaseOrderHeader poh = mgr.generatePurchaseOrdersFromPRequisions(mgr.getAllPurchaseRequisitionsForAggregate(sc), true).get(0);
                // The lines of the order that are still open for check-in.
                var lines = mgr.getCollectionForCheckInItemsFromPO(poh.getID(), true);
                // The first check-in has a total of 1.
                lines.get(0).setQuantityReceived(1);
                // The check-in location is location 4780000, CHK.
                StockRoomLocation chk = new StockRoomLocation(4780000);
                // The check-in of 1 answers true; the sixth argument is 4 in both check-ins of
                // this test.
                assertTrue(mgr.checkInItemsInStockFromPO(poh, new StockRoom(4780000), chk, lines, -1, 4, "478"));
                // The check-in location has one location row; its reservation is the one the work
                // order reservations go to.
                var rs = con.createStatement().executeQuery("select STOCKRESERVATIONPERGRADE_ID from STOCKQUANTITY where STOCKROOMLOCATION_ID = 4780000");
                rs.next();
                // The reservation id, used by every call below.
                long srgID = rs.getLong(1);
                // The line id is read from the check-in line.
                long polID = lines.get(0).getPurchaseOrderLineID();
                // 1 of the 4 checked in: 1 is listed and reserved
                var woLines = mgr.getCheckinWOLines(4780000, polID, srgID, 0);
                // The work order line and its work order number both read 4780000, as '#' made
                // them, and 1 is offered: no more than was checked in.
                assertEquals("4780000 4780000 1", woLines.get(0).getWorkOrderLineID() + " " + woLines.get(0).getWorkOrderNumber() + " " + woLines.get(0).getQuantityReserved());
                // Sending the lines back reserves the offered 1 for the work order line.
                mgr.prepareWOsBasedOnCheckedInQuantities(new StockRoom(4780000), chk, polID, srgID, 0, woLines);
                // The reservation's quantity in stock and quantity reserved.
                rs = con.createStatement().executeQuery("select QTYNONUNIQUE, QTYNONUNIQUERESERVED from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = " + srgID);
                rs.next();
                // 1 in stock and 1 reserved.
                assertEquals("1 1", rs.getInt(1) + " " + rs.getInt(2));
                // the other 3 checked in: those 3
                lines.get(0).setQuantityReceived(4);
                // The second check-in has a total of 4, so 4 - 1 = 3 more come in.
                assertTrue(mgr.checkInItemsInStockFromPO(poh, new StockRoom(4780000), chk, lines, -1, 4, "478"));
                woLines = mgr.getCheckinWOLines(4780000, polID, srgID, 0);
                // 3 are offered: the 4 now checked in less the 1 already reserved.
                assertEquals(3, woLines.get(0).getQuantityReserved());
                // The 3 offered are reserved.
                mgr.prepareWOsBasedOnCheckedInQuantities(new StockRoom(4780000), chk, polID, srgID, 0, woLines);
                // read again and sent back as is, nothing more is reserved
                mgr.prepareWOsBasedOnCheckedInQuantities(new StockRoom(4780000), chk, polID, srgID, 0, mgr.getCheckinWOLines(4780000, polID, srgID, 0));
                // One row per reservation of the work order line on this reservation, ordered by
                // quantity, each with the reservation's total reserved.
                rs = con.createStatement().executeQuery("select wolr.WORKORDERLINE_ID, wolr.QUANTITY, srg.QTYNONUNIQUERESERVED from WORKORDERLINERESERVATION wolr,"
                        + " STOCKRESERVATIONPERGRADE srg where srg.STOCKRESERVATIONPERGRADE_ID = wolr.STOCKRESERVATIONPERGRADE_ID and srg.STOCKRESERVATIONPERGRADE_ID = " + srgID + " order by 2");
                // Each row is written as work order line, quantity and total reserved, ended by
                // ';'.
                StringBuilder rows = new StringBuilder();
                // Every row of the result is read.
                while (rs.next()) {
                    rows.append(rs.getLong(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getInt(3)).append(';');
                }
                // Two reservations of the same line, 1 and 3, and a total of 1 + 3 = 4 reserved; a
                // third row or a total above 4 would mean the read-and-send-back reserved again.
                assertEquals("4780000 1 4;4780000 3 4;", rows.toString());
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** The part of a partial check-in reserved for its work order line and issued on it is no longer reserved: the rest, when it comes, is proposed and reserved. */
    @Test
    void anIssuedReservationIsReleasedAndTheRestProposedWhenItComes() throws Exception {
        // A line of 4 is checked in as 2 and 2; each part is reserved and issued before the next
        // comes, and at the end nothing is left in stock or reserved and the line is filled with
        // 4.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The session is opened before the statuses and rows are made.
            try {
                // The id of status 10 of the WO kind is kept; the work order insert below uses it
                // as the work order's status.
                long open = ScanTestSession.status(con, "WO", "10");
                // Statuses 20, 30 and 40 of the WO kind are made to exist as well.
                for (String code : new String[] {"20", "30", "40"}) {
                    ScanTestSession.status(con, "WO", code);
                }
                // Status 10 of the PO kind is made to exist before the order is generated.
                ScanTestSession.status(con, "PO", "10");
                // All rows use the id 4810000; the product records passive stock, the grade is
                // inserted only if no new-garment grade exists, and the work order line asks for 4
                // with none filled.
                for (String sql : new String[] {"insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (#, 'SR#', 800000)",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'CHK')",
                        "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) select #, 'G#', 'Y', 1 from DUAL where not exists (select 1 from QUALITYGRADE where NEWGARMENT = 'Y')",
                        "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (#, 'P#', 'Y')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                        "insert into REASONCODE (REASONCODE_ID, CODE) values (#, 'R#')", "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (#, #, 'Supplier #')",
                        "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, DEFAULTSUPPLIER_ID) values (#, #, #, #, #)",
                        "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, PROCESSINGSTOCKROOM_ID, STATUS_ID) values (#, #, 800000, #, " + open + ")",
                        "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED) values (#, #, #, #, 4, 0)"}) {
                    // '#' is replaced by 4810000 in each string before it is run.
                    con.createStatement().execute(sql.replace("#", "4810000"));
                }
                // Process 159 of the plant is run for id 4810000 with the parameter text "null",
                // leaving the requisition read below.
                ScanTestSession.runPlantProcess(con, 4810000, 159, "null");
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                SelectionCriteria sc = new SelectionCriteria();
                // The criteria select the requisitions of supplier 4810000.
                sc.addCondition("supplier", SelectionCriteria.EQUAL, 4810000L, SelectionCriteria.AND);
                // The first order made from those requisitions.
                PurchaseOrderHeader poh = mgr.generatePurchaseOrdersFromPRequisions(mgr.getAllPurchaseRequisitionsForAggregate(sc), true).get(0);
                // The lines are read once and set again in each pass of the loop.
                var lines = mgr.getCollectionForCheckInItemsFromPO(poh.getID(), true);
                // The order line id, used by the work order line reads.
                long polID = lines.get(0).getPurchaseOrderLineID();
                // The check-in location is location 4810000, CHK.
                StockRoomLocation chk = new StockRoomLocation(4810000);
                // -1 until the first pass reads the reservation id; the final query uses the last
                // value read.
                long srgID = -1;
                // 2 of the 4 checked in, reserved and issued on the line; then the other 2
                for (int received : new int[] {2, 4}) {
                    // The line's total received, as set for this pass.
                    lines.get(0).setQuantityReceived(received);
                    // Each check-in answers true.
                    assertTrue(mgr.checkInItemsInStockFromPO(poh, new StockRoom(4810000), chk, lines, -1, received, "481"));
                    // The reservation id and grade of the check-in location's row; the grade is
                    // passed to the issue below.
                    var rs = con.createStatement().executeQuery("select srg.STOCKRESERVATIONPERGRADE_ID, srg.QUALITYGRADE_ID from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg"
                            + " where srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID and sq.STOCKROOMLOCATION_ID = 4810000");
                    // One row is expected.
                    rs.next();
                    // The reservation id is kept for the final query.
                    srgID = rs.getLong(1);
                    // The work order lines offered for this reservation.
                    var woLines = mgr.getCheckinWOLines(4810000, polID, srgID, 0);
                    // 2 are offered in both passes: in the first, the 2 checked in; in the second,
                    // the 2 new ones, since the first 2 were issued and no longer count as
                    // reserved.
                    assertEquals(2, woLines.get(0).getQuantityReserved());
                    // The offered 2 are reserved for the line.
                    mgr.prepareWOsBasedOnCheckedInQuantities(new StockRoom(4810000), chk, polID, srgID, 0, woLines);
                    // 2 are issued by the stock delivery, with the grade read above.
                    context.getBean(ScanMgr.class).issueStockDelivery(4810000, 4810000, 4810000, rs.getLong(2), null, 2, false, null, null, false, -1, -1, null, 0, null);
                }
                // The reservation's stock and reserved quantity, its location row, the number of
                // reservations of the line and the quantity filled, read in one row.
                var rs = con.createStatement().executeQuery("select srg.QTYNONUNIQUE, srg.QTYNONUNIQUERESERVED, sq.QTYNONUNIQUE, (select count(*) from WORKORDERLINERESERVATION"
                        + " where WORKORDERLINE_ID = 4810000), (select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 4810000) from STOCKRESERVATIONPERGRADE srg,"
                        + " STOCKQUANTITY sq where sq.STOCKRESERVATIONPERGRADE_ID = srg.STOCKRESERVATIONPERGRADE_ID and srg.STOCKRESERVATIONPERGRADE_ID = " + srgID);
                // One row is expected.
                rs.next();
                // 0 in stock, 0 reserved, 0 in the location, no reservation of the line left, and
                // the line filled with 2 + 2 = 4.
                assertEquals("0 0 0 0 4", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4) + " " + rs.getInt(5));
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /**
     * A line of 8 approved to be delivered from stock is reserved on the 5 its unit's stock room holds and 3 on the purchase stock room; 2 issued
     * are taken from that stock room (3 in stock), not from another unit's stock room with lower IDs (5 stays), and release its reservation there
     * (3 reserved), the purchase stock room still 3.
     */
    @Test
    void anIssueOnALineApprovedOnStockOnHandTakesAndReleasesItsReservationsStock() throws Exception {
        // Two stock rooms each receive 5; approval reserves a line of 8 on the 5 held by its
        // unit's stock room and 3 on the purchase stock room, and an issue of 2 then takes and
        // releases stock only in the stock room that holds the reservation.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The session is opened before the statuses and rows are made.
            try {
                // Statuses 10, 20, 30 and 40 of the WO kind are made to exist.
                for (String code : new String[] {"10", "20", "30", "40"}) {
                    ScanTestSession.status(con, "WO", code);
                }
                // Each string uses '#', '#1' and '#2' for three related ids.
                for (String sql : new String[] {"insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (#, 800000, 'BU#'), (#1, 800000, 'BU#1')",
                        "insert into STOCKROOM (STOCKROOM_ID, CODE) values (#, 'OTH#'), (#1, 'PUR#'), (#2, 'SR#')",
                        "insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY, PURCHASESTOCKROOM) values (#, #, 1, 'N'), (#1, #1, 1, 'Y'), (#2, #1, 2, 'N')",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'O1'), (#2, #2, 'C1')",
                        "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (#, 'P#', 'Y')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                        "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) values (#, 'G#', 'N', 1)", "insert into REASONCODE (REASONCODE_ID, CODE) values (#, 'R#')",
                        "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, REASONCODE_ID) values (#, #, #1, #)",
                        "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, REASONCODE_ID, QUANTITYORDERED,"
                                + " QUANTITYCANCELLED, QUANTITYFILLED) values (#, #, #, #, #, #, 8, 0, 0)"}) {
                    // '#1' and '#2' are replaced before '#'; replacing '#' first would turn '#1'
                    // into 48650001 instead of 4865001. Stock room 4865000 serves unit 4865000;
                    // purchase room 4865001 and stock room 4865002 (priority 2) serve unit
                    // 4865001, the unit of the work order; only 4865000 and 4865002 have a
                    // location.
                    con.createStatement().execute(sql.replace("#1", "4865001").replace("#2", "4865002").replace("#", "4865000"));
                }
                // Both stock rooms with a location receive 5 of the product; each room's location
                // has the same id as the room, so the map sends 5 to that location.
                for (long room : new long[] {4865000, 4865002}) {
                    context.getBean(StockRoomMgr.class).receiveItemIntoStockNonUniqueWhenNoPO(room, 4865000, 4865000, 4865000, 0, 0, 4865000, false, -1,
                            java.util.Map.of(room, 5), null, -1, false, null);
                }
                // The work order is approved; the approval reserves its line of 8.
                context.getBean(ApproveWorkOrders.class).approveWorkOrders(new obvatia.util.ProxyCallbackProgressListener(),
                        new java.util.ArrayList<>(List.of(new WorkOrder(4865000))), 2, 0, 0, null, true, 0, false, true);
                // per stock room: in stock, reserved, on its location, reserved for the line and of which stock type
                String stock = "select listagg(sdi.STOCKROOM_ID || ' ' || srg.QTYNONUNIQUE || ' ' || srg.QTYNONUNIQUERESERVED || ' ' || nvl(sq.QTYNONUNIQUE, 0) || ' '"
                        + " || nvl(wolr.QUANTITY, 0) || ' ' || nvl(wolr.STOCKTYPE, 0), ';') within group (order by sdi.STOCKROOM_ID) from STOCKDEFINITIONPERITEM sdi"
                        + " join STOCKRESERVATIONPERGRADE srg on srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID left join STOCKQUANTITY sq"
                        + " on sq.STOCKRESERVATIONPERGRADE_ID = srg.STOCKRESERVATIONPERGRADE_ID left join WORKORDERLINERESERVATION wolr"
                        + " on wolr.STOCKRESERVATIONPERGRADE_ID = srg.STOCKRESERVATIONPERGRADE_ID where sdi.PRODUCT_LINK_ID = 4865000";
                // listagg folds all rows into one string.
                var rs = con.createStatement().executeQuery(stock);
                rs.next();
                // Stock room 4865000, of the other unit, is untouched; the purchase room holds
                // nothing but has 3 reserved for the line with stock type 1; stock room 4865002
                // has all 5 reserved with stock type 1; 5 + 3 = 8.
                assertEquals("4865000 5 0 5 0 0;4865001 0 3 0 3 1;4865002 5 5 5 5 1", rs.getString(1));

                // 2 are issued on the line.
                context.getBean(ScanMgr.class).issueStockDelivery(4865000, 4865000, 4865000, 4865000, null, 2, false, null, null, false, -1, -1, null, 0, null);
                // The same query again, after the issue.
                rs = con.createStatement().executeQuery(stock);
                rs.next();
                // Stock room 4865002 goes from 5 to 3 in stock, reserved and on its location, and
                // the line's reservation there from 5 to 3; stock room 4865000 keeps 5 though its
                // id is lower, and the purchase room keeps its 3.
                assertEquals("4865000 5 0 5 0 0;4865001 0 3 0 3 1;4865002 3 3 3 3 1", rs.getString(1));
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /**
     * A unique item received into the purchase stock room, where the line of an approved work order is reserved unique (UNIQUEITEMRESERVATIONRULE 2,
     * a default supplier without supplier product), and issued on that line: the line's reservation and the reserved unique quantity are gone.
     */
    @Test
    void anIssuedUniqueItemReleasesTheLinesUniqueReservation() throws Exception {
        // A unique item is received into a purchase stock room, reserved for an approved work
        // order line under reservation rule 2, and issued on the line; the reservation then
        // disappears.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The session is opened before the statuses and settings are made.
            try {
                // Statuses 10, 20, 30 and 40 of the WO kind are made to exist.
                for (String code : new String[] {"10", "20", "30", "40"}) {
                    ScanTestSession.status(con, "WO", code);
                }
                // Statuses 10 and 35 of the UI kind are made to exist.
                ScanTestSession.status(con, "UI", "10");
                ScanTestSession.status(con, "UI", "35");
                ScanTestSession.stay(con, 1, 10);
                ScanTestSession.stay(con, 1, 26);
                // The rule is set to 2 for this test and set back to 0 in the finally block.
                ScanTestSession.setting("UNIQUEITEMRESERVATIONRULE", "I", "2");
                // All rows use the id 4840000; the single stock room is the purchase stock room of
                // the unit, and the definition per item names supplier 4840000 as its default
                // supplier.
                for (String sql : new String[] {"insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (#, 800000, 'BU#')",
                        "insert into STOCKROOM (STOCKROOM_ID, CODE) values (#, 'PUR#')", "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'C1')",
                        "insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY, PURCHASESTOCKROOM) values (#, #, 1, 'Y')",
                        "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (#, 'P#', 'Y')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                        "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) values (#, 'G#', 'N', 1)", "insert into REASONCODE (REASONCODE_ID, CODE) values (#, 'R#')",
                        "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (#, #, 'Supplier #')",
                        "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, DEFAULTSUPPLIER_ID) values (#, #, #, #, #)",
                        "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID) values (#, #, #)",
                        "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, QUANTITYORDERED, QUANTITYCANCELLED)"
                                + " values (#, #, #, #, #, 1, 0)"}) {
                    // '#' is replaced by 4840000 in each string before it is run.
                    con.createStatement().execute(sql.replace("#", "4840000"));
                }
                // The item with ID code U4840000 is received into stock room 4840000, its location
                // getting 1.
                context.getBean(StockRoomMgr.class).receiveItemIntoStockUniqueWhenNoPO(false, "U4840000", -1, 4840000, 4840000, 4840000, 4840000, 0, 0, 4840000, false,
                        -1, java.util.Map.of(4840000L, 1), false, null, null, null, null, -1, null, -1, null);
                // The work order is approved; the approval reserves its line of 1.
                context.getBean(ApproveWorkOrders.class).approveWorkOrders(new obvatia.util.ProxyCallbackProgressListener(),
                        new java.util.ArrayList<>(List.of(new WorkOrder(4840000))), 2, 0, 0, null, true, 0, false, true);
                // The line's reservations as quantity and stock type, next to the sum of the
                // unique reserved quantity over all reservations of the product.
                String reserved = "select (select listagg(QUANTITY || ' ' || STOCKTYPE, ';') from WORKORDERLINERESERVATION where WORKORDERLINE_ID = 4840000), sum(srg.QTYUNIQUERESERVED)"
                        + " from STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID and sdi.PRODUCT_LINK_ID = 4840000";
                // One row is answered, since the query aggregates.
                var rs = con.createStatement().executeQuery(reserved);
                rs.next();
                // One reservation of 1 with stock type 2, and 1 unique item reserved.
                assertEquals("1 2 1", rs.getString(1) + " " + rs.getInt(2));

                // The item U4840000 is issued on the line.
                context.getBean(ScanMgr.class).issueStockDelivery(4840000, 4840000, 4840000, 4840000, "U4840000", 1, false, null, null, false, -1, -1, null, 0, null);
                // The same query again, after the issue.
                rs = con.createStatement().executeQuery(reserved);
                rs.next();
                // listagg over no rows gives null, which the concatenation writes as "null", and
                // the unique reserved sum is back at 0.
                assertEquals("null 0", rs.getString(1) + " " + rs.getInt(2));
            } finally {
                // The rule is put back to 0 even when an assertion fails.
                ScanTestSession.setting("UNIQUEITEMRESERVATIONRULE", "I", "0");
                // Ends the nested session after the setting is put back.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /**
     * A uniquely coded line of 2 approved on the unique items in stock is reserved on the item of each of its unit's two stock rooms (that of
     * priority 1 first); the item of that stock room, issued from stock to the wearer, by the stock delivery or to the pool, releases that stock
     * room's reservation, not the newer one of the other.
     */
    @Test
    void aUniqueItemIssuedOnALineReservedOnTwoStockRoomsReleasesItsOwnStockRoomsReservation() throws Exception {
        // For each of three ids a line of 2 coded uniquely is reserved on one item in each of two
        // stock rooms; each item of the priority 1 room is then issued another way, and only that
        // room's reservation goes.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The session is opened before the statuses and rows are made.
            try {
                // Statuses 10, 20, 30 and 40 of the WO kind are made to exist.
                for (String code : new String[] {"10", "20", "30", "40"}) {
                    ScanTestSession.status(con, "WO", code);
                }
                // Statuses 10, 20 and 35 of the UI kind are made to exist.
                for (String code : new String[] {"10", "20", "35"}) {
                    ScanTestSession.status(con, "UI", code);
                }
                ScanTestSession.stay(con, 1, 10);
                ScanTestSession.stay(con, 1, 26);
                // Each id gets its own unit, stock rooms, product, wearer and work order, so the
                // three issues below do not share any stock.
                for (long id : new long[] {4890000, 4890010, 4937000}) {
                    // Stock room id is the purchase room with priority 2, stock room id + 1 the
                    // other room with priority 1; both have a location C1 with the room's id; the
                    // wearer may hold 2 of the product, and the line of 2 is coded uniquely.
                    for (String sql : new String[] {"insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (#, 800000, 'BU#')",
                            "insert into STOCKROOM (STOCKROOM_ID, CODE) values (#, 'PUR#'), (#1, 'SR#1')",
                            "insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY, PURCHASESTOCKROOM) values (#, #, 2, 'Y'), (#1, #, 1, 'N')",
                            "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'C1'), (#1, #1, 'C1')",
                            "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (#, 'P#', 'Y')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                            "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) values (#, 'G#', 'N', 1)", "insert into REASONCODE (REASONCODE_ID, CODE) values (#, 'R#')",
                            "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (#, 'F#')", "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (#, #, 'C#')",
                            "insert into WEARER (WEARER_ID, CUSTOMER_ID) values (#, #)", "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (#, #)",
                            "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY, CIRCINVENTORY)"
                                    + " values (#, #, #, #, #, 2, 0)",
                            "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, REASONCODE_ID) values (#, #, #, #, #, #)",
                            "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, REQUESTEDGRADE_ID, QUANTITYORDERED,"
                                    + " QUANTITYCANCELLED, QUANTITYFILLED, CODEUNIQUELY) values (#, #, #, #, #, #, 2, 0, 0, 'Y')"}) {
                        // '#1' is replaced before '#', so it becomes id + 1 and not id followed by
                        // 1.
                        con.createStatement().execute(sql.replace("#1", String.valueOf(id + 1)).replace("#", String.valueOf(id)));
                    }
                    // One unique item per stock room, its ID code U followed by the room id,
                    // received into that room's location.
                    for (long room : new long[] {id, id + 1}) {
                        context.getBean(StockRoomMgr.class).receiveItemIntoStockUniqueWhenNoPO(false, "U" + room, -1, room, id, id, id, 0, 0, id, false, -1,
                                java.util.Map.of(room, 1), false, null, null, null, null, -1, null, -1, null);
                    }
                    // Approval reserves the line on both items, one reservation per stock room.
                    context.getBean(ApproveWorkOrders.class).approveWorkOrders(new obvatia.util.ProxyCallbackProgressListener(),
                            new java.util.ArrayList<>(List.of(new WorkOrder(id))), 2, 0, 0, null, true, 0, false, true);
                }
                // The item U4890001 of the priority 1 room 4890001 is issued from stock to the
                // wearer of work order 4890000.
                context.getBean(ScanMgr.class).issueNonPoolItemFromStockWO(20260101L, -1, 4890000, 4890000, 4890000, 4890000, 800000, true, 4890000, -1, 4890000, 0,
                        20260101L, -1, -1, false, false, false, true, true, List.of(1), "U4890001", 1, null, null, -1, -1, false, false, 0.0, false, -1, null, null,
                        null, null, false, false, 0, -1, null, 0, -1, -1, null, null, -1, false, -1, null, 0, null);
                // The item U4890011 of room 4890011 is issued by the stock delivery on work order
                // 4890010.
                context.getBean(ScanMgr.class).issueStockDelivery(4890010, 4890010, 4890010, 4890010, "U4890011", 1, false, null, null, false, -1, -1, null, 0, null);
                // The item U4937001 of room 4937001 is issued to the pool on work order 4937000.
                context.getBean(ScanMgr.class).issuePoolItem(true, false, false, 1, 4937000, 4937000, 4937000, 4937000, 4937000, -1, 4937000, 4937000, 4937000,
                        "U4937001", -1, null, -1, false, false, -1, false, false, 0.0, false, -1, null, false, null, 0, true, -1, -1, false, null, 0, -1, null, null, 0, null);
                // per line and stock room: the stock's unique reserved quantity and the line's reservation there
                var rs = con.createStatement().executeQuery("select listagg(sdi.STOCKROOM_ID || ' ' || srg.QTYUNIQUERESERVED || ' ' || nvl(wolr.QUANTITY, 0), ';')"
                        + " within group (order by sdi.STOCKROOM_ID) from STOCKDEFINITIONPERITEM sdi join STOCKRESERVATIONPERGRADE srg on srg.STOCKDEFINITIONPERITEM_ID"
                        + " = sdi.STOCKDEFINITIONPERITEM_ID left join WORKORDERLINERESERVATION wolr on wolr.STOCKRESERVATIONPERGRADE_ID = srg.STOCKRESERVATIONPERGRADE_ID"
                        + " where sdi.PRODUCT_LINK_ID in (4890000, 4890010, 4937000)");
                // listagg folds all rows into one string.
                rs.next();
                // For each id, room id + 1, whose item was issued, reads 0 reserved and no line
                // reservation, while room id keeps 1 and 1; had the issue released the other
                // room's reservation, the pairs would be the other way round.
                assertEquals("4890000 1 1;4890001 0 0;4890010 1 1;4890011 0 0;4937000 1 1;4937001 0 0", rs.getString(1));
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** A unique item generated by the check-in of an order line is answered for its label, in stock and found as received with the order. */
    @Test
    void aUniqueItemGeneratedByTheCheckInIsReceivedWithItsOrder() throws Exception {
        // A check-in of 1 with ID codes generated makes one item; its label is answered, and the
        // item is found again by the lookup for undoing a reception under the order's number.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The session is opened before the statuses and rows are made.
            try {
                // Status 10 of the UI kind is made to exist.
                ScanTestSession.status(con, "UI", "10");
                ScanTestSession.stay(con, 1, 10);
                // The configuration of generated ID codes of length 8 in the range given is
                // inserted only if its id is not present yet.
                con.createStatement().execute("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE,"
                        + " GENERATEIDCODES) select 4720000, 800000, 1, 8, '47200000', '47209999', 'Y' from DUAL where not exists (select 1 from UNIQUEIDCONFIGURATION"
                        + " where UNIQUEIDCONFIGURATION_ID = 4720000)");
                // The helper's order of 6 for id 4720100.
                PurchaseOrderHeader poh = orderFromRequisition(con, 4720100, "");
                // The same bean the helper used.
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                // The id of the order's first line, the one received against.
                long lineID = mgr.getCollectionForCheckInItemsFromPO(poh.getID(), true).get(0).getPurchaseOrderLineID();
                // The lowest id of the new-garment grades is the grade received.
                var rs = con.createStatement().executeQuery("select min(QUALITYGRADE_ID) from QUALITYGRADE where NEWGARMENT = 'Y'");
                rs.next();
                // 1 is received into location 4720100 against the order and its line; the call
                // answers the labels of the items made.
                var labels = mgr.receiveItemIntoStockPO(true, true, null, 4720100, rs.getLong(1), -1, false, -1, new java.util.HashMap<>(java.util.Map.of(4720100L, 1)),
                        false, null, poh.getID(), lineID, null, null);
                // One label for the one item.
                assertEquals(1, labels.size());
                // The label's ID code, with the order number as text, finds the item the label
                // names.
                assertEquals(labels.get(0).getUniqueItemID(), context.getBean(ScanMgr.class).getUniqueItemForUndoStockReception(labels.get(0).getIdCode(),
                        String.valueOf(poh.getPurchaseOrderNumber()), -1).getID());
                // The line's quantity received after the reception.
                rs = con.createStatement().executeQuery("select QUANTITYRECEIVED from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = " + lineID);
                rs.next();
                // The line counts the 1 received.
                assertEquals(1, rs.getInt(1));
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /**
     * An ID code received into stock by multi-read that no item has yet is made a stock item of the product size, in the location and counted in stock;
     * so is one that only an item of another business unit has (ID codes unique per business unit), whose item stays where it is.
     */
    @Test
    void aNewIdCodeReceivedByMultiReadIsMadeAnItemInStock() throws Exception {
        // Two ID codes are received by multi-read: NEW474, which no item has, and OTHER476, which
        // only an item of another unit has; both become items in stock in location 4740000.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The session is opened before the statuses and rows are made.
            try {
                // The id of status 10 of the UI kind, which the new item is expected to carry.
                long inStock = ScanTestSession.status(con, "UI", "10");
                ScanTestSession.stay(con, 1, 10);
                // The Statement runs the setup and the queries.
                var st = con.createStatement();
                // Stock room, location, product, size and grade use 4740000; the item OTHER476
                // belongs to unit 4760000 and its fixed info has no location.
                for (String sql : new String[] {"insert into STOCKROOM (STOCKROOM_ID, CODE) values (4740000, 'SR474')",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (4740000, 4740000, 'L474')",
                        "insert into PRODUCT (PRODUCT_ID, CODE) values (4740000, 'P474')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4740000, 'S474')",
                        "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT) values (4740000, 'G474', 'N')",
                        "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4760000, 800000, 'BU476')",
                        "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (4760000, 'OTHER476', 4760000, 4740000, 4740000)",
                        "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (4760000)"}) {
                    // The inserts run in the order listed.
                    st.execute(sql);
                }
                // Both codes are received into location 4740000 with grade 4740000; the last
                // argument, 800000, is the unit the new items get.
                var result = context.getBean(ScanMgr.class).receiveItemIntoStockMultiRead(java.util.List.of("NEW474", "OTHER476"), 4740000, 4740000, 4740000, 4740000, 0, 0, -1,
                        false, -1, java.util.List.of(4740000L), true, null, null, null, null, -1, false, null, false, true, false, 800000);
                // The first result is NEW474, validated, with no error message.
                assertEquals("NEW474 true null", result.get(0).getIDCode() + " " + result.get(0).isValidatedOK() + " " + result.get(0).getErrorMessage());
                // The new item's product, size, unit, pool flag, status, location, grade and
                // temporary flag, read in one row.
                var rs = st.executeQuery("select ui.PRODUCT_ID, ui.SIZEDEFINITION_ID, ui.BUSINESSUNIT_ID, ui.POOLITEM, ui.STATUS_ID, uif.STOCKROOMLOCATION_ID, uif.QUALITYGRADE_ID,"
                        + " uif.TEMPORARYID from UNIQUEITEM ui, UNIQUEITEMFIXEDINFO uif where uif.UNIQUEITEM_ID = ui.UNIQUEITEM_ID and ui.PRIMARYID = 'NEW474'");
                // The item exists.
                assertTrue(rs.next());
                // The item has product and size 4740000, unit 800000, pool flag 1, the in-stock
                // status, location and grade 4740000, and TEMPORARYID 'Y'.
                assertEquals("4740000 4740000 800000 1 " + inStock + " 4740000 4740000 Y", rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getLong(3) + " " + rs.getInt(4)
                        + " " + rs.getLong(5) + " " + rs.getLong(6) + " " + rs.getLong(7) + " " + rs.getString(8));
                // Every item with ID code OTHER476, ordered by unit.
                rs = st.executeQuery("select ui.UNIQUEITEM_ID, ui.BUSINESSUNIT_ID, uif.STOCKROOMLOCATION_ID from UNIQUEITEM ui, UNIQUEITEMFIXEDINFO uif"
                        + " where uif.UNIQUEITEM_ID = ui.UNIQUEITEM_ID and ui.PRIMARYID = 'OTHER476' order by 2");
                // Each row is written as whether it is the original item, its unit and its
                // location, ended by ';'.
                StringBuilder others = new StringBuilder();
                // Every row of the result is read.
                while (rs.next()) {
                    // getObject answers null for a missing location, which the builder writes as
                    // "null".
                    others.append(rs.getLong(1) == 4760000).append(' ').append(rs.getLong(2)).append(' ').append(rs.getObject(3)).append(';');
                }
                // A new item of unit 800000 lies in location 4740000, and the original item of
                // unit 4760000 keeps no location.
                assertEquals("false 800000 4740000;true 4760000 null;", others.toString());
                // The location holds 2: the items NEW474 and the new OTHER476.
                assertEquals(2, context.getBean(StockRoomMgr.class).getActualStock(4740000, 4740000, 4740000, 4740000, false));
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** A customer owned check-in of an order line is undone: its quantity leaves the customer's stock of the check-in location and the line. */
    @Test
    void aCustomerOwnedCheckInIsUndoneFromTheCustomersStock() throws Exception {
        // 4 are received customer owned against an order line and the reception is undone; the
        // customer's stock, the location and the line all go back to 0.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The helper's order of 6 for id 4760100.
            try {
                PurchaseOrderHeader poh = orderFromRequisition(con, 4760100, "");
                // The same bean the helper used.
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                // The id of the order's first line.
                long lineID = mgr.getCollectionForCheckInItemsFromPO(poh.getID(), true).get(0).getPurchaseOrderLineID();
                // The lowest id of the new-garment grades is the grade received.
                var rs = con.createStatement().executeQuery("select min(QUALITYGRADE_ID) from QUALITYGRADE where NEWGARMENT = 'Y'");
                rs.next();
                // 4 are received into location 4760100, customer owned for customer 4760100,
                // against the order and its line.
                mgr.receiveItemIntoStockPO(false, false, null, 4760100, rs.getLong(1), -1, true, 4760100, new java.util.HashMap<>(java.util.Map.of(4760100L, 4)), false, null,
                        poh.getID(), lineID, null, null);
                // The criteria select the receive history of stock room 4760100.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("stockRoom", SelectionCriteria.EQUAL, 4760100L, SelectionCriteria.AND);
                // Every history row of the stock room is handed to the undo for the order line.
                context.getBean(ScanMgr.class).undoStockReception(4760100, mgr.getAllReceiveInStockHistorys(sc), new PurchaseOrderLine(lineID), -1, -1);
                // One row per location row of the stock room's reservations, joined with the order
                // line.
                rs = con.createStatement().executeQuery("select sdi.CUSTOMEROWNED, sdi.CUSTOMER_LINK_ID, sq.QTYNONUNIQUE, srg.QTYNONUNIQUE, pol.QUANTITYRECEIVED from"
                        + " STOCKDEFINITIONPERITEM sdi, STOCKRESERVATIONPERGRADE srg, STOCKQUANTITY sq, PURCHASEORDERLINE pol where sdi.STOCKROOM_ID = 4760100 and"
                        + " srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID and sq.STOCKRESERVATIONPERGRADE_ID = srg.STOCKRESERVATIONPERGRADE_ID and"
                        + " pol.PURCHASEORDERLINE_ID = " + lineID);
                // Each row is written as customer owned flag, customer, location quantity,
                // reservation quantity and line received, ended by ';'.
                StringBuilder rows = new StringBuilder();
                // Every row of the result is read.
                while (rs.next()) {
                    rows.append(rs.getString(1)).append(' ').append(rs.getLong(2)).append(' ').append(rs.getInt(3)).append(' ').append(rs.getInt(4)).append(' ')
                            .append(rs.getInt(5)).append(';');
                }
                // A single row: the definition is customer owned for customer 4760100, and the
                // location, the reservation and the line all read 0 after 4 were received and
                // undone.
                assertEquals("Y 4760100 0 0 0;", rows.toString());
                // The undo leaves no receive history.
                assertTrue(mgr.getAllReceiveInStockHistorys(sc).isEmpty());
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** A check-in of a product that keeps no passive stock (no location) is undone from the stock room's reservation only, as it was counted. */
    @Test
    void aCheckInWithoutLocationIsUndoneFromTheReservation() throws Exception {
        // 4 are received with no location and the reception is undone; the reservation goes back
        // to 0 and no location row exists.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The helper's order of 6 for id 4770000.
            try {
                PurchaseOrderHeader poh = orderFromRequisition(con, 4770000, "");
                // The same bean the helper used.
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                // The id of the order's first line.
                long lineID = mgr.getCollectionForCheckInItemsFromPO(poh.getID(), true).get(0).getPurchaseOrderLineID();
                // The lowest id of the new-garment grades is the grade received.
                var rs = con.createStatement().executeQuery("select min(QUALITYGRADE_ID) from QUALITYGRADE where NEWGARMENT = 'Y'");
                rs.next();
                // The map key -1 stands for no location: the 4 are received on the reservation
                // without a location row.
                mgr.receiveItemIntoStockPO(false, false, null, 4770000, rs.getLong(1), -1, false, -1, new java.util.HashMap<>(java.util.Map.of(-1L, 4)), false, null,
                        poh.getID(), lineID, null, null);
                // The criteria select the receive history of stock room 4770000.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("stockRoom", SelectionCriteria.EQUAL, 4770000L, SelectionCriteria.AND);
                // Every history row of the stock room is handed to the undo for the order line.
                context.getBean(ScanMgr.class).undoStockReception(4770000, mgr.getAllReceiveInStockHistorys(sc), new PurchaseOrderLine(lineID), -1, -1);
                // Per reservation of the product: the stock room, the reservation's quantity, its
                // count of location rows and the line's quantity received.
                rs = con.createStatement().executeQuery("select sdi.STOCKROOM_ID, srg.QTYNONUNIQUE, (select count(*) from STOCKQUANTITY sq where sq.STOCKRESERVATIONPERGRADE_ID"
                        + " = srg.STOCKRESERVATIONPERGRADE_ID), pol.QUANTITYRECEIVED from STOCKDEFINITIONPERITEM sdi, STOCKRESERVATIONPERGRADE srg, PURCHASEORDERLINE pol"
                        + " where sdi.PRODUCT_LINK_ID = 4770000 and srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID and pol.PURCHASEORDERLINE_ID = " + lineID);
                // Each row is written as stock room, reservation quantity, location row count and
                // quantity received, ended by ';'.
                StringBuilder rows = new StringBuilder();
                // Every row of the result is read.
                while (rs.next()) {
                    rows.append(rs.getLong(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getInt(3)).append(' ').append(rs.getInt(4)).append(';');
                }
                // One reservation of stock room 4770000 with 0 in stock, no location row, and the
                // line at 0 received.
                assertEquals("4770000 0 0 0;", rows.toString());
                // The undo leaves no receive history.
                assertTrue(mgr.getAllReceiveInStockHistorys(sc).isEmpty());
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** Check-ins of an order line keep the supplier's delivery note as given; the location's order information answers them per note (its number, else 0). */
    @Test
    void theCheckInsOfALocationAreAnsweredPerOrderAndDeliveryNote() throws Exception {
        // Two check-ins of one order line carry the delivery notes "4951" and "DN-4951"; the
        // location's order information answers one entry per note.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The helper's order of 6 for id 4951000.
            try {
                PurchaseOrderHeader poh = orderFromRequisition(con, 4951000, "");
                // The same bean the helper used.
                StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
                // The id of the order's first line.
                long lineID = mgr.getCollectionForCheckInItemsFromPO(poh.getID(), true).get(0).getPurchaseOrderLineID();
                // The lowest id of the new-garment grades is the grade received.
                var rs = con.createStatement().executeQuery("select min(QUALITYGRADE_ID) from QUALITYGRADE where NEWGARMENT = 'Y'");
                rs.next();
                // The grade is kept for both receptions and the information read.
                long grade = rs.getLong(1);
                // Each note's length is its quantity: "4951" receives 4 and "DN-4951" receives 7.
                for (String note : new String[] {"4951", "DN-4951"}) {
                    // Each reception goes into location 4951000 against the order and its line
                    // with its note as the last argument.
                    mgr.receiveItemIntoStockPO(false, false, null, 4951000, grade, -1, false, -1, new java.util.HashMap<>(java.util.Map.of(4951000L, note.length())),
                            false, null, poh.getID(), lineID, null, note);
                }
                // A TreeSet sorts the entries, so the assertion does not depend on the order the
                // manager answers them in.
                var infos = new java.util.TreeSet<String>();
                // The order information of stock room, location, product size and grade 4951000.
                for (var info : mgr.getPurchaseOrderInformations(4951000, 4951000, 4951000, grade)) {
                    // Each entry is written as whether it is this order, its note and its
                    // quantity.
                    infos.add((info.getPurchaseOrderNumber() == poh.getPurchaseOrderNumber()) + " " + info.getSupplierDelNoteNumber() + " " + info.getQuantity());
                }
                // The notes as stored in the receive history, in history id order.
                rs = con.createStatement().executeQuery("select listagg(SUPPLIERDELNOTENUMBER, ',') within group (order by RECEIVEINSTOCKHISTORY_ID)"
                        + " from RECEIVEINSTOCKHISTORY where PURCHASEORDERLINE_ID = " + lineID);
                // listagg answers one row.
                rs.next();
                // One entry per note, with quantities 4 and 7, and both notes stored as they were
                // given.
                assertEquals("[true 4951 4, true DN-4951 7] 4951,DN-4951", infos + " " + rs.getString(1));
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** The purchase order that the stock room manager makes from a requisition of 6 (stock room, product, size and supplier: id; its check-in location id, CHK, and the other locations given). */
    private static PurchaseOrderHeader orderFromRequisition(java.sql.Connection con, long id, String otherLocations) throws Exception {
        // Status 10 of the PO kind is made to exist before the order is generated.
        ScanTestSession.status(con, "PO", "10");
        // Every '#' becomes id; otherLocations is appended to the values of the location insert,
        // so it must start with a comma; the grade is inserted only if no new-garment grade
        // exists; the requisition is of 6 with status 0.
        for (String sql : new String[] {"insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (#, 'SR#', 800000)",
                "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'CHK')" + otherLocations,
                "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) select #, 'G#', 'Y', 1 from DUAL where not exists (select 1 from QUALITYGRADE where NEWGARMENT = 'Y')",
                "insert into PRODUCT (PRODUCT_ID, CODE) values (#, 'P#')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (#, #, 'Supplier #')",
                "insert into PURCHASEREQUISITION (PURCHASEREQUISITION_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, SUPPLIER_ID, QUANTITY, STATUS) values (#, #, #, #, #, 6, 0)"}) {
            // The inserts run in the order listed, through the connection of the caller's
            // transaction.
            con.createStatement().execute(sql.replace("#", String.valueOf(id)));
        }
        // The manager bean that aggregates the requisitions and makes the order.
        StockRoomMgr mgr = context.getBean(StockRoomMgr.class);
        // The criteria select the requisitions of supplier id only.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("supplier", SelectionCriteria.EQUAL, id, SelectionCriteria.AND);
        // Only the first order answered is returned.
        return mgr.generatePurchaseOrdersFromPRequisions(mgr.getAllPurchaseRequisitionsForAggregate(sc), true).get(0);
    }
    /** An item of a stock room that defines its product size twice (laundry and customer owned) is one free item of stock. */
    @Test
    void anItemIsCountedOnceWhenItsStockRoomDefinesTheProductSizeTwice() throws Exception {
        // One stock room defines the same product and size twice, once not customer owned and once
        // customer owned for customer 800000; its one item must count as 1.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The Statement runs the setup inserts.
            try {
                var st = con.createStatement();
                // Stock room, location, product, size and item use 4963000; the second definition,
                // 4963001, is the customer owned one.
                for (String sql : new String[] {"insert into STOCKROOM (STOCKROOM_ID, CODE) values (4963000, 'SR4963000')",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (4963000, 4963000, 'L1')",
                        "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED)"
                                + " values (4963000, 4963000, 4963000, 4963000, null, 'N'), (4963001, 4963000, 4963000, 4963000, 800000, 'Y')",
                        "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID) values (4963000, 'UI4963000', 4963000, 4963000)",
                        "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID) values (4963000, 4963000)"}) {
                    // The inserts run in the order listed.
                    st.execute(sql);
                }
                // The available stock of product and size 4963000 in stock room 4963000 is 1;
                // counting the item once per definition would give 2.
                assertEquals(1, context.getBean(StockRoomMgr.class).getAvailableStock(-1, false, 4963000, 4963000, 9, false, false, false, 4963000, false));
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** The items of a location offered for a move within the stock room are the ones selected when a selection is given. */
    @Test
    void onlyTheSelectedItemsOfALocationAreOfferedForAMove() throws Exception {
        // Two items lie in one location; only the one in the selection list is answered.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The Statement runs the setup inserts.
            try {
                var st = con.createStatement();
                // Items 4963010 and 4963011 both lie in location 4963010.
                for (String sql : new String[] {"insert into STOCKROOM (STOCKROOM_ID, CODE) values (4963010, 'SR4963010')",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (4963010, 4963010, 'L1')",
                        "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID) values (4963010, 'UI4963010'), (4963011, 'UI4963011')",
                        "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID) values (4963010, 4963010), (4963011, 4963010)"}) {
                    // The inserts run in the order listed.
                    st.execute(sql);
                }
                // The selection list holds only item 4963011.
                List<UniqueItem> items = context.getBean(StockRoomMgr.class).getInfoForMoveStockWithinStockRoom(4963010, null, null, null, null, 0, false, false, -1,
                        List.of(4963011L), 4963010);
                // The answer holds item 4963011 alone, not item 4963010.
                assertEquals(List.of(4963011L), items.stream().map(UniqueItem::getID).toList());
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
    }

    /** A free stock room is locked for the session's workstation to generate purchase requisitions. */
    @Test
    void aFreeStockRoomIsLockedForPurchaseRequisitions() throws Exception {
        // The stock room starts unlocked ('N'); the lock is checked after the transaction has
        // ended.
        inTransaction(con -> {
            // The session's workstation is the one the lock is expected to name.
            ScanTestSession.start(con);
            try {
                // The flag starts at 'N', free for generation.
                con.createStatement().execute("insert into STOCKROOM (STOCKROOM_ID, CODE, PRGENERATIONLOCKED) values (4984100, 'SR4984100', 'N')");
                // The lock call is given the stock room id.
                context.getBean(StockRoomMgr.class).lockStockRoomForPRGeneration(4984100);
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
        // count answers the value of the query's one column; the query finds a row only when the
        // flag is 'Y', and its workstation must be the session's ScanTestSession.ID.
        assertEquals(ScanTestSession.ID, count("select PRGENWORKSTATION_ID from STOCKROOM where STOCKROOM_ID = 4984100 and PRGENERATIONLOCKED = 'Y'"));
    }

    /**
     * A line completed with differences keeps what was picked and counts as done: completing the pick list's last other line processes the list
     * (status 2), whether the line was stored as picked with differences or is completed so by the generator.
     */
    @Test
    void aPickListIsProcessedWhenItsOtherLinesAreCompletedBesideALinePickedWithDifferences() throws Exception {
        // Two pick lists are each completed on their last line beside a line picked 3 of 5: the
        // first through StockRoomMgr at the session's workstation, the second through
        // PickListGenerator.
        inTransaction(con -> {
            ScanTestSession.start(con);
            // The Statement runs the inserts of both lists.
            try {
                var st = con.createStatement();
                // Pick list 5026001 is in status 1 and in process at the session's workstation.
                st.execute("insert into PICKLIST (PICKLIST_ID, PICKLISTNUMBER, STATUS, INPROCESSATWORKSTATION_ID) values (5026001, 5026001, 1, " + ScanTestSession.ID + ")");
                st.execute("insert into PICKLISTLINE (PICKLISTLINE_ID, PICKLIST_ID, QUANTITY, PICKWITHDIFF) values (5026001, 5026001, 5, 'Y')");
                st.execute("insert into PICKLISTLINE (PICKLISTLINE_ID, PICKLIST_ID, QUANTITY, PICKWITHDIFF) values (5026002, 5026001, 2, 'N')");
                st.execute("insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, QTYTOPICK, QTYPICKED) values (5026001, 5026001, 5, 3)");
                st.execute("insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, QTYTOPICK, QTYPICKED) values (5026002, 5026002, 2, 0)");
                context.getBean(StockRoomMgr.class).processCompletePicking(5026001, 5026002, 0, false);

                // Pick list 5026003 is in status 1 with no workstation.
                st.execute("insert into PICKLIST (PICKLIST_ID, PICKLISTNUMBER, STATUS) values (5026003, 5026003, 1)");
                // Its only line wants 5 and is not marked picked with differences.
                st.execute("insert into PICKLISTLINE (PICKLISTLINE_ID, PICKLIST_ID, QUANTITY, PICKWITHDIFF) values (5026003, 5026003, 5, 'N')");
                // 3 of the 5 were picked.
                st.execute("insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, QTYTOPICK, QTYPICKED) values (5026003, 5026003, 5, 3)");
                context.getBean(PickListGenerator.class).processCompletePicking(5026003, 5026003, true);
            } finally {
                // Ends the nested session.
                ServerSessionMgr.endNestedSession();
            }
            // The lambda's value is not used.
            return null;
        });
        // The first list is processed, status 2, and no longer held by a workstation.
        assertEquals(2, count("select STATUS from PICKLIST where PICKLIST_ID = 5026001 and INPROCESSATWORKSTATION_ID is null"));
        // The line picked with differences keeps its 3 and is not filled up to 5.
        assertEquals(3, count("select QTYPICKED from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = 5026001"));
        // The completed line reads 2 picked, its full quantity, up from 0.
        assertEquals(2, count("select QTYPICKED from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = 5026002"));
        // The second list is processed as well.
        assertEquals(2, count("select STATUS from PICKLIST where PICKLIST_ID = 5026003"));
        // The generator's line keeps its 3 picked and is now marked picked with differences;
        // without the mark the query would find no row.
        assertEquals(3, count("select QTYPICKED from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = 5026003 and PICKLISTLINE_ID in"
                + " (select PICKLISTLINE_ID from PICKLISTLINE where PICKWITHDIFF = 'Y')"));
    }
}
