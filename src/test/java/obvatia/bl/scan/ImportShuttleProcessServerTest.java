/*
 * Drives ScanMgr.parseAndProcessShuttleImportLine with fixed-width lines built by line, then
 * checks the stock, work order and wearer rows each line leaves. Each test runs inside
 * inTransaction and opens a scan session with ScanTestSession.start. It inserts its own master
 * data under ids chosen per test, processes lines for one business unit id and reads the result
 * back with plain SQL. shuttleRoom and stockOf hold the setup and read-back that the count tests
 * share. The order of lines within a test matters, because a count is compared with the stock that
 * earlier lines left.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.AbsServerTestBase;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;

import org.junit.jupiter.api.Test;

/** Lines of the shuttle import file (fields separated by ';') processed for a business unit, as ScanMgr hands them on. */
class ImportShuttleProcessServerTest extends AbsServerTestBase {

    /**
     * A line of the shuttle's fixed-width record (as ExportKardexShuttle writes it): customer, -, -, work order, laundry owned, product,
     * description, size, state, quantity, -, -, remark, order type, then the correction quantity.
     */
    private static String line(long customer, long workOrder, String laundryOwned, String product, String size, int qty, int orderType, int correction) {
        // The widths fix every column: 6+3+6 characters come before the work order, so it starts
        // at offset 15. The product starts at 22, the size at 58, the quantity at 62 and the
        // right-aligned two-digit order type at 172, so 5 is printed as ' 5'. The correction
        // follows from 174 with no width. A %-Ns pads but never cuts, so a longer value would
        // shift every later column. For line(0, 3, "J", "SH70", "SHM", 0, 5, 4) the result is 175
        // characters ending in ' 54'.
        return String.format("%-6d%-3s%-6s%-6d%-1s%-6s%-30s%-3s%-1s%-6d%-12s%-12s%-80s%2d%d", customer, "", "", workOrder, laundryOwned, product, "Desc", size, "N",
                qty, "", "", "Remark", orderType, correction);
    }

    /**
     * Correction lines of order type 5 for business unit 800000. The first sets the stock of
     * product SH70 to 4, a repeat of the same count changes nothing and returns a warning, and
     * lines with a bad field throw.
     */
    @Test
    void stockCorrectionSetsTheCountedStockOfTheNewGrade() throws Exception {
        inTransaction(con -> {
            // The session opened here is ended in the finally block, which runs even when an
            // assertion or an expected-exception check fails.
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (800070, 'SH70')");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (800070, 'SHM')");
                st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, ACTIVE) values (800070, 800070, 'Y')");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE, PURPOSE) values (800070, 'SHUTTLE', 'IMPORTSHUTTLE')");
                st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (800070, 'SR70', 'Shuttle room')");
                // Ties stock room 800070 to business unit 800000, the unit the lines are processed
                // for, at priority 1.
                st.execute("insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY) values (800000, 800070, 1)");
                st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (800070, 800070, 'A1')");
                // Adds a new-garment grade only when none exists yet, so the test runs both on
                // data that already has one and on data that does not.
                st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) select 800070, 'NEW', 'Y', 1 from DUAL"
                        + " where not exists (select 1 from QUALITYGRADE where NEWGARMENT = 'Y')");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);

                // a count of 4 where there was none: the stock becomes 4
                assertNull(scanMgr.parseAndProcessShuttleImportLine(800000, line(0, 3, "J", "SH70", "SHM", 0, 5, 4)).getWarningMessage());
                // Sums over every grade of product 800070 in stock room 800070, so the check holds
                // whichever new-garment grade took the count. A sum over no rows is SQL null,
                // which getInt reads as 0, so a count that booked nothing fails against 4 rather
                // than throwing.
                var rs = st.executeQuery("select sum(SRPG.QTYNONUNIQUE) from STOCKRESERVATIONPERGRADE SRPG join STOCKDEFINITIONPERITEM SDI"
                        + " on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID where SDI.STOCKROOM_ID = 800070 and SDI.PRODUCT_LINK_ID = 800070");
                rs.next();
                assertEquals(4, rs.getInt(1));
                // the same count again changes nothing and says so
                assertNotNull(scanMgr.parseAndProcessShuttleImportLine(800000, line(0, 3, "J", "SH70", "SHM", 0, 5, 4)).getWarningMessage());

                // lines that cannot be processed: an unknown order type, owner or product
                assertThrows(ServerArchipelException.class, () -> scanMgr.parseAndProcessShuttleImportLine(800000, line(0, 3, "J", "SH70", "SHM", 0, 9, 4)));
                assertThrows(ServerArchipelException.class, () -> scanMgr.parseAndProcessShuttleImportLine(800000, line(0, 3, "X", "SH70", "SHM", 0, 5, 4)));
                assertThrows(ServerArchipelException.class, () -> scanMgr.parseAndProcessShuttleImportLine(800000, line(0, 3, "J", "NOSUCH", "SHM", 0, 5, 4)));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            // inTransaction's lambda must return a value, and tests that only assert return null.
            return null;
        });
    }

    /** A count (type 5) is the counted total: 9 received by the shuttle and a count of 12 leave 12 on the location and its reservation. */
    @Test
    void countSetsTheReceivedStockToTheCountedTotal() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4835000, 800000, 'CT')");
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (4835000, 'CT48', 'Y')");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4835000, 'CTM')");
                st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, ACTIVE) values (4835000, 4835000, 'Y')");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE, PURPOSE) values (4835000, 'SHUTTLE', 'IMPORTSHUTTLE')");
                st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (4835000, 'SR48', 'Count room')");
                // Business unit 4835000 is created above so that this servicing row, and the lines
                // processed for 4835000, use a unit of their own rather than 800000.
                st.execute("insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY) values (4835000, 4835000, 1)");
                st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (4835000, 4835000, 'A1')");
                st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) select 4835000, 'NEW', 'Y', 1 from DUAL"
                        + " where not exists (select 1 from QUALITYGRADE where NEWGARMENT = 'Y')");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);

                // Order type 1 with quantity 9 and no correction receives 9. The count of 12 that
                // follows is checked as a total, so the result must be 12, not 9 + 12 = 21.
                assertNull(scanMgr.parseAndProcessShuttleImportLine(4835000, line(0, 0, "J", "CT48", "CTM", 9, 1, 0)).getWarningMessage());
                assertNull(scanMgr.parseAndProcessShuttleImportLine(4835000, line(0, 0, "J", "CT48", "CTM", 0, 5, 12)).getWarningMessage());
                // Joins location quantity to reservation to item definition, so one row gives the
                // location id and both quantities for stock room 4835000.
                var rs = st.executeQuery("select SQ.STOCKROOMLOCATION_ID, SQ.QTYNONUNIQUE, SRPG.QTYNONUNIQUE from STOCKQUANTITY SQ join STOCKRESERVATIONPERGRADE SRPG"
                        + " on SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID join STOCKDEFINITIONPERITEM SDI"
                        + " on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID where SDI.STOCKROOM_ID = 4835000");
                rs.next();
                // Location 4835000 (A1) is the stock room's only location, so the received and
                // counted stock must be there.
                assertEquals(4835000, rs.getLong(1));
                assertEquals(12, rs.getInt(2));
                assertEquals(12, rs.getInt(3));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** Business unit id with stock room id (location id, and id + 1 when two), reason code id of the shuttle and products id + 2 (code X + tag), id + 3 (Y + tag) of size id (S + tag). */
    private static long shuttleRoom(java.sql.Statement st, long id, String tag, boolean twoLocations) throws Exception {
        // Each statement runs with # replaced by id and then $ by tag, and the database adds the
        // '# + 2' forms itself. With id 4851000 and tag "10" this gives products 4851002 'X10' and
        // 4851003 'Y10', size 4851000 'S10', and locations 4851000 'A1' and 4851001 'A2'.
        for (String sql : new String[] { "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (#, 800000, 'SH')",
                "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (# + 2, 'X$', 'Y')", "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (# + 3, 'Y$', 'Y')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S$')", "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, ACTIVE) values (# + 2, #, 'Y')",
                "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, ACTIVE) values (# + 3, #, 'Y')",
                "insert into REASONCODE (REASONCODE_ID, CODE, PURPOSE) values (#, 'SHUTTLE', 'IMPORTSHUTTLE')", "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (#, 'SR', 'Shuttle')",
                "insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY) values (#, #, 1)",
                "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'A1')",
                twoLocations ? "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (# + 1, #, 'A2')" : "select 1 from DUAL",
                "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) select #, 'NEW', 'Y', 1 from DUAL where not exists (select 1 from QUALITYGRADE where NEWGARMENT = 'Y')" }) {
            // When twoLocations is false its slot runs a select from DUAL, which changes nothing,
            // so every call runs the same list of statements.
            st.execute(sql.replace("#", String.valueOf(id)).replace("$", tag));
        }
        // The grade is read back rather than assumed to be id, because the grade insert is skipped
        // when a new-garment grade already exists. Ordering by priority and then id picks a single
        // grade even when several are marked new.
        var rs = st.executeQuery("select QUALITYGRADE_ID from QUALITYGRADE where NEWGARMENT = 'Y' order by PRIORITY, QUALITYGRADE_ID");
        rs.next();
        return rs.getLong(1);
    }

    /** The reservation's stock of the product in stock room id and that of its locations, in location order. */
    private static String stockOf(java.sql.Statement st, long id, long productID) throws Exception {
        // Rows come ordered by location id, so of shuttleRoom's two locations, id comes before id
        // + 1.
        var rs = st.executeQuery("select SRPG.QTYNONUNIQUE, SQ.QTYNONUNIQUE from STOCKQUANTITY SQ join STOCKRESERVATIONPERGRADE SRPG on SRPG.STOCKRESERVATIONPERGRADE_ID"
                + " = SQ.STOCKRESERVATIONPERGRADE_ID join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID"
                + " where SDI.STOCKROOM_ID = " + id + " and SDI.PRODUCT_LINK_ID = " + productID + " order by SQ.STOCKROOMLOCATION_ID");
        String stock = "";
        while (rs.next()) {
            // The reservation quantity is written once, in front of the first location, and each
            // location's quantity follows after a space. Reservation 2 with locations 0 and 2
            // gives "2 0 2"; with no rows the result is an empty string.
            stock += (stock.isEmpty() ? rs.getInt(1) : "") + " " + rs.getInt(2);
        }
        return stock;
    }

    /** A count below the first location's stock, with stock at two locations (5 and 4): a count of 2 empties the first and leaves 2 on the second, none below zero. */
    @Test
    void countBelowTheFirstLocationTakesTheRestFromTheOtherLocation() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // grade is the new-garment grade shuttleRoom read back, so the receipt below books
                // on that grade instead of on a fixed id.
                long grade = shuttleRoom(st, 4851000, "10", true);
                // Receives product 4851002 (X10) into stock room 4851000 as 5 on location 4851000
                // and 4 on location 4851001, 9 in all, before the count.
                context.getBean(obvatia.bl.garment.StockRoomMgr.class).receiveItemIntoStockNonUniqueWhenNoPO(4851000, 4851002, 4851000, grade, 0, 0, 4851000, false, -1,
                        java.util.Map.of(4851000L, 5, 4851001L, 4), null, -1, false, null);

                assertNull(context.getBean(ScanMgr.class).parseAndProcessShuttleImportLine(4851000, line(0, 0, "J", "X10", "S10", 0, 5, 2)).getWarningMessage());
                // A count of 2 removes 7 of the 9: all 5 from the first location, then 2 of the 4
                // from the second. That leaves 2 on the reservation and 0 and 2 on the locations.
                assertEquals("2 0 2", stockOf(st, 4851000, 4851002));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * The stock count's mass correction books the shuttle's counts as they are: a location counted 5 then counted 8 by the shuttle keeps 8, and
     * the location the shuttle's count of another product made (4, order type 12) keeps 4.
     */
    @Test
    void massCorrectionAfterShuttleCountsKeepsTheirStock() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // The grade that shuttleRoom returns is not needed here, because all stock in this
                // test comes in through shuttle lines.
                shuttleRoom(st, 4851100, "11", false);
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                var mgr = context.getBean(obvatia.bl.garment.StockRoomMgr.class);
                // Receives 5 of X11 (order type 1). This is the only stock quantity in stock room
                // 4851100 at this point, which is why get(0) below is X11's.
                assertNull(scanMgr.parseAndProcessShuttleImportLine(4851100, line(0, 0, "J", "X11", "S11", 5, 1, 0)).getWarningMessage());
                obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
                sc.addCondition("stockRoom", obvatia.util.SelectionCriteria.EQUAL, 4851100L, obvatia.util.SelectionCriteria.AND);
                var counted = mgr.getStockQuantitiesForCorrection(sc);
                // Records a stock-count correction of 5 for X11 at A1, where 5 were received,
                // before the shuttle's counts that follow.
                counted.get(0).setQtyCounted(5);
                mgr.correctStockQuantities(counted);
                // Order type 12 with correction 4 brings Y11, which had no stock, to 4. The type 5
                // line that follows counts X11 up from 5 to 8.
                assertNull(scanMgr.parseAndProcessShuttleImportLine(4851100, line(0, 0, "J", "Y11", "S11", 0, 12, 4)).getWarningMessage());
                assertNull(scanMgr.parseAndProcessShuttleImportLine(4851100, line(0, 0, "J", "X11", "S11", 0, 5, 8)).getWarningMessage());

                // The reason code is shuttleRoom's shuttle reason code 4851100. After the mass
                // correction each product must still show its shuttle count on both the
                // reservation and the location.
                mgr.doMassCorrectionForNonUniqueStock(4851100, new obvatia.bl.garment.ReasonCode(4851100), System.currentTimeMillis());
                assertEquals("8 8", stockOf(st, 4851100, 4851102));
                assertEquals("4 4", stockOf(st, 4851100, 4851103));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * Order type 4 issues a work order line. Customer 860000 and work order 860000 in the line
     * name the open order, whose line asks for 2 of IS86 in size ISM against a reservation of 5.
     */
    @Test
    void issueLineIssuesTheWorkOrderLineToTheWearerFromStock() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // The id for status code 10 goes into the work order row. Codes 20, 30 and 40 are
                // fetched before the import with their results unused, and 30 is fetched again
                // later to compare with the order's final status.
                long open = ScanTestSession.status(con, "WO", "10");
                for (String code : new String[] { "20", "30", "40" }) {
                    ScanTestSession.status(con, "WO", code);
                }
                var st = con.createStatement();
                st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (860000, 800000, 'IS')");
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (860000, 'IS86', 'Y')");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (860000, 'ISM')");
                st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, ACTIVE) values (860000, 860000, 'Y')");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (860000, 'ISSUE')");
                st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (860000, 'IS')");
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (860000, 860000, 'Shuttle issue')");
                st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID) values (860000, 860000)");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (860000, 860000)");
                st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY)"
                        + " values (860000, 860000, 860000, 860000, 2, 0)");
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, REASONCODE_ID, STATUS_ID)"
                        + " values (860000, 860000, 860000, 860000, 860000, 860000, " + open + ")");
                st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) select 860000, 'NEW', 'Y', 1 from DUAL"
                        + " where not exists (select 1 from QUALITYGRADE where NEWGARMENT = 'Y')");
                // The requested grade is the lowest new-garment grade id, the same grade the stock
                // reservation below gets, so line and stock match on grade.
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED,"
                        + " QUANTITYFILLED, REQUESTEDGRADE_ID) select 860000, 860000, 860000, 860000, 860000, 2, 0, min(QUALITYGRADE_ID) from QUALITYGRADE where NEWGARMENT = 'Y'");
                st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (860000, 'SR86', 'Issue room')");
                st.execute("insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY) values (860000, 860000, 1)");
                // The item definition carries customer 860000, the work order's customer, with a
                // reservation of 5 and no per-location stock rows.
                st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, CUSTOMER_LINK_ID)"
                        + " values (860000, 860000, 860000, 860000, 860000)");
                st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE)"
                        + " select 860000, 860000, min(QUALITYGRADE_ID), 5 from QUALITYGRADE where NEWGARMENT = 'Y'");

                // two garments of the line: the wearer's inventory, the line and the order are filled, the stock gives two
                var data = context.getBean(ScanMgr.class).parseAndProcessShuttleImportLine(860000, line(860000, 860000, "J", "IS86", "ISM", 2, 4, 0));
                assertNull(data.getWarningMessage());
                // One row gives the wearer's circulating inventory, the number of non-unique items
                // on that inventory, the line's filled quantity, the order's status and the
                // reservation's quantity.
                var rs = st.executeQuery("select WI.CIRCINVENTORY, (select count(*) from NONUNIQUEITEM N where N.WEARERINVENTORY_ID = 860000),"
                        + " (select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 860000), (select STATUS_ID from WORKORDER where WORKORDER_ID = 860000),"
                        + " (select QTYNONUNIQUE from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = 860000) from WEARERINVENTORY WI where WI.WEARERINVENTORY_ID = 860000");
                rs.next();
                assertEquals(2, rs.getInt(1));
                assertEquals(2, rs.getInt(2));
                assertEquals(2, rs.getInt(3));
                // With its only line filled 2 of 2, the order must carry the id of status code 30.
                assertEquals(ScanTestSession.status(con, "WO", "30"), rs.getLong(4));
                // The 5 in stock minus the 2 issued leaves 3.
                assertEquals(3, rs.getInt(5));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
