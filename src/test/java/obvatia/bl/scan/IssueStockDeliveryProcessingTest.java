/*
 * Tests ScanMgr.issueStockDelivery, the issue from stock on a stock delivery work order. Each test
 * inserts its rows over JDBC and reads the tables back to check filled and received quantities,
 * work order and item statuses, stock quantities and stock history. Each test registers the
 * statuses and stays it needs through ScanTestSession and starts a session. The nested session is
 * ended in a finally block, so a failed assertion does not leave it open. The helpers lineOnStock
 * and stockOf build a work order line with 5 on stock at location C1 and read a location's
 * quantities back. Tests whose issue runs outside the setup transaction do the setup in one
 * inTransaction call and the check in another.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.garment.StockRoomMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;

import org.junit.jupiter.api.Test;

/** The issue from stock of a stock delivery work order (non-unique items), as ScanMgr runs it. */
class IssueStockDeliveryProcessingTest extends AbsServerTestBase {

    /** The range of ID codes that business unit 800000 generates for unique items (package type 1), as StockRoomMgrTest stores it too. */
    private static final String GENERATED_ID_CODES = "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, MINIMUMRANGE,"
            + " MAXIMUMRANGE, GENERATEIDCODES) select 4720000, 800000, 1, 8, '47200000', '47209999', 'Y' from DUAL where not exists (select 1 from UNIQUEIDCONFIGURATION"
            + " where UNIQUEIDCONFIGURATION_ID = 4720000)";

    /**
     * Issues the given quantity on the first test's work order. It passes 800130 for the first
     * four ids, which that test's rows all share, with no ID code, reservations or pick list. It
     * answers the work order status id that issueStockDelivery returns, which the test compares
     * with the ids ScanTestSession registered.
     */
    private static long issue(int quantity) throws Exception {
        return context.getBean(ScanMgr.class).issueStockDelivery(800130, 800130, 800130, 800130, null, quantity, false, null, null, false, -1, -1, null, 0, null);
    }

    /**
     * A line of 5 is filled in two issues. An issue of 3 leaves the order in progress, since 3 <
     * 5. The other 2 bring the fill to 3 + 2 = 5 and complete it. Once the order is set cancelled,
     * an issue of 1 is refused and the fill stays 5.
     */
    @Test
    void issuedQuantitiesFillTheLineAndCompleteTheWorkOrder() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // ScanTestSession.status answers the id of the work order status with each code.
                // The test keeps these ids, not fixed numbers, and compares issueStockDelivery's
                // answers with them.
                long open = ScanTestSession.status(con, "WO", "10");
                long inProgress = ScanTestSession.status(con, "WO", "20");
                long completed = ScanTestSession.status(con, "WO", "30");
                long cancelled = ScanTestSession.status(con, "WO", "40");
                var st = con.createStatement();
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (800130, 'IS130', 'N')");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (800130, 'STOCKDEL')");
                st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (800130, 'G130', 9)");
                // The order starts open with reason code 800130. Its one line orders 5 and has
                // filled none, so the first issue below cannot complete it.
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, REASONCODE_ID) values (800130, 800130, 800000, "
                        + open + ", 800130)");
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, REASONCODE_ID, QUANTITYORDERED, QUANTITYFILLED)"
                        + " values (800130, 800130, 800130, 800130, 5, 0)");

                // 3 of 5 leaves the line part filled, so the status answered is the in-progress
                // one.
                assertEquals(inProgress, issue(3));
                // The remaining 2 fill the line, 3 + 2 = 5 of 5, so the status answered is
                // completed.
                assertEquals(completed, issue(2));
                var rs = st.executeQuery("select QUANTITYFILLED, COMPLETIONDATE from WORKORDERLINE where WORKORDERLINE_ID = 800130");
                rs.next();
                // The two issues add up on the line; the second does not replace the first.
                assertEquals(5, rs.getInt(1));

                // nothing is issued on a cancelled work order
                st.execute("update WORKORDER set STATUS_ID = " + cancelled + " where WORKORDER_ID = 800130");
                // With the order cancelled, the issue throws ServerArchipelException instead of
                // filling the line.
                assertThrows(ServerArchipelException.class, () -> issue(1));
                // The row is read again to show that the refused issue stored nothing: the fill is
                // still 5.
                rs = st.executeQuery("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 800130");
                rs.next();
                assertEquals(5, rs.getInt(1));
            } finally {
                // Closes the nested session that ScanTestSession.start opened, also when an
                // assertion above fails.
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * A unique item issued on a line from its received purchase order counts once on the order line; its stock history is of the order (with the delivery note
     * given); its days in stock add up
     * (one without an on-stock date, as an item put back on stock from the rags, keeps its days).
     */
    @Test
    void aUniqueItemIssuedFromItsPurchaseOrderIsReceivedOnce() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long open = ScanTestSession.status(con, "WO", "10");
                // Registers the statuses 20 to 40 that the issue moves the order through; only the
                // id of open is kept, for the work order row.
                for (String code : new String[] { "20", "30", "40" }) {
                    ScanTestSession.status(con, "WO", code);
                }
                // The issued status and stay 1/26 must exist before the issue, since the issued
                // items take them.
                ScanTestSession.status(con, "UI", "35");
                ScanTestSession.stay(con, 1, 26);
                var st = con.createStatement();
                // R46X1 was last put on stock 10 days ago with 2 days counted before. R4904300 has
                // no on-stock date and 2 days counted.
                for (String sql : new String[] {
                        "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (4690100, 'R46P', 'Y')",
                        "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4690100, 'R46S')",
                        "insert into REASONCODE (REASONCODE_ID, CODE) values (4690100, 'R46RC')",
                        "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (4690100, 'R46G', 9)",
                        "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, BUSINESSUNIT_ID, PURCHASEORDERTYPE, STOCKROOM_ID, CUSTOMER_ID)"
                                + " values (4690100, 4690100, 800000, 0, 5020000, 5020000)",
                        "insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED,"
                                + " QUANTITYRECEIVED, QUANTITYCANCELLED) values (4690100, 4690100, 4690100, 4690100, 2, 0, 0)",
                        "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID) values (4690100, 4690100, 800000, " + open + ")",
                        "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, PURCHASEORDERLINE_ID,"
                                + " QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED) values (4690100, 4690100, 4690100, 4690100, 4690100, 4690100, 2, 0, 0)",
                        "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID) values (4690100, 'R46X1', 4690100, 4690100, 800000)",
                        "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, QUALITYGRADE_ID, LASTONSTOCKDATE, DAYSINSTOCKPREVIOUS) values (4690100, 4690100, CURRENT_DATE - 10, 2)",
                        "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID) values (4904300, 'R4904300', 4690100, 4690100, 800000)",
                        "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, QUALITYGRADE_ID, DAYSINSTOCKPREVIOUS) values (4904300, 4690100, 2)" }) {
                    st.execute(sql);
                }

                for (String code : new String[] { "R46X1", "R4904300" }) {
                    // Each code is issued once, quantity 1, with delivery note DN5013. The stock
                    // history checked below keeps that note.
                    context.getBean(ScanMgr.class).issueStockDelivery(4690100, 4690100, 4690100, 4690100, code, 1, true, null, null, false, -1, -1, null, 0, "DN5013");
                }
                // Reads the order line's QUANTITYRECEIVED together with both items'
                // DAYSINSTOCKPREVIOUS, joined in UNIQUEITEM_ID order.
                var rs = st.executeQuery("select QUANTITYRECEIVED, (select listagg(DAYSINSTOCKPREVIOUS, ' ') within group (order by UNIQUEITEM_ID) from UNIQUEITEMFIXEDINFO"
                        + " where UNIQUEITEM_ID in (4690100, 4904300)) from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = 4690100");
                rs.next();
                // 2 are received, one per item. R46X1 has 2 + 10 = 12 days, the 10 since its
                // on-stock date added. R4904300 has no on-stock date, so it keeps its 2.
                assertEquals("2 12 2", rs.getInt(1) + " " + rs.getString(2));
                // After the issues, StockRoomMgr reports a transaction for export for 4690100.
                assertTrue(context.getBean(StockRoomMgr.class).existTransForExportKardexShuttle(4690100));
                // each item's stock history keeps the supplier's delivery note given, the order's number, the session's business unit and the order's
                // stock room and customer (so the item is owned by the customer)
                rs = st.executeQuery("select listagg(SUPPLIERDELNOTENUMBER || ' ' || PURCHASEORDERNUMBER || ' ' || BUSINESSUNIT_ID || ' ' || STOCKROOM_ID || ' '"
                        + " || CUSTOMER_ID || ' ' || CUSTOMEROWNED, ',') within group (order by PRIMARYID) from RECEIVEINSTOCKHISTORY where PURCHASEORDERLINE_ID = 4690100");
                rs.next();
                // Two rows, one per item, sorted by PRIMARYID and joined by commas; both items
                // carry the same order, unit, stock room and customer values.
                assertEquals("DN5013 4690100 800000 5020000 5020000 Y,DN5013 4690100 800000 5020000 5020000 Y", rs.getString(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * A generated quantity is issued as new unique items: made with the business unit's ID codes in the reservation's location, then issued from it;
     * on a picked work order (status 15) without reservations, in the location its pick list was picked from.
     */
    @Test
    void aGeneratedQuantityIsIssuedAsNewUniqueItems() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // Only the ids of open, completed and issued are compared. The other statuses and
                // both stays are registered so the issue can set them.
                long open = ScanTestSession.status(con, "WO", "10");
                ScanTestSession.status(con, "WO", "20");
                long completed = ScanTestSession.status(con, "WO", "30");
                ScanTestSession.status(con, "WO", "40");
                ScanTestSession.status(con, "UI", "10");
                long issued = ScanTestSession.status(con, "UI", "35");
                ScanTestSession.stay(con, 1, 10);
                ScanTestSession.stay(con, 1, 26);
                var st = con.createStatement();
                // Every row has # replaced by 4720000. So product, size, grade, stock room,
                // location L1, reservation and work order share one id, and the stock quantity at
                // L1 starts at 0 non-unique.
                for (String sql : new String[] {
                        "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (#, 'P#', 'N')",
                        "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                        "insert into REASONCODE (REASONCODE_ID, CODE) values (#, 'R#')",
                        "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (#, 'G#', 9)",
                        "insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (#, 'SR#', 800000)",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'L1')",
                        "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID) values (#, #, #, #)",
                        "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID) values (#, #, #)",
                        "insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (#, #, #, 0)",
                        GENERATED_ID_CODES,
                        "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, PROCESSINGSTOCKROOM_ID) values (#, #, 800000, " + open + ", #)",
                        "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, QUANTITYORDERED,"
                                + " QUANTITYFILLED, QUANTITYCANCELLED) values (#, #, #, #, #, 2, 0, 0)" }) {
                    st.execute(sql.replace("#", "4720000"));
                }

                // The reservations per grade of product, size and stock room 4720000. They are
                // handed to the issue, which makes the new items at their location.
                var reservations = context.getBean(StockRoomMgr.class).getMixedStockReservationsPerGrade(4720000, 4720000, 4720000, false, false, -1, 9, -1, false,
                        4720000);
                // Quantity 2 with no ID code, the reservations and the true flag fills the line of
                // 2 in one issue, so the answer is completed.
                assertEquals(completed, context.getBean(ScanMgr.class).issueStockDelivery(4720000, 4720000, 4720000, 4720000, null, 2, false, null, reservations, true,
                        -1, -1, null, 0, null));
                var rs = st.executeQuery("select ui.PRIMARYID, ui.STATUS_ID, fi.STOCKROOMLOCATION_ID, fi.QUALITYGRADE_ID, fi.ISSUEDBYWORKORDER_ID from UNIQUEITEM ui,"
                        + " UNIQUEITEMFIXEDINFO fi where fi.UNIQUEITEM_ID = ui.UNIQUEITEM_ID and ui.PRODUCT_ID = 4720000 and ui.SIZEDEFINITION_ID = 4720000 order by 1");
                StringBuilder items = new StringBuilder();
                while (rs.next()) {
                    // Each item becomes "code in range, issued, location, grade, issuing work
                    // order". The code check matches the 8-digit range 47200000 to 47209999 of
                    // GENERATED_ID_CODES.
                    items.append(rs.getString(1).matches("4720\\d{4}")).append(' ').append(rs.getLong(2) == issued).append(' ').append(rs.getObject(3)).append(' ').append(rs.getLong(4))
                            .append(' ').append(rs.getLong(5)).append(';');
                }
                // Two items, both with generated codes and issued. Their location is null because
                // they left stock again at once, and both have grade and issuing work order
                // 4720000.
                assertEquals("true true null 4720000 4720000;true true null 4720000 4720000;", items.toString());
                rs = st.executeQuery("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 4720000");
                rs.next();
                assertEquals(2, rs.getInt(1));

                // Status 15 is registered only now, after the first issue, for the picked order
                // below.
                long picked = ScanTestSession.status(con, "WO", "15");
                // Order 4750000 is picked and has a line of 1 and no reservations.
                // PICKLISTLINEORIGIN ties the pick list line to that line, and it was picked 1 of
                // 1 at the new location L2.
                for (String sql : new String[] {
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (4750000, 4720000, 'L2')",
                        "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, PROCESSINGSTOCKROOM_ID, ORIGIN) values (4750000, 4750000, 800000, "
                                + picked + ", 4720000, 10)",
                        "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, QUANTITYORDERED,"
                                + " QUANTITYFILLED, QUANTITYCANCELLED) values (4750000, 4750000, 4720000, 4720000, 4720000, 1, 0, 0)",
                        "insert into PICKLISTLINE (PICKLISTLINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY) values (4750000, 4720000, 4720000, 1)",
                        "insert into PICKLISTLINEORIGIN (PICKLISTLINEORIGIN_ID, PICKLISTLINE_ID, ORIGIN, WORKORDER_ID, WORKORDERLINE_ID, QUANTITY) values (4750000, 4750000, 10,"
                                + " 4750000, 4750000, 1)",
                        "insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, STOCKROOMLOCATION_ID, QTYTOPICK, QTYPICKED) values (4750000, 4750000,"
                                + " 4750000, 1, 1)" }) {
                    st.execute(sql);
                }
                // No reservations are passed (null), so the issue can take the location only from
                // the pick list.
                assertEquals(completed, context.getBean(ScanMgr.class).issueStockDelivery(4750000, 4750000, 4720000, 4720000, null, 1, false, null, null, true,
                        -1, -1, null, 0, null));
                rs = st.executeQuery("select sum(QUANTITY), (select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 4750000) from STOCKTRANSACTION"
                        + " where TOSTOCKROOMLOCATION_ID = 4750000");
                rs.next();
                assertEquals("1 1", rs.getInt(1) + " " + rs.getInt(2));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * A unique item that stock room id delivers on the line of the internal purchase order of stock room id + 1 leaves stock (UI 35, stay 1/26); the
     * ordering stock room's receipt of its ID code against the order takes it into stock there (UI 10, stay 1/10, location B1), on stock for the undo.
     * The receipt refuses every other code, nothing stored: an unknown code, the delivered item once received, and an item in stock that no stock
     * delivery sent (it stays at C1). A delivered item read by its secondary ID, which another business unit's item has as primary ID, is the one
     * received (no new item of that code); the line ends received 2 of 2.
     */
    @Test
    void anInternalOrderReceivesTheItemsItsStockDeliverySentAndRefusesOthers() throws Exception {
        inTransaction(con -> {
            var session = ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // lineOnStock's extra rows add stock room 4938001 with location B1 and an internal
                // order of that room (type 1) with a unique-item line of 2. They also link the
                // work order line to that order line.
                lineOnStock(st, 4938000, "insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (4938001, 'SRB', 800000)",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (4938001, 4938001, 'B1')",
                        "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, PURCHASEORDERTYPE, STOCKROOM_ID) values (#, #, 1, 4938001)",
                        "insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID,"
                                + " QUANTITYORDERED, QUANTITYRECEIVED, QUANTITYCANCELLED, UNIQUEITEM) values (#, #, #, #, #, 2, 0, 0, 'Y')",
                        "update WORKORDERLINE set PURCHASEORDERLINE_ID = # where WORKORDERLINE_ID = #");
                long inStock = ScanTestSession.status(con, "UI", "10");
                long delivered = ScanTestSession.status(con, "UI", "35");
                ScanTestSession.stay(con, 1, 10);
                ScanTestSession.stay(con, 1, 26);
                // A second business unit, GS2, whose item SD4942000 is received below.
                st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4942000, 800000, 'GS2')");
                var bu = session.getCurrentBusinessUnit();
                StockRoomMgr stockRoomMgr = context.getBean(StockRoomMgr.class);
                for (String code : new String[] { "SD4942000", "SD4938000", "SD4938001", "SD4942001" }) {
                    // SD4942000 is received under GS2 and the other codes under the session's own
                    // unit. SD4942000 comes first, so each later code sets the unit back.
                    session.setBusinessUnit(code.equals("SD4942000") ? new obvatia.bl.plant.BusinessUnit(4942000) : bu);
                    // Each code is received as one unique item at location 4938000, which is C1 of
                    // lineOnStock.
                    stockRoomMgr.receiveItemIntoStockUniqueWhenNoPO(false, code, -1, 4938000, 4938000, 4938000, 4938000, 0, 0, 4938000, false, -1,
                            java.util.Map.of(4938000L, 1), false, null, null, null, null, -1, null, -1, null);
                }
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                // SD4942001 gets SD4942000 as its secondary ID, the code that GS2's item has as
                // its primary ID.
                scanMgr.addSecondaryID(scanMgr.getUniqueItemForIssue("SD4942001"), "SD4942000", false);
                for (String code : new String[] { "SD4938000", "SD4942001" }) {
                    // Only SD4938000 and SD4942001 are sent by the stock delivery; SD4938001 stays
                    // in stock at C1.
                    scanMgr.issueStockDelivery(4938000, 4938000, 4938000, 4938000, code, 1, false, null, null, false, -1, -1, null, 0, null);
                }
                String item = "select STATUS_ID, (select STAYTYPE || '/' || STAYNR from STAY where STAY_ID = U.STAY_ID), (select STOCKROOMLOCATION_ID from"
                        + " UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = U.UNIQUEITEM_ID) from UNIQUEITEM U where PRIMARYID = 'SD4938000'";
                var rs = st.executeQuery(item);
                rs.next();
                // After the delivery, SD4938000 has the delivered status, stay 1/26 and no
                // location (getObject gives null).
                assertEquals(delivered + " 1/26 null", rs.getLong(1) + " " + rs.getString(2) + " " + rs.getObject(3));
                // SD4938000 is read twice: the first read receives it and the second finds it
                // received already. SD4938009 has no item, and SD4938001 was not sent. SD4942000
                // is read as SD4942001's secondary ID.
                var codes = java.util.List.of("SD4938000", "SD4938009", "SD4938000", "SD4938001", "SD4942000");
                StringBuilder answers = new StringBuilder();
                for (var answer : stockRoomMgr.receiveIdCodesIntoStockPO(true, false, 4938001, 4938000, 4938000, false, -1, java.util.List.of(4938001L), false,
                        null, 4938000, 4938000, null, codes, true, true)) {
                    // Each answer becomes its validation flag, plus the error message when there
                    // is one, ended by a semicolon.
                    answers.append(answer.isValidatedOK()).append(answer.getErrorMessage() == null ? "" : " " + answer.getErrorMessage()).append(';');
                }
                assertEquals("true;false Item SD4938009 was not sent by a stock delivery or is received already;false Item SD4938000 was not sent by a stock"
                        + " delivery or is received already;false Item SD4938001 was not sent by a stock delivery or is received already;true;", answers.toString());
                rs = st.executeQuery(item);
                rs.next();
                // The receipt put SD4938000 in stock at B1 (4938001) with stay 1/10.
                assertEquals(inStock + " 1/10 4938001", rs.getLong(1) + " " + rs.getString(2) + " " + rs.getObject(3));
                // The undo of the stock reception finds the received item by its code, with
                // 4938000 given as a string.
                assertEquals("SD4938000", scanMgr.getUniqueItemForUndoStockReception("SD4938000", "4938000", -1).getPrimaryID());
                rs = st.executeQuery("select QUANTITYRECEIVED, (select count(*) from UNIQUEITEM where PRIMARYID in ('SD4938009', 'SD4942000')), (select"
                        + " STOCKROOMLOCATION_ID from UNIQUEITEMFIXEDINFO F, UNIQUEITEM U where F.UNIQUEITEM_ID = U.UNIQUEITEM_ID and U.PRIMARYID = 'SD4938001'),"
                        + " (select STOCKROOMLOCATION_ID from UNIQUEITEMFIXEDINFO F, UNIQUEITEM U where F.UNIQUEITEM_ID = U.UNIQUEITEM_ID and U.PRIMARYID = 'SD4942001')"
                        + " from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = 4938000");
                rs.next();
                // 2 of 2 are received. Only one item has SD4938009 or SD4942000, GS2's own, so the
                // receipt made no new item. SD4938001 stays at C1 (4938000), and SD4942001 went to
                // B1 (4938001).
                assertEquals("2 1 4938000 4938001", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getLong(3) + " " + rs.getLong(4));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** Product, size, reason code, grade, stock room and its location C1 of id, an open work order id with its line of 2 and the rows (# for id); then 5 received at the location. */
    private static void lineOnStock(java.sql.Statement st, long id, String... rows) throws Exception {
        // Registers the statuses 10 to 40. Only open is kept, for the work order row.
        long open = ScanTestSession.status(st.getConnection(), "WO", "10");
        for (String code : new String[] { "20", "30", "40" }) {
            ScanTestSession.status(st.getConnection(), "WO", code);
        }
        // The fixed rows run before the caller's rows, so a caller's update of WORKORDERLINE or a
        // row naming the stock room finds what it refers to. # is replaced by id in both.
        for (String[] sqls : new String[][] { {
                "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (#, 'P#', 'Y')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                "insert into REASONCODE (REASONCODE_ID, CODE) values (#, 'R#')",
                "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (#, 'G#', 9)",
                "insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (#, 'SR#', 800000)",
                "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'C1')",
                "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, REASONCODE_ID) values (#, #, 800000, " + open + ", #)",
                "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, REASONCODE_ID,"
                        + " QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED) values (#, #, #, #, #, #, 2, 0, 0)" }, rows }) {
            for (String sql : sqls) {
                st.execute(sql.replace("#", String.valueOf(id)));
            }
        }
        // Receives 5 non-unique items at location id (the map's key) into the reservation of
        // product, size and grade id. The tests' "3 3" is these 5 less an issue of 2.
        context.getBean(StockRoomMgr.class).receiveItemIntoStockNonUniqueWhenNoPO(id, id, id, id, 0, 0, id, false, -1, java.util.Map.of(id, 5), null, -1, false, null);
    }

    /** The quantity in stock of the reservation and of its location id. */
    private static String stockOf(java.sql.Statement st, long id) throws Exception {
        // Joins the location's STOCKQUANTITY row to its reservation per grade. Only the first row
        // is read.
        var rs = st.executeQuery("select srg.QTYNONUNIQUE, sq.QTYNONUNIQUE from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg"
                + " where srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID and sq.STOCKROOMLOCATION_ID = " + id);
        rs.next();
        // Answers the reservation's quantity and then the location's, e.g. "3 3" once 2 of 5 have
        // left.
        return rs.getInt(1) + " " + rs.getInt(2);
    }

    /** A non-unique issue from stock received on a location takes the quantity off the location with the reservation. */
    @Test
    void aNonUniqueIssueLeavesTheLocationWithTheReservation() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // The stock room serves business unit 800000 at priority 1, with PURCHASESTOCKROOM
                // 'N'.
                lineOnStock(st, 4800000, "insert into STOCKROOMSSERVICINGBU (STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY, PURCHASESTOCKROOM) values (#, 800000, 1, 'N')");

                context.getBean(ScanMgr.class).issueStockDelivery(4800000, 4800000, 4800000, 4800000, null, 2, false, null, null, false, -1, -1, null, 0, null);
                // 5 - 2 = 3, both on the reservation and on C1.
                assertEquals("3 3", stockOf(st, 4800000));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** The work order processed in its stock room, with a pick list of its line of 2 (# for id), picked at location C1. */
    private static final String[] PICK_LIST = { "update WORKORDER set PROCESSINGSTOCKROOM_ID = # where WORKORDER_ID = #",
            "insert into PICKLIST (PICKLIST_ID, PICKLISTNUMBER, STOCKROOM_ID) values (#, #, #)",
            "insert into PICKLISTLINE (PICKLISTLINE_ID, PICKLIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY) values (#, #, #, #, 2)",
            "insert into PICKLISTLINEORIGIN (PICKLISTLINEORIGIN_ID, PICKLIST_ID, PICKLISTLINE_ID, ORIGIN, WORKORDER_ID, WORKORDERLINE_ID, QUANTITY)"
                    + " values (#, #, #, 10, #, #, 2)",
            "insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, STOCKROOMLOCATION_ID, QTYTOPICK, QTYPICKED) values (#, #, #, 2, 2)" };

    /** A non-unique issue from a pick list, on a stock room that does not register picking for stock deliveries, takes its quantity from stock once. */
    @Test
    void aPickListIssueTakesTheQuantityOnce() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // With PICK_LIST, the pick list picks all 2 of the line at C1.
                lineOnStock(st, 4815100, PICK_LIST);
                var pll = new obvatia.bl.garment.PickListLine(4815100);
                // Loads the pick list line from the rows just inserted, so the issue gets it as
                // stored.
                context.getBean(obvatia.dal.garment.PDPickListLine.class).load(pll);

                // The pick list ids and the loaded line are passed. Stock of 5 taken from once
                // gives 3; taken from twice it would give 1.
                context.getBean(ScanMgr.class).issueStockDelivery(4815100, 4815100, 4815100, 4815100, null, 2, false, null, null, false, 4815100, 4815100, pll, 0,
                        null);
                assertEquals("3 3", stockOf(st, 4815100));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * On a stock room that registers picking for stock deliveries, a pick-list issue takes its quantity from the stock room's stock once; one beyond
     * the stock is refused as elsewhere, in the client's own transaction: the line is not filled further, the stock stays.
     */
    @Test
    void aPickListIssueBeyondStockIsRefusedWhereTheStockRoomRegistersPicking() throws Exception {
        // The line object is made outside the setup lambda so the lambda can load it and the
        // issues, which run after that transaction, can use it.
        var pll = new obvatia.bl.garment.PickListLine(4882000);
        inTransaction(con -> {
            ScanTestSession.start(con);
            lineOnStock(con.createStatement(), 4882000, PICK_LIST);
            // Turns on the registration of picking for stock deliveries for this stock room only.
            con.createStatement().execute("update STOCKROOM set REGISTERPICKINGFORSTOCKDELIVER = 'Y' where STOCKROOM_ID = 4882000");
            context.getBean(obvatia.dal.garment.PDPickListLine.class).load(pll);
            return null;
        });
        try {
            // 2 of 5 leaves 3 in stock.
            context.getBean(ScanMgr.class).issueStockDelivery(4882000, 4882000, 4882000, 4882000, null, 2, false, null, null, false, 4882000, 4882000, pll, 0, null);
            // 4 more exceeds the 3 left, so the issue throws, with the pick list line's id in the
            // message.
            Exception refused = assertThrows(ServerArchipelException.class, () -> context.getBean(ScanMgr.class).issueStockDelivery(4882000, 4882000, 4882000,
                    4882000, null, 4, false, null, null, false, 4882000, 4882000, pll, 0, null));
            assertEquals("Not enough stock for pick list line 4882000", refused.getMessage());
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // Read in a new transaction: filled 2 from the first issue, and stock still 3 on the
        // reservation and at C1.
        assertEquals("2 3 3", inTransaction(con -> {
            var st = con.createStatement();
            var rs = st.executeQuery("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 4882000");
            rs.next();
            return rs.getInt(1) + " " + stockOf(st, 4882000);
        }));
    }

    /**
     * On a stock room that registers picking for stock deliveries, a pick-list issue takes its quantity from the stock its line was picked from: the
     * customer-owned stock at C2, not the stock room's own at C1 (another reservation per grade of the product, size and grade).
     */
    @Test
    void aPickListIssueTakesTheStockPickedWhereTheStockRoomRegistersPicking() throws Exception {
        var pll = new obvatia.bl.garment.PickListLine(4898100);
        inTransaction(con -> {
            ScanTestSession.start(con);
            var st = con.createStatement();
            // Only the first four rows of PICK_LIST are used, so the line is not picked at C1; the
            // rows below pick it at C2 instead.
            lineOnStock(st, 4898100, java.util.Arrays.copyOf(PICK_LIST, 4));
            st.execute("update STOCKROOM set REGISTERPICKINGFORSTOCKDELIVER = 'Y' where STOCKROOM_ID = 4898100");
            st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (4898101, 4898100, 'C2')");
            st.execute("insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, STOCKROOMLOCATION_ID, QTYTOPICK, QTYPICKED) values (4898100, 4898100, 4898101, 2, 2)");
            // 3 are received at C2 with the flag true, so they sit under a reservation of their
            // own next to C1's 5.
            context.getBean(StockRoomMgr.class).receiveItemIntoStockNonUniqueWhenNoPO(4898100, 4898100, 4898100, 4898100, 0, 0, 4898100, true, -1,
                    java.util.Map.of(4898101L, 3), null, -1, false, null);
            context.getBean(obvatia.dal.garment.PDPickListLine.class).load(pll);
            return null;
        });
        try {
            context.getBean(ScanMgr.class).issueStockDelivery(4898100, 4898100, 4898100, 4898100, null, 2, false, null, null, false, 4898100, 4898100, pll, 0, null);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // C1's reservation and location keep 5, while C2's go from 3 to 3 - 2 = 1.
        assertEquals("5 5 1 1", inTransaction(con -> stockOf(con.createStatement(), 4898100) + " " + stockOf(con.createStatement(), 4898101)));
    }
}
