/*
 * Tests the jobs that ScanMgr runs and the checks it hands to ScanService: budget and ID code
 * checks, moves between wearers, rewash scans, push orders, buy-outs, sorting rules, issues to
 * wearers and pools, rags, returns to stock, multi-read batches and bundle sort boxes. Each test
 * inserts rows over JDBC inside inTransaction and usually starts a ScanTestSession, whose nested
 * session it ends in finally. It then asserts on SQL reads of the changed tables. Helpers build
 * shared fixtures from one id: work order statuses, scan stays and points, a wearer with 5 on
 * stock, rag stock and readers of the results. Tests that need the stored state in a later call,
 * or a second thread, split setup, call and check into separate inTransaction calls.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.multiread.MultiReadDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The checks that ScanMgr's issue and receive-in-stock jobs hand on to ScanService. */
class ScanServiceTest extends AbsServerTestBase {

    /**
     * Employment 800170 of a customer with wearer garment budgets, each garment worth 3, and one
     * budget transaction of 10.
     */
    @Test
    void wearerGarmentBudgetMustCoverTheIssue() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // USEWEARERGARMENTSBUDGET 'Y' turns the budget check on for this customer.
            st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, USEWEARERGARMENTSBUDGET) values (800170, 800170, 'Budget', 'Y')");
            // WEARERGARMENTSBUDGETVALUE 3 is what each garment costs against the budget.
            st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, WEARERGARMENTSBUDGETVALUE) values (800170, 800170, 3)");
            st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID) values (800170)");
            st.execute("insert into WEARERBUDGETTRANSACTION (WEAREREMPLOYMENT_ID, TRANSACTIONDATE, AMOUNT) values (800170, TIMESTAMP '2020-01-01 00:00:00', 10)");
            ScanService scanService = context.getBean(ScanService.class);
            // 10 points cover three garments of 3, not four
            assertEquals(3, scanService.validateWearerGarmentBudget(800170, 800170, 800170, 3));
            // 4 × 3 = 12 is more than the 10 booked, so the check throws ServerArchipelException.
            assertThrows(ServerArchipelException.class, () -> scanService.validateWearerGarmentBudget(800170, 800170, 800170, 4));
            // a customer without garment budgets is not checked
            st.execute("update CUSTOMER set USEWEARERGARMENTSBUDGET = 'N' where CUSTOMER_ID = 800170");
            // With the flag 'N', the call for 4 no longer throws; it answers 3, as the covered
            // call above did.
            assertEquals(3, scanService.validateWearerGarmentBudget(800170, 800170, 800170, 4));
            return null;
        });
    }

    @Test
    void idCodeOfTheBusinessUnitCannotBeReceivedInStockAgain() throws Exception {
        // The ScanService bean and the first item are built outside the transaction; only the
        // validations run inside it.
        ScanService scanService = context.getBean(ScanService.class);
        // This item belongs to business unit 1, not the 800000 passed as the second argument
        // below.
        UniqueItem ofOtherUnit = new UniqueItemPool(800171);
        ofOtherUnit.setBusinessUnit(new BusinessUnit(1));
        MultiReadDirectIssuePoolBatchContents contents = new MultiReadDirectIssuePoolBatchContents();
        // contents starts validated, so a false afterwards comes from one of the calls below.
        contents.setValidatedOK(true);
        inTransaction(con -> {
            scanService.validateIDCodeForReceiveItemsInStock(800170, 800000, "RI-1", contents, List.of(ofOtherUnit));
            // An item with the code in another business unit alone does not refuse the code.
            assertTrue(contents.isValidatedOK());
            UniqueItem ofThisUnit = new UniqueItemPool(800172);
            ofThisUnit.setBusinessUnit(new BusinessUnit(800000));
            scanService.validateIDCodeForReceiveItemsInStock(800170, 800000, "RI-1", contents, List.of(ofOtherUnit, ofThisUnit));
            // The list now also holds an item of unit 800000, so the same code counts as existing
            // in this unit and contents is refused.
            assertFalse(contents.isValidatedOK());
            assertEquals("msgIDCodeAlreadyExists", contents.getErrorMessage());
            return null;
        });
    }

    @Test
    void itemsMovedToAnotherWearerChangeInventoryAndFillItsPendingOrder() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY)"
                        + " values (800180, 800180, 800180, 800180, 3, 3)");
                // Both items belong to customer 800180 and are not customer-owned before the move.
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMER_ID, CUSTOMEROWNED) values (800180, 'MV-1', 800180, 'N'), (800181, 'MV-2', 800180, 'N')");
                st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) values (800180, 800180, 800180), (800181, 800180, 800180)");
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, QUANTITYORDERED, QUANTITYFILLED) values (800180, 1, 0)");

                // moveUniqueItems answers true after the move. The last argument hands over the
                // pending line it fills.
                assertTrue(context.getBean(ScanMgr.class).moveUniqueItems(null, List.of(800180L, 800181L), 800180, 800181, 800181, -1, -1, true, true, false, true,
                        -1, -1, List.of(new obvatia.bl.garment.WorkOrderLine(800180))));

                // a new inventory of the destination employment holds both items, the source keeps one
                var rs = st.executeQuery("select WI.WEARERINVENTORY_ID, WI.CIRCINVENTORY, WI.MAXINVENTORY from WEARERINVENTORY WI where WI.WEAREREMPLOYMENT_ID = 800181");
                assertTrue(rs.next());
                // The destination inventory's id is read back because the move creates it.
                long destination = rs.getLong(1);
                assertEquals(2, rs.getInt(2));
                // Circulation and maximum 2, one for each moved item.
                assertEquals(2, rs.getInt(3));
                rs = st.executeQuery("select CIRCINVENTORY, MAXINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 800180");
                rs.next();
                assertEquals(1, rs.getInt(1));
                // The source keeps 3 - 2 = 1, both in circulation and as maximum.
                assertEquals(1, rs.getInt(2));
                rs = st.executeQuery("select count(*) from UNIQUEITEMNONPOOL N join UNIQUEITEM U on U.UNIQUEITEM_ID = N.UNIQUEITEM_ID where N.WEARERINVENTORY_ID = "
                        + destination + " and U.CUSTOMER_ID = 800181 and U.CUSTOMEROWNED = 'Y'");
                rs.next();
                assertEquals(2, rs.getInt(1));
                // the pending order of one garment is filled by the first item, no more
                rs = st.executeQuery("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 800180");
                rs.next();
                assertEquals(1, rs.getInt(1));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** Moved without a finishing method, the item joins the destination's inventory of the product and size (stored without one), no new inventory. */
    @Test
    void itemMovedWithoutFinishingMethodJoinsTheDestinationsInventory() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // Both employments have an inventory of the same product and size, 1 of 1 each.
                st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY)"
                        + " values (4965000, 4965000, 4965000, 4965000, 1, 1), (4965001, 4965001, 4965000, 4965000, 1, 1)");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMER_ID, CUSTOMEROWNED) values (4965000, 'MV-4965', 4965000, 'N')");
                st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) values (4965000, 4965000, 4965000)");

                // Moved with all boolean flags false and an empty list of pending lines.
                assertTrue(context.getBean(ScanMgr.class).moveUniqueItems(null, List.of(4965000L), 4965000, 4965000, 4965001, -1, -1, false, false, false, false,
                        -1, -1, List.of()));

                var rs = st.executeQuery("select count(*), (select WEARERINVENTORY_ID from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = 4965000),"
                        + " (select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 4965001) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = 4965001");
                rs.next();
                // Still one inventory for 4965001, now holding the item, with circulation 1 + 1 =
                // 2.
                assertEquals("1 4965001 2", rs.getInt(1) + " " + rs.getLong(2) + " " + rs.getInt(3));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** A rewash scan of a session that books on the inscan date is booked on that date, with the scan's flag stored. */
    @Test
    void rewashScanIsBookedOnTheInscanDateWithItsFlags() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            // setIsInscanDate changes state on the ScanMgr bean that other tests share, so the
            // finally block sets it back to false.
            ScanMgr scanMgr = context.getBean(ScanMgr.class);
            try {
                var st = con.createStatement();
                // A pool item of the session's business unit 800000, with its fixed info row.
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) values (4965020, 'RW-4965020', 800000, 1)");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (4965020)");
                scanMgr.setIsInscanDate(true);
                // Scans the item with one flag. With the in-scan date flag set, the date passed as
                // a long is the one booked.
                scanMgr.processScan(4965020, List.of(new UniqueItemFlag(4965020)), 4, true, null, 20260105L, -1, -1, -1, -1, -1, -1, null, null, 0, 0, -1, -1);

                var rs = st.executeQuery("select U.LASTSCANDATE, U.REWASHTOTAL, (select max(SCANTIMESTAMP) from SCAN where UNIQUEITEM_LINK_ID = 4965020),"
                        + " (select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID = 4965020 and FLAG_ID = 4965020) from UNIQUEITEM U where U.UNIQUEITEM_ID = 4965020");
                rs.next();
                // LASTSCANDATE and the latest scan timestamp both fall on the date passed,
                // REWASHTOTAL is 1 and the flag row is stored once.
                assertEquals("2026-01-05 1 2026-01-05 1", rs.getTimestamp(1).toLocalDateTime().toLocalDate() + " " + rs.getInt(2) + " "
                        + rs.getTimestamp(3).toLocalDateTime().toLocalDate() + " " + rs.getInt(4));
            } finally {
                scanMgr.setIsInscanDate(false);
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * A work order of 3 and two items at location 800190; each push order issues one item.
     */
    @Test
    void pushOrderSendsTheScannedItemsWithItsStockTransfer() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                ScanTestSession.status(con, "WO", "10");
                long inProgress = ScanTestSession.status(con, "WO", "20");
                long completed = ScanTestSession.status(con, "WO", "30");
                var st = con.createStatement();
                // The order is inserted without a status; the first issue gives it one.
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID) values (800190, 800190, 800000)");
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED)"
                        + " values (800190, 800190, 800190, 800190, 3, 0)");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID) values (800190, 'PO-1', 800190, 800190), (800191, 'PO-2', 800190, 800190)");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID) values (800190, 800190), (800191, 800190)");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);

                // With false, this issue does not complete the order, which stays in progress at 1
                // of 3.
                scanMgr.issuePushOrder(List.of(new UniqueItemPool(800190)), 800190, false);
                var rs = st.executeQuery("select STATUS_ID from WORKORDER where WORKORDER_ID = 800190");
                rs.next();
                assertEquals(inProgress, rs.getLong(1));
                // completing the order with the second item cancels the third garment
                scanMgr.issuePushOrder(List.of(new UniqueItemPool(800191)), 800190, true);
                rs = st.executeQuery("select STATUS_ID from WORKORDER where WORKORDER_ID = 800190");
                rs.next();
                assertEquals(completed, rs.getLong(1));
                rs = st.executeQuery("select QUANTITYFILLED, QUANTITYCANCELLED from WORKORDERLINE where WORKORDERLINE_ID = 800190");
                rs.next();
                // 2 of the 3 are filled and the 1 left is cancelled: 3 - 2 = 1.
                assertEquals(2, rs.getInt(1));
                assertEquals(1, rs.getInt(2));
                // both items left their stock room location for the one transfer of the order
                rs = st.executeQuery("select count(distinct T.STOCKTRANSFERHEADER_ID), count(*), count(F.STOCKROOMLOCATION_ID) from STOCKTRANSFERUNIQUEITEM T"
                        + " join STOCKTRANSFERHEADER H on H.STOCKTRANSFERHEADER_ID = T.STOCKTRANSFERHEADER_ID join UNIQUEITEMFIXEDINFO F on F.UNIQUEITEM_ID = T.UNIQUEITEM_ID"
                        + " where H.WORKORDER_ID = 800190");
                rs.next();
                assertEquals(1, rs.getInt(1));
                assertEquals(2, rs.getInt(2));
                // count skips null locations, so 0 means neither item has a location any more.
                assertEquals(0, rs.getInt(3));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** The receipt of a push order (no managing business unit) finds the item that the order's stock transfer sent out of its stock room. */
    @Test
    void pushOrderReceiptFindsTheItemTheOrderSent() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // Registers the statuses 10 to 30 that the push order moves its order through.
                for (String code : new String[] { "10", "20", "30" }) {
                    ScanTestSession.status(con, "WO", code);
                }
                var st = con.createStatement();
                st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (4916000, 4916000, 'S1')");
                // The order is processed in stock room 4916000, and its item is at location S1 of
                // that room.
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, PROCESSINGSTOCKROOM_ID) values (4916000, 4916000, 800000, 4916000)");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (4916000, 'PUSH-4916', 800000, 4916000, 4916000)");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID) values (4916000, 4916000)");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                // Looks the item up as the issue does, then sends it out on the push order.
                scanMgr.issuePushOrder(List.of(scanMgr.getUniqueItemForIssue("PUSH-4916")), 4916000, false);

                // The receipt lookup is given 4916000 and 4916001 and finds the item through the
                // order's stock transfer.
                UniqueItem ui = scanMgr.getUniqueItemForReceivePushOrder("PUSH-4916", -1, 4916001, 4916000, false);
                var rs = st.executeQuery("select T.UNIQUEITEM_ID from STOCKTRANSFERUNIQUEITEM T join STOCKTRANSFERHEADER H on H.STOCKTRANSFERHEADER_ID = T.STOCKTRANSFERHEADER_ID"
                        + " where H.WORKORDER_ID = 4916000");
                rs.next();
                // Same item as the one on the order's transfer, with 4916000 as its stock delivery
                // work order.
                assertEquals(rs.getLong(1), ui.getID());
                assertEquals(4916000, ui.getStockDeliveryWorkOrder().getID());
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void itemsIssuedForAnInternalOrderTravelWithOneOpenTransfer() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // Internal purchase order 800195 (type 1) of stock room 800195, and one item IPO-1.
            st.execute("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, PURCHASEORDERTYPE, STOCKROOM_ID) values (800195, 800195, 1, 800195)");
            st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID) values (800195, 'IPO-1')");
            ScanService scanService = context.getBean(ScanService.class);
            // The first call, with IPO-1, puts the item on the order's transfer.
            scanService.updateStockTranferObjectsIssuePO(true, false, "IPO-1", 800195, 800195, 800195, -1, 1, 800195);
            // The second call, with no ID code, uses the same header and adds no item.
            scanService.updateStockTranferObjectsIssuePO(false, true, null, 800195, 800195, 800195, -1, 4, 800195);
            var rs = st.executeQuery("select count(distinct H.STOCKTRANSFERHEADER_ID), count(T.UNIQUEITEM_ID) from STOCKTRANSFERHEADER H left join STOCKTRANSFERUNIQUEITEM T"
                    + " on T.STOCKTRANSFERHEADER_ID = H.STOCKTRANSFERHEADER_ID where H.REFERENCENUMBER = 800195 and H.TOSTOCKROOM_ID = 800195");
            rs.next();
            assertEquals(1, rs.getInt(1));
            // One header for reference 800195 into stock room 800195, holding one item.
            assertEquals(1, rs.getInt(2));
            return null;
        });
    }

    /**
     * Buys out once by the customer's product list, then twice by the second inventory, and checks
     * that nothing is charged twice.
     */
    @Test
    void buyOutMakesTheLeasedGarmentsTheCustomersOwnAndChargesThemOnce() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID) values (850300, 850300)");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (850300, 850300)");
                // Inventory 850300 for size 850300 and inventory 850301 for size 850301, both of
                // employment 850300.
                st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (850300, 850300, 850300, 850300),"
                        + " (850301, 850300, 850300, 850301)");
                // two items of the product line (one owned already), one of another size in the second inventory, one non-unique item there
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMEROWNED) values"
                        + " (850300, 'BO-1', 850300, 850300, 850300, 'N'), (850301, 'BO-2', 850300, 850300, 850300, 'Y'), (850302, 'BO-3', 850300, 850300, 850301, 'N')");
                st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) values (850300, 850300, 850300),"
                        + " (850301, 850300, 850300), (850302, 850301, 850300)");
                st.execute("insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID) values (850300, 850301)");
                // A product list line of customer 850300 for product and size 850300, which BO-1
                // and BO-2 match.
                obvatia.bl.customer.ProductListPerCustomer plpc = new obvatia.bl.customer.ProductListPerCustomer(850300);
                plpc.setCustomerID(850300);
                plpc.setProduct(new obvatia.bl.product.Product(850300));
                plpc.setSizeDefinition(new obvatia.bl.product.SizeDefinition(850300));
                ScanMgr scanMgr = context.getBean(ScanMgr.class);

                // By product and size: BO-1 is bought out; BO-2 is customer-owned already.
                scanMgr.buyOut(null, plpc, null);
                // By the second inventory: BO-3 and the non-unique item 850300.
                scanMgr.buyOut(null, null, List.of(new obvatia.bl.garment.WearerInventory(850301)));
                // The same inventory bought out again must add no buy-out rows.
                scanMgr.buyOut(null, null, List.of(new obvatia.bl.garment.WearerInventory(850301)));

                var rs = st.executeQuery("select listagg(UNIQUEITEM_ID || ':' || CUSTOMER_ID || ':' || INVOICED, ' ') within group (order by UNIQUEITEM_ID)"
                        + " from UNIQUEITEMMBYO where UNIQUEITEM_ID between 850300 and 850302 and MBYODATE = current_date");
                rs.next();
                // One buy-out row each for BO-1 and BO-3, of customer 850300 and not yet invoiced;
                // none for BO-2.
                assertEquals("850300:850300:N 850302:850300:N", rs.getString(1));
                rs = st.executeQuery("select count(*) from UNIQUEITEM where UNIQUEITEM_ID between 850300 and 850302 and CUSTOMEROWNED = 'Y'");
                rs.next();
                // All three are customer-owned: BO-2 already, BO-1 and BO-3 by the buy-out.
                assertEquals(3, rs.getInt(1));
                rs = st.executeQuery("select count(*), min(CUSTOMER_ID) from NONUNIQUEITEMMBYO where NONUNIQUEITEM_ID = 850300");
                rs.next();
                assertEquals(1, rs.getInt(1));
                // Only one row for the non-unique item after two buy-outs of its inventory, for
                // customer 850300.
                assertEquals(850300, rs.getLong(2));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** An out of circulation line without a residual value, loaded (ScanMgr.getOutOfCirculationHistory) and stored again unchanged, keeps no residual value. */
    @Test
    void outOfCirculationLineStoredAgainKeepsItsMissingResidualValue() throws Exception {
        // The row is stored with amount 5 and no residual value, in its own transaction.
        inTransaction(con -> con.createStatement().execute("insert into OUTOFCIRCULATIONHISTORY (OUTOFCIRCULATIONHISTORY_ID, INVOICEBUSINESSUNIT_ID, AMOUNT, RESIDUALVALUE)"
                + " values (4992000, 1, 5, null)"));
        ScanMgr scanMgr = context.getBean(ScanMgr.class);
        // Loaded in a second transaction and cast to the class that updateOutOfCirculationHistory
        // takes.
        OutOfCirculationHistory line = inTransaction(con -> (OutOfCirculationHistory) scanMgr.getOutOfCirculationHistory(4992000));
        // Stored again as loaded, outside any inTransaction call.
        scanMgr.updateOutOfCirculationHistory(line);
        // Exactly one row still has amount 5 and a null residual value.
        assertEquals(1, count("select count(*) from OUTOFCIRCULATIONHISTORY where OUTOFCIRCULATIONHISTORY_ID = 4992000 and AMOUNT = 5 and RESIDUALVALUE is null"));
    }

    @Test
    void swappedSortingRulesTradeTheirComponentsAndTubs() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // Rule 850310 has component 850310 and sort tub 850310; rule 850311 has components
            // 850311 and 850312.
            st.execute("insert into SORTINGRULE (SORTINGRULE_ID, PLANT_ID) values (850310, 800000), (850311, 800000)");
            st.execute("insert into SORTINGRULECOMPONENT (SORTINGRULECOMPONENT_ID, SORTINGRULE_ID, SORTFIELD, REFERENCEID) values (850310, 850310, 1, 5),"
                    + " (850311, 850311, 2, 6), (850312, 850311, 3, 7)");
            st.execute("insert into SORTTUB (SORTTUB_ID, SORTINGRULE_ID, TUBNUMBER, STATUS) values (850310, 850310, 1, 0)");
            context.getBean(ScanMgr.class).swapSortingRulePriority(new obvatia.bl.scan.tubsorting.SortingRule(850310),
                    new obvatia.bl.scan.tubsorting.SortingRule(850311));
            var rs = st.executeQuery("select listagg(SORTINGRULECOMPONENT_ID || ':' || SORTINGRULE_ID, ' ') within group (order by SORTINGRULECOMPONENT_ID)"
                    + " from SORTINGRULECOMPONENT where SORTINGRULECOMPONENT_ID between 850310 and 850312");
            rs.next();
            // Each component now hangs on the other rule: 850310 on 850311, and 850311 and 850312
            // on 850310.
            assertEquals("850310:850311 850311:850310 850312:850310", rs.getString(1));
            rs = st.executeQuery("select SORTINGRULE_ID from SORTTUB where SORTTUB_ID = 850310");
            rs.next();
            // The tub follows rule 850310's components to rule 850311.
            assertEquals(850311, rs.getLong(1));
            return null;
        });
    }

    /**
     * A sorting rule's component whose reference changes (ScanMgr.updateSortingRuleComponent) is created anew on its rule, its old row and
     * those of the fields hanging on it removed; a component of another field is changed in place; other rules' components stay.
     */
    @Test
    void changedSortingRuleComponentReplacesItsFieldAndDependentsOfItsRule() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            st.execute("insert into SORTINGRULE (SORTINGRULE_ID, PLANT_ID) values (5025001, 800000), (5025002, 800000)");
            // Rule 5025001 has fields 1, 4, 5 and 6; rule 5025002 has field 4 with the same
            // reference 11.
            st.execute("insert into SORTINGRULECOMPONENT (SORTINGRULECOMPONENT_ID, SORTINGRULE_ID, SORTFIELD, REFERENCEID) values (5025010, 5025001, 1, 31),"
                    + " (5025011, 5025001, 4, 11), (5025012, 5025001, 5, 12), (5025013, 5025001, 6, 13), (5025014, 5025002, 4, 11)");
            return null;
        });
        // Built with 5025001, the id of the first rule, for field 4 with the new reference 21 in
        // place of 11.
        obvatia.bl.scan.tubsorting.SortingRuleComponent component = new obvatia.bl.scan.tubsorting.SortingRuleComponent(5025001);
        component.setSortField(4);
        component.setReferenceID(21);
        // Runs after the setup transaction, so the rows above are there to be replaced.
        context.getBean(ScanMgr.class).updateSortingRuleComponent(4, component);
        // a field without a reference of its own is changed in place
        obvatia.bl.scan.tubsorting.SortingRuleComponent first = new obvatia.bl.scan.tubsorting.SortingRuleComponent(5025001);
        first.setSortField(1);
        first.setReferenceID(32);
        // Field 1 goes from reference 31 to 32.
        context.getBean(ScanMgr.class).updateSortingRuleComponent(1, first);
        inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select SORTINGRULE_ID, listagg(SORTFIELD || ':' || REFERENCEID, ' ') within group (order by SORTFIELD)"
                    + " from SORTINGRULECOMPONENT where SORTINGRULE_ID in (5025001, 5025002) group by SORTINGRULE_ID order by SORTINGRULE_ID");
            rs.next();
            // Rule 5025001 ends with fields 1 and 4 only. Fields 5 and 6, which hang on 4, are
            // gone, 4 has 21 and 1 has 32.
            assertEquals("1:32 4:21", rs.getString(2));
            rs.next();
            // Rule 5025002's field 4 keeps reference 11; the change stays within its own rule.
            assertEquals("4:11", rs.getString(2));
            return null;
        });
    }

    @Test
    void directIssueOfNonUniqueGarmentsRaisesTheWearersInventory() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (880000, 880000, 'Direct issue')");
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (880000, 'DI')");
                st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID) values (880000, 880000)");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (880000, 880000)");
                // Inventory 880000 has maximum 3 with 1 in circulation, leaving room for the 2
                // issued below.
                st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY)"
                        + " values (880000, 880000, 880000, 880000, 3, 1)");

                // Issues 2 non-unique garments directly to employment 880000, with
                // ScanTestSession.ID passed.
                context.getBean(ScanMgr.class).issueNonPoolItemDirect(20260101L, -1, 880000, ScanTestSession.ID, false, -1, -1, -1, 0, -1, -1, -1,
                        false, false, false, true, null, 2, null, null, -1, -1, false, 0.0, false, -1, null, null, null, null, false, null,
                        880000, 880000, -1, null, -1, null);

                var rs = st.executeQuery("select CIRCINVENTORY, (select count(*) from NONUNIQUEITEM N where N.WEARERINVENTORY_ID = 880000),"
                        + " (select sum(QUANTITY) from ISSUEHISTORY H where H.WEAREREMPLOYMENT_ID = 880000) from WEARERINVENTORY where WEARERINVENTORY_ID = 880000");
                rs.next();
                // Circulation 1 + 2 = 3.
                assertEquals(3, rs.getInt(1));
                // Two NONUNIQUEITEM rows on the inventory, one for each garment.
                assertEquals(2, rs.getInt(2));
                // The issue histories of the employment add up to 2.
                assertEquals(2, rs.getInt(3));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * A line of 2 is filled by two pool issues: first a new item with the scanned code, then an
     * item taken from unique stock.
     */
    @Test
    void poolItemsIssuedOnAWorkOrderGoIntoCirculationAndFillItsLine() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // Status 20 is the status both items must have after the issue.
                long inCirculation = ScanTestSession.status(con, "UI", "20");
                var st = con.createStatement();
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID) values (880010, 880010, 800000)");
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED)"
                        + " values (880010, 880010, 880010, 880010, 2, 0)");
                // PI-STOCK is a pool item at location 880010, so it is in stock before its issue.
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) values (880011, 'PI-STOCK', 880010, 880010, 1)");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID) values (880011, 880010)");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);

                // a new item with the scanned code, then the one taken from unique stock
                scanMgr.issuePoolItem(true, false, true, 1, 880010, 880010, 880010, 880010, 880010, -1, -1, -1, -1, "PI-NEW", -1, null, -1, false, true,
                        -1, false, false, 0.0, false, -1, null, false, null, 0, false, -1, -1, false, null, 0, -1, null, null, 0, null);
                // PI-STOCK is given by its id 880011; the third flag is false here, unlike in the
                // call that made PI-NEW.
                scanMgr.issuePoolItem(true, false, false, 1, 880010, 880010, 880010, 880010, 880010, -1, -1, -1, -1, "PI-STOCK", -1, null, -1, false, true,
                        880011, false, false, 0.0, false, -1, null, false, null, 0, true, -1, -1, false, null, 0, -1, null, null, 0, null);

                // Counts the two items with the circulation status, customer 880010 and issuing
                // order 880010; the column counts skip nulls.
                var rs = st.executeQuery("select count(*), count(U.RELATEDCUSTOMER_ID), count(F.STOCKROOMLOCATION_ID), sum(F.NUMBEROFISSUES) from UNIQUEITEM U"
                        + " join UNIQUEITEMFIXEDINFO F on F.UNIQUEITEM_ID = U.UNIQUEITEM_ID where U.PRIMARYID in ('PI-NEW', 'PI-STOCK') and U.STATUS_ID = " + inCirculation
                        + " and U.CUSTOMER_ID = 880010 and F.ISSUEDBYWORKORDER_ID = 880010");
                rs.next();
                assertEquals(2, rs.getInt(1));
                // Both items name a related customer.
                assertEquals(2, rs.getInt(2));
                // Neither has a location left, so PI-STOCK left stock.
                assertEquals(0, rs.getInt(3));
                // One issue each: 1 + 1 = 2.
                assertEquals(2, rs.getInt(4));
                rs = st.executeQuery("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 880010");
                rs.next();
                // 2 of 2.
                assertEquals(2, rs.getInt(1));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void poolAndSalesItemsIssuedFromTheirPurchaseOrderAreReceivedOnItsLine() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                ScanTestSession.status(con, "UI", "20");
                var st = con.createStatement();
                st.execute("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, BUSINESSUNIT_ID, PURCHASEORDERTYPE) values (4730000, 4730000, 800000, 0)");
                st.execute("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED,"
                        + " QUANTITYRECEIVED, QUANTITYCANCELLED) values (4730000, 4730000, 4730000, 4730000, 5, 0, 0)");
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID) values (4730000, 4730000, 800000)");
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, PURCHASEORDERLINE_ID, QUANTITYORDERED,"
                        + " QUANTITYFILLED) values (4730000, 4730000, 4730000, 4730000, 4730000, 3, 0), (4730001, 4730000, 4730000, 4730000, 4730000, 2, 0)");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);

                // two non-unique garments, then a new unique one, received from the order line and issued on the pool line
                scanMgr.issuePoolItem(false, false, false, 2, 4730000, 4730000, -1, 4730000, 4730000, -1, -1, -1, -1, null, -1, null, -1, false, false,
                        -1, true, false, 0.0, false, -1, null, false, null, 0, false, -1, -1, false, null, 0, 4730000, null, null, 0, null);
                scanMgr.issuePoolItem(true, true, false, 1, 4730000, 4730000, -1, 4730000, 4730000, -1, -1, -1, -1, "PO-POOL", -1, null, -1, false, false,
                        -1, true, false, 0.0, false, -1, null, false, null, 0, false, -1, -1, false, null, 0, 4730000, null, null, 0, null);
                // and two sold on another line, with no stock of them
                scanMgr.issueSalesItem(4730001, 800000, null, 2, -1, null, null, false, -1, null, true, 0, false, -1, -1, false, 4730000, null);

                var rs = st.executeQuery("select QUANTITYRECEIVED, (select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 4730000) from PURCHASEORDERLINE"
                        + " where PURCHASEORDERLINE_ID = 4730000");
                rs.next();
                // Received 2 + 1 + 2 = 5, all that was ordered.
                assertEquals(5, rs.getInt(1));
                assertEquals(3, rs.getInt(2));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void raggedItemPutBackOnStockIsAnItemInStockAgain() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // Only the in-stock status id is compared; the status 40 and stay 1/10 are
                // registered for the item's move back.
                long inStock = ScanTestSession.status(con, "UI", "10");
                ScanTestSession.status(con, "UI", "40");
                ScanTestSession.stay(con, 1, 10);
                var st = con.createStatement();
                // Ragged item RAG-86 of product and size 860100, with a residual value charged.
                st.execute("insert into RAGGEDITEM (RAGGEDITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCTLINK_ID, SIZEDEFINITIONLINK_ID, RESVALUECHARGED)"
                        + " values (860100, 'RAG-86', 800000, 860100, 860100, 12.5)");
                st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (860100, 860100, 'R1')");
                RaggedItem rag = new RaggedItem(860100);
                // Loaded from its row, so putRagItemBackOnStock gets the stored values.
                context.getBean(obvatia.dal.scan.PDRaggedItem.class).load(rag);

                context.getBean(ScanMgr.class).putRagItemBackOnStock(rag, new obvatia.bl.garment.QualityGrade(860100), new obvatia.bl.garment.ReasonCode(860100),
                        new obvatia.bl.garment.StockRoomLocation(860100));

                // the item is back in stock, at the location, in the grade; the rag is gone
                var rs = st.executeQuery("select U.STATUS_ID, F.STOCKROOMLOCATION_ID, F.QUALITYGRADE_ID, (select count(*) from RAGGEDITEM where RAGGEDITEM_ID = 860100)"
                        + " from UNIQUEITEM U join UNIQUEITEMFIXEDINFO F on F.UNIQUEITEM_ID = U.UNIQUEITEM_ID where U.PRIMARYID = 'RAG-86' and U.PRODUCT_ID = 860100");
                assertTrue(rs.next());
                // The in-stock status registered above.
                assertEquals(inStock, rs.getLong(1));
                assertEquals(860100, rs.getLong(2));
                assertEquals(860100, rs.getLong(3));
                assertEquals(0, rs.getInt(4));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void itemFromUniqueStockIssuedOnAWorkOrderLeavesTheStockAndTheLinesReservationForTheWearer() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // workOrderStatuses registers the codes 10 to 40 and answers open's id.
                long open = workOrderStatuses(con);
                long inCirculation = ScanTestSession.status(con, "UI", "20");
                var st = con.createStatement();
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (860200, 'FS86', 'Y')");
                st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (860200, 'FS')");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (860200, 'FS')");
                st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (860200, 'FS', 1)");
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (860200, 860200, 'From stock')");
                st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID) values (860200, 860200)");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (860200, 860200)");
                // Inventory 860200 of the employment has maximum 1 and none in circulation.
                st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY)"
                        + " values (860200, 860200, 860200, 860200, 1, 0)");
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, REASONCODE_ID, STATUS_ID)"
                        + " values (860200, 860200, 800000, 860200, 860200, 860200, " + open + ")");
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED,"
                        + " QUANTITYFILLED) values (860200, 860200, 860200, 860200, 860200, 1, 0)");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) values (860200, 'FS-86', 800000, 860200, 860200, 0)");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID) values (860200, 860200)");
                // the line's unique reservation on the item's stock
                st.execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID) values (4875000, 4875000, 860200, 860200)");
                st.execute("insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYUNIQUERESERVED) values (4875000, 4875000, 860200, 1)");
                // The line holds 1 of the unique reservation, with sequence 1 and stock type 2.
                st.execute("insert into WORKORDERLINERESERVATION (WORKORDERLINERESERVATION_ID, WORKORDERLINE_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, SEQUENCENUMBER, STOCKTYPE)"
                        + " values (4875000, 860200, 4875000, 1, 1, 2)");

                List<Object> result = context.getBean(ScanMgr.class).issueNonPoolItemFromStockWO(20260101L, -1, 860200, 860200, 860200, 860200, 800000, true,
                        860200, -1, 860200, 0, 20260101L, -1, -1, false, false, false, true, true, List.of(1), "FS-86", 1, null, null, -1, -1, false, false, 0.0,
                        false, -1, null, null, null, null, false, false, 0, -1, null, 0, -1, -1, null, null, -1, false, -1, null, 0, null);

                var rs = st.executeQuery("select U.STATUS_ID, F.STOCKROOMLOCATION_ID, N.WEARERINVENTORY_ID, (select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 860200),"
                        + " (select STATUS_ID from WORKORDER where WORKORDER_ID = 860200) from UNIQUEITEM U join UNIQUEITEMFIXEDINFO F on F.UNIQUEITEM_ID = U.UNIQUEITEM_ID"
                        + " left join UNIQUEITEMNONPOOL N on N.UNIQUEITEM_ID = U.UNIQUEITEM_ID where U.UNIQUEITEM_ID = 860200");
                rs.next();
                assertEquals(inCirculation, rs.getLong(1));
                // getLong gives 0 for the null location, so 0 means the item left stock.
                assertEquals(0, rs.getLong(2));
                assertEquals(860200, rs.getLong(3));
                assertEquals(1, rs.getInt(4));
                // result.get(0) is the order's status id as read back.
                assertEquals(rs.getLong(5), result.get(0));
                rs = st.executeQuery("select QTYUNIQUERESERVED, (select count(*) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = 860200) from STOCKRESERVATIONPERGRADE"
                        + " where STOCKRESERVATIONPERGRADE_ID = 4875000");
                rs.next();
                // The reserved unique quantity goes 1 - 1 = 0 and the line's reservation row is
                // deleted.
                assertEquals("0 0", rs.getInt(1) + " " + rs.getInt(2));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * New ID codes received into stock under temporary ID codes (the stock room's receipt makes them items in stock, which the client's lookup from
     * unique stock finds) are issued from unique stock to the wearer: one without a work order, one on a work order line; each is on the wearer
     * inventory as a non-pool item (POOLITEM 2), no more temporary, and out of its location,
     * with one issue history (that of the work order line on its exchange work order, charged as exchange), and is then scanned out clean as the wearer's garment (in the
     * wearer's finishing method, stay 1/15).
     */
    @Test
    void uniqueItemsReceivedIntoStockAreIssuedToTheWearerWithAndWithoutAWorkOrder() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long open = workOrderStatuses(con);
                long inCirculation = ScanTestSession.status(con, "UI", "20");
                ScanTestSession.status(con, "UI", "10");
                ScanTestSession.stay(con, 1, 10);
                var st = con.createStatement();
                // Stock room, location, grade and inventory 4870000, product 4870001, and
                // inventory maximum 2.
                wearerAndStock(st, 4870000, 4870001);
                // An exchange order (WORKORDERTYPE 2) for employment 4870000 with one line of
                // product 4870001.
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, REASONCODE_ID, STATUS_ID,"
                        + " WORKORDERTYPE) values (4870000, 4870000, 800000, 4870000, 4870000, 4870000, " + open + ", 2)");
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED,"
                        + " QUANTITYFILLED) values (4870000, 4870000, 4870001, 4870000, 4870000, 1, 0)");
                for (String code : new String[] { "U4870001", "U4870002" }) {
                    // Each code is received as one unique item at location 4870000. The flag after
                    // the location map is true here and false in the other receipts of these
                    // tests.
                    context.getBean(obvatia.bl.garment.StockRoomMgr.class).receiveItemIntoStockUniqueWhenNoPO(false, code, -1, 4870000, 4870001, 4870000, 4870000,
                            0, 0, 4870000, false, -1, java.util.Map.of(4870000L, 1), true, null, null, null, null, -1, null, -1, null);
                }
                // The client's lookup from unique stock finds U4870001 by its primary ID.
                assertEquals("U4870001", context.getBean(ScanMgr.class).getUniqueItemFromUniqueStock("U4870001", 4870000, -1, -1, -1, -1, true, false)
                        .getPrimaryID());

                // U4870001 is issued to the wearer without a work order.
                context.getBean(ScanMgr.class).issueNonPoolItemFromStock(20260101L, -1, 4870000, 800000, true, 4870000, -1, 4870000, 0, 20260101L, -1, -1,
                        false, false, false, true, true, List.of(1), "U4870001", 1, null, null, -1, -1, null, false, 0.0, false, -1, null, null, null, false,
                        false, null, -1, -1, -1, -1, null, null);
                context.getBean(ScanMgr.class).issueNonPoolItemFromStockWO(20260101L, -1, 4870000, 4870000, 4870000, 4870000, 800000, true, 4870000, -1,
                        4870000, 0, 20260101L, -1, -1, false, false, false, true, true, List.of(1), "U4870002", 1, null, null, -1, -1, false, false, 0.0,
                        false, -1, null, null, null, null, false, false, 0, -1, null, 0, -1, -1, null, null, -1, false, -1, null, 0, null);

                var rs = st.executeQuery("select U.PRIMARYID, U.STATUS_ID, F.STOCKROOMLOCATION_ID, N.WEARERINVENTORY_ID, U.POOLITEM, F.TEMPORARYID from UNIQUEITEM U"
                        + " join UNIQUEITEMFIXEDINFO F on F.UNIQUEITEM_ID = U.UNIQUEITEM_ID left join UNIQUEITEMNONPOOL N on N.UNIQUEITEM_ID = U.UNIQUEITEM_ID"
                        + " where U.PRIMARYID in ('U4870001', 'U4870002') order by U.PRIMARYID");
                for (String code : new String[] { "U4870001", "U4870002" }) {
                    assertTrue(rs.next());
                    // Both items are in circulation with no location, on inventory 4870000, with
                    // POOLITEM 2 and TEMPORARYID 'N'.
                    assertEquals(code + " " + inCirculation + " null 4870000 2 N", rs.getString(1) + " " + rs.getLong(2) + " " + rs.getObject(3) + " " + rs.getLong(4)
                            + " " + rs.getInt(5) + " " + rs.getString(6));
                }
                rs = st.executeQuery("select CIRCINVENTORY, (select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 4870000) from WEARERINVENTORY"
                        + " where WEARERINVENTORY_ID = 4870000");
                rs.next();
                // Circulation 0 + 2 = 2; the line is filled 1.
                assertEquals("2 1", rs.getInt(1) + " " + rs.getInt(2));
                // one issue history each: the one without a work order (to invoice) and the one of the exchange work order (charged as exchange)
                rs = st.executeQuery("select listagg(nvl(WORKORDER_ID, 0) || ' ' || ISSUESTATUS, ';') within group (order by nvl(WORKORDER_ID, 0)) from ISSUEHISTORY"
                        + " where WEAREREMPLOYMENT_ID = 4870000");
                rs.next();
                // nvl turns the missing work order into 0. So "0 0" is the issue without an order
                // and "4870000 2" is that of the line.
                assertEquals("0 0;4870000 2", rs.getString(1));
                // scanSetUp uses its own id 4886000 for department, delivery point, distribution
                // point and washing process, with employment 4870000 and product 4870001.
                scanSetUp(st, 4886000, 4870000, 4870001);
                for (String code : new String[] { "U4870001", "U4870002" }) {
                    var request = new obvatia.rest.client.dtos.scan.CleanScanRequestDTO();
                    request.setIdCode(code);
                    // A null validation error means the clean scan took the item.
                    assertEquals(null, context.getBean(obvatia.rest.client.controllers.scan.CleanScanController.class).scanUniqueItem(request).getValidationError());
                }
                rs = st.executeQuery("select listagg(U.FINISHINGMETHOD_ID || ' ' || S.STAYTYPE || '/' || S.STAYNR, ';') within group (order by U.PRIMARYID) from UNIQUEITEM U"
                        + " join STAY S on S.STAY_ID = U.STAY_ID where U.PRIMARYID in ('U4870001', 'U4870002')");
                rs.next();
                // Both items are in finishing method 4870000 with stay 1/15.
                assertEquals("4870000 1/15;4870000 1/15", rs.getString(1));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * An ID code that no item of the business unit has (here only another unit's item, ID codes unique per business unit) is unknown to the issue from
     * unique stock, as to the client's lookup: refused to a wearer without a work order (NoDataFoundException, as on a work order line) and to a pool
     * ("Unknown item", no item made); nothing is issued, the item stays in the other unit's stock.
     */
    @Test
    void itemOfAnotherBusinessUnitIsNotIssuedFromUniqueStock() throws Exception {
        // The setup answers the in-stock status id, kept for the check after the refused issues.
        long inStock = inTransaction(con -> {
            var session = ScanTestSession.start(con);
            ScanTestSession.status(con, "UI", "20");
            long stock = ScanTestSession.status(con, "UI", "10");
            ScanTestSession.stay(con, 1, 10);
            workOrderStatuses(con);
            var st = con.createStatement();
            // Stock and wearer for 4940000, with product 4940001.
            wearerAndStock(st, 4940000, 4940001);
            st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4940900, 800000, 'OB')");
            st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID) values (4940010, 4940010, 800000)");
            st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED)"
                    + " values (4940010, 4940010, 4940001, 4940000, 1, 0)");
            BusinessUnit own = session.getCurrentBusinessUnit();
            // OB4940001 is received while the session is of unit 4940900; the unit is set back
            // before the lambda ends.
            session.setBusinessUnit(new BusinessUnit(4940900));
            context.getBean(obvatia.bl.garment.StockRoomMgr.class).receiveItemIntoStockUniqueWhenNoPO(false, "OB4940001", -1, 4940000, 4940001, 4940000,
                    4940000, 0, 0, 4940000, false, -1, java.util.Map.of(4940000L, 1), false, null, null, null, null, -1, null, -1, null);
            session.setBusinessUnit(own);
            return stock;
        });
        try {
            // The issue to the wearer throws NoDataFoundException with the code as its message.
            Exception toWearer = assertThrows(obvatia.exceptions.NoDataFoundException.class, () -> context.getBean(ScanMgr.class).issueNonPoolItemFromStock(
                    20260101L, -1, 4940000, 800000, true, 4940000, -1, 4940000, 0, 20260101L, -1, -1, false, false, false, true, true, List.of(1), "OB4940001", 1,
                    null, null, -1, -1, null, false, 0.0, false, -1, null, null, null, false, false, null, -1, -1, -1, -1, null, null));
            assertEquals("OB4940001", toWearer.getMessage());
            // The issue to the pool throws ServerArchipelException with "Unknown item" and the
            // code.
            Exception toPool = assertThrows(ServerArchipelException.class, () -> context.getBean(ScanMgr.class).issuePoolItem(true, false, false, 1, 4940010,
                    4940010, 4940000, 4940001, 4940000, -1, -1, -1, -1, "OB4940001", -1, null, -1, false, true, -1, false, false, 0.0, false, -1, null, false,
                    null, 0, true, -1, -1, false, null, 0, -1, null, null, 0, null));
            assertEquals("Unknown item OB4940001", toPool.getMessage());
        } finally {
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
        }
        // The item is still unit 4940900's, in stock at location 4940000, and the line is filled
        // 0.
        assertEquals("4940900 " + inStock + " 4940000 0", inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select U.BUSINESSUNIT_ID, U.STATUS_ID, F.STOCKROOMLOCATION_ID, (select QUANTITYFILLED from WORKORDERLINE"
                    + " where WORKORDERLINE_ID = 4940010) from UNIQUEITEM U join UNIQUEITEMFIXEDINFO F on F.UNIQUEITEM_ID = U.UNIQUEITEM_ID where U.PRIMARYID = 'OB4940001'");
            rs.next();
            return rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getLong(3) + " " + rs.getInt(4);
        }));
    }

    /**
     * New garments issued directly to the wearer without a work order, one out-scanned at once, one for an outscan delivery: both are the wearer's
     * (non-pool, POOLITEM 2) items on its inventory, with one issue history each (the second free of charge); the one for outscan delivery is found by the clean scan that delivers it (stay 1/15),
     * both are scanned in soiled as the wearer's garments (stay 1/30), and scanned to count as the wearer's garment (the scan and count info of its employment).
     */
    @Test
    void newGarmentsIssuedDirectlyToTheWearerAreTheWearersItems() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                ScanTestSession.status(con, "UI", "20");
                ScanTestSession.status(con, "UI", "10");
                ScanTestSession.stay(con, 1, 10);
                var st = con.createStatement();
                // Employment 4886100 with product 4886101, set up for the scans below.
                wearerAndStock(st, 4886100, 4886101);
                scanSetUp(st, 4886100, 4886100, 4886101);
                for (String code : new String[] { "N4886101", "N4886102" }) {
                    // code.endsWith("2") turns on two of the flags only for N4886102.
                    context.getBean(ScanMgr.class).issueNonPoolItemDirect(20260101L, -1, 4886100, 800000, true, 4886100, -1, 4886100, 0, -1, -1, -1, code.endsWith("2"), false,
                            false, code.endsWith("2"), code, 1, null, null, -1, -1, false, 0.0, false, -1, null, null, null, null, false, null, 4886100, 4886100, -1,
                            null, -1, null);
                }
                var rs = st.executeQuery("select listagg(U.PRIMARYID || ' ' || U.POOLITEM || ' ' || N.WEARERINVENTORY_ID, ';') within group (order by U.PRIMARYID)"
                        + " from UNIQUEITEM U join UNIQUEITEMNONPOOL N on N.UNIQUEITEM_ID = U.UNIQUEITEM_ID where U.PRIMARYID like 'N48861%'");
                rs.next();
                // Both are non-pool (POOLITEM 2) on inventory 4886100.
                assertEquals("N4886101 2 4886100;N4886102 2 4886100", rs.getString(1));
                rs = st.executeQuery("select listagg(ISSUESTATUS, ';') within group (order by ISSUEHISTORY_ID) from ISSUEHISTORY where WEAREREMPLOYMENT_ID = 4886100");
                rs.next();
                assertEquals("0;1", rs.getString(1), "one issue history per garment, the second free of charge");
                var clean = new obvatia.rest.client.dtos.scan.CleanScanRequestDTO();
                clean.setIdCode("N4886102");
                // The clean scan of N4886102 takes it without a validation error.
                assertEquals(null, context.getBean(obvatia.rest.client.controllers.scan.CleanScanController.class).scanUniqueItem(clean).getValidationError());
                for (String code : new String[] { "N4886101", "N4886102" }) {
                    var request = new obvatia.rest.client.dtos.scan.SoilScanRequestDTO();
                    request.setIdCode(code);
                    // Both items are soil scanned without a validation error.
                    assertEquals(null, context.getBean(obvatia.rest.client.controllers.scan.SoilScanController.class).scanUniqueItem(request).getValidationError());
                }
                rs = st.executeQuery("select listagg(S.STAYTYPE || '/' || S.STAYNR || ' ' || P.STAYTYPE || '/' || P.STAYNR, ';') within group (order by U.PRIMARYID)"
                        + " from UNIQUEITEM U join STAY S on S.STAY_ID = U.STAY_ID join STAY P on P.STAY_ID = U.PREVSTAY_ID where U.PRIMARYID like 'N48861%'");
                rs.next();
                // Both now have stay 1/30. The previous stay is 1/20 for N4886101 and 1/15 for
                // N4886102, after its clean scan.
                assertEquals("1/30 1/20;1/30 1/15", rs.getString(1));
                // A dispenser at delivery point 4886100, set on the employment before the lookup.
                st.execute("insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CODE, DELIVERYPOINT_ID) values (4904000, 'GD4904000', 4886100)");
                st.execute("update WEAREREMPLOYMENT set GARMENTDISPENSER_ID = 4904000 where WEAREREMPLOYMENT_ID = 4886100");
                var info = (obvatia.dto.scan.DTOUniqueItemInfoForScansAndCounts) context.getBean(ScanMgr.class).getUniqueItemInforForScansAndCounts("N4886101", 800000, -1);
                // Customer 4886100 with name C4886100 comes from wearerAndStock; department,
                // distribution point and delivery point 4886100 come from scanSetUp.
                assertEquals("4886100 4886100 C4886100 4886100 4886100 4886100", info.getCustomerId() + " " + info.getCustomerNumber() + " " + info.getCustomerName()
                        + " " + info.getDepartmentId() + " " + info.getDistributionPointId() + " " + info.getDeliveryPointId());
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * The multi-read direct issue to a pool takes new ID codes only, checked over all business units: in usage mode 2 a code that an item of this or of
     * another unit has is read into the batch to be ragged; in another mode it is refused as existing and no second item gets it; a new code is issued.
     * Processed in usage mode 2, the old items of the codes read are ragged as a rag is stored (no rag reason given) and the codes issued anew, once.
     */
    @Test
    void multiReadDirectIssueFindsAnExistingIdCodeInAnyBusinessUnit() throws Exception {
        // The setup is stored in its own transaction, and the three calls run outside it.
        inTransaction(con -> {
            ScanTestSession.start(con);
            ScanTestSession.status(con, "UI", "20");
            ScanTestSession.status(con, "UI", "40");
            workOrderStatuses(con);
            var st = con.createStatement();
            st.execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4945900, 800000, 'EX')");
            st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID) values (4945000, 4945000, 800000)");
            st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED)"
                    + " values (4945000, 4945000, 4945000, 4945000, 3, 0)");
            // EX4945001 belongs to this unit and EX4945002 to unit 4945900; EX4945003 has no item
            // yet.
            st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID) values (4945001, 'EX4945001', 800000), (4945002, 'EX4945002', 4945900)");
            st.execute("insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID) values (4945000, 800000)");
            return null;
        });
        MultiReadDTO params = new MultiReadDTO();
        params.setBatch(new MultiReadScanBatch(4945000));
        List<String> codes = List.of("EX4945001", "EX4945002", "EX4945003");
        // Each batch entry becomes "validated toBeRagged errorMessage", joined with semicolons.
        java.util.function.Function<List<MultiReadDirectIssuePoolBatchContents>, String> answers = list -> list.stream()
                .map(i -> i.isValidatedOK() + " " + i.isToBeRagged() + " " + i.getErrorMessage()).collect(java.util.stream.Collectors.joining(";"));
        try {
            ScanMgr scanMgr = context.getBean(ScanMgr.class);
            // Usage mode 2 with the flag before null false: both existing codes are valid and to
            // be ragged, and the new one is valid.
            assertEquals("true true null;true true null;true false null", answers.apply(scanMgr.processIDCodes(-1, 4945000, 4945000, 4945000, 4945000, -1, -1,
                    -1, -1, null, -1, false, false, false, codes, true, false, true, false, null, 2, params)));
            // Mode 1 with that flag true: both existing codes are refused as IDCodeAlreadyExists,
            // and the new one is valid.
            assertEquals("false false IDCodeAlreadyExists;false false IDCodeAlreadyExists;true false null", answers.apply(scanMgr.processIDCodes(-1, 4945000,
                    4945000, 4945000, 4945000, -1, -1, -1, -1, null, -1, false, false, false, codes, true, false, true, true, null, 1, params)));
            // Mode 2 with the flag true, only the two existing codes: both valid and not to be
            // ragged.
            assertEquals("true false null;true false null", answers.apply(scanMgr.processIDCodes(-1, 4945000, 4945000, 4945000, 4945000, -1, -1, -1, -1,
                    null, -1, false, false, false, codes.subList(0, 2), true, false, true, true, null, 2, params)));
        } finally {
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
        }
        // One item per code, none with the old ids 4945001 or 4945002, and the line filled 3 of 3.
        // The batch keeps no contents (null). Each old item is a rag with an out of circulation
        // line with neither rag reason nor reason code, and a scan of transaction type 40 with
        // status code 40.
        assertEquals("EX4945001 EX4945002 EX4945003 0 3 null EX4945001:4945001:0:0:40 EX4945002:4945002:0:0:40", inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select listagg(PRIMARYID, ' ') within group (order by PRIMARYID), count(case when UNIQUEITEM_ID in (4945001, 4945002)"
                    + " then 1 end), (select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 4945000), (select listagg(IDCODE, ' ') within group"
                    + " (order by IDCODE) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = 4945000), (select listagg(R.PRIMARYID || ':' || O.UNIQUEITEM_ID"
                    + " || ':' || coalesce(O.RAGREASON_ID, 0) || ':' || coalesce(O.REASONCODE_ID, 0) || ':' || T.CODE, ' ') within group (order by R.PRIMARYID)"
                    + " from RAGGEDITEM R join OUTOFCIRCULATIONHISTORY O on O.RAGGEDITEM_ID = R.RAGGEDITEM_ID join SCAN S on S.UNIQUEITEM_LINK_ID = O.UNIQUEITEM_ID"
                    + " and S.TRANSACTIONTYPE_ID = 40 join STATUS T on T.STATUS_ID = S.STATUS_ID where R.PRIMARYID like 'EX49450%') from UNIQUEITEM where PRIMARYID like 'EX49450%'");
            rs.next();
            return rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getString(4) + " " + rs.getString(5);
        }));
    }

    /**
     * The multi-read issue to a customer's pool from unique stock (not direct, usage mode 1), with the customer's code label layout or a given one:
     * items received into stock are issued to the work order's customer (no debtor nor master account of its own); an item related to another
     * customer, an unknown code and an item issued already are refused, the refused item staying in stock.
     */
    @Test
    void multiReadIssueFromUniqueStockIssuesItemsInStockToTheWorkOrdersCustomer() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long inCirculation = ScanTestSession.status(con, "UI", "20");
                ScanTestSession.status(con, "UI", "10");
                ScanTestSession.stay(con, 1, 10);
                long open = workOrderStatuses(con);
                var st = con.createStatement();
                // The product, size, grade, stock room, location C1, customer, work order, line of
                // 3 and batch all take 4948000; customer 4948900 is the other customer.
                for (String sql : new String[] { "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (#, 'P#', 'Y')",
                        "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')", "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (#, 'G#', 9)",
                        "insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (#, 'SR#', 800000)",
                        "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'C1')",
                        "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (#, #, 'C#'), (4948900, 4948900, 'Other')",
                        "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, STATUS_ID) values (#, #, 800000, #, " + open + ")",
                        "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED) values (#, #, #, #, 3, 0)",
                        "insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID) values (#, 800000)" }) {
                    st.execute(sql.replace("#", "4948000"));
                }
                for (String code : new String[] { "MS4948001", "MS4948002", "MS4948004" }) {
                    // code.endsWith("2") passes 4948900 for MS4948002 and -1 for the others.
                    context.getBean(obvatia.bl.garment.StockRoomMgr.class).receiveItemIntoStockUniqueWhenNoPO(false, code, -1, 4948000, 4948000, 4948000, 4948000,
                            0, 0, -1, false, code.endsWith("2") ? 4948900 : -1, java.util.Map.of(4948000L, 1), false, null, null, null, null, -1, null, -1, null);
                }
                MultiReadDTO params = new MultiReadDTO();
                params.setBatch(new MultiReadScanBatch(4948000));
                // Each answer becomes "validated errorMessage", joined with semicolons.
                java.util.function.Function<List<MultiReadDirectIssuePoolBatchContents>, String> answers = list -> list.stream()
                        .map(i -> i.isValidatedOK() + " " + i.getErrorMessage()).collect(java.util.stream.Collectors.joining(";"));
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                // MS4948001 is issued, MS4948002 is refused as related to another customer, and
                // MS4948003 has no item.
                assertEquals("true null;false GarmentNOTRelatedToAnotherCust;false IDCodeDoesNotExist", answers.apply(scanMgr.processIDCodes(4948000, 4948000,
                        4948000, 4948000, 4948000, -1, -1, -1, -1, null, -1, false, false, false, List.of("MS4948001", "MS4948002", "MS4948003"), false, true, true,
                        true, null, 1, params)));
                // With label layout 4948000 given, MS4948004 is issued and MS4948001 is refused as
                // issued already.
                assertEquals("true null;false GarmentNOTAcceptedStatusIs", answers.apply(scanMgr.processIDCodes(4948000, 4948000, 4948000, 4948000, 4948000, -1,
                        -1, -1, -1, new obvatia.bl.garment.LabelLayout(4948000), -1, false, false, false, List.of("MS4948004", "MS4948001"), false, true, true, true,
                        null, 1, params)));
                var rs = st.executeQuery("select listagg(U.PRIMARYID || ' ' || case U.STATUS_ID when " + inCirculation + " then 'issued' else 'stock' end || ' '"
                        + " || nvl(U.CUSTOMER_ID, 0) || ' ' || nvl(F.STOCKROOMLOCATION_ID, 0), ';') within group (order by U.PRIMARYID), (select QUANTITYFILLED"
                        + " from WORKORDERLINE where WORKORDERLINE_ID = 4948000) from UNIQUEITEM U join UNIQUEITEMFIXEDINFO F on F.UNIQUEITEM_ID = U.UNIQUEITEM_ID"
                        + " where U.PRIMARYID like 'MS4948%'");
                rs.next();
                // MS4948001 and MS4948004 are issued to 4948000 with no location, and MS4948002 is
                // in stock at 4948000 with no customer. The line is filled 2.
                assertEquals("MS4948001 issued 4948000 0;MS4948002 stock 0 4948000;MS4948004 issued 4948000 0 2", rs.getString(1) + " " + rs.getInt(2));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** The work order statuses 10 to 40 that an issue moves its order through; the id of 10 (open). */
    private static long workOrderStatuses(java.sql.Connection con) throws Exception {
        // Each code gets its status id, and only open's is answered.
        long open = ScanTestSession.status(con, "WO", "10");
        for (String code : new String[] { "20", "30", "40" }) {
            ScanTestSession.status(con, "WO", code);
        }
        return open;
    }

    /**
     * The stays and statuses that the scans move items through (washes counted at the in-scan), washing process id of the product, and distribution
     * point id (of its department and delivery point id) of customer wearer id, which the wearer's employment id serves.
     */
    private static void scanSetUp(java.sql.Statement st, long id, long wearer, long product) throws Exception {
        // Each entry is split at character 2 into type and code: "OR40" gives type OR and code 40.
        for (String status : new String[] { "UI30", "UI70", "BN20", "BN24", "GD10", "OR40", "OR50", "OR60", "OR70" }) {
            ScanTestSession.status(st.getConnection(), status.substring(0, 2), status.substring(2));
        }
        // Stays of type 1 from 15 to 35, then stay 3/50.
        for (int nr : new int[] { 15, 20, 30, 31, 32, 33, 35 }) {
            ScanTestSession.stay(st.getConnection(), 1, nr);
        }
        ScanTestSession.stay(st.getConnection(), 3, 50);
        // The COUNTWASHESAT setting, stored with "S" and "I", is what counts washes at the
        // in-scan.
        ScanTestSession.setting("COUNTWASHESAT", "S", "I");
        // Department, delivery point and distribution point all take id and belong to customer
        // wearer; callers pass one id for customer and employment, as wearerAndStock makes them.
        st.execute("insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, ACTIVE) values (" + id + ", " + wearer + ", 1, 'Y')");
        st.execute("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (" + id + ", " + wearer + ", 'D" + id + "', 'Y')");
        st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER) values (" + id + ", " + id + ", " + id + ", 1)");
        // The employment is served by the new distribution point.
        st.execute("update WEAREREMPLOYMENT set DISTRIBUTIONPOINT_ID = " + id + " where WEAREREMPLOYMENT_ID = " + wearer);
        st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (" + id + ", 'W" + id + "')");
        // The product gets washing process id.
        st.execute("update PRODUCT set WASHINGPROCESS_ID = " + id + " where PRODUCT_ID = " + product);
    }

    /** Product id + 1 (passive stock, of product group id) received as 5 at location C1 of stock room id; the wearer employment id of customer id, its wearer inventory id of the product. */
    private static void wearerAndStock(java.sql.Statement st, long id, long product) throws Exception {
        for (String sql : new String[] {
                "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, ACTIVE, RECORDPASSIVESTOCK) values ($, 'P$', #, 'Y', 'Y')",
                "insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER) values ($, #, 1)",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (#, 'F#')",
                "insert into REASONCODE (REASONCODE_ID, CODE) values (#, 'R#')",
                "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (#, 'G#', 9)",
                "insert into STOCKROOM (STOCKROOM_ID, CODE, MANAGEDBYBU_ID) values (#, 'SR#', 800000)",
                "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (#, #, 'C1')",
                "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (#, #, 'C#')",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID) values (#, #)",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (#, #)",
                "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY,"
                        + " CIRCINVENTORY, DATEACTIVE, DATEINACTIVE) values (#, #, " + product + ", #, #, 2, 0, DATE '2026-01-01', DATE '2099-12-31')" }) {
            // "$" is replaced by id + 1 and "#" by id. For id 4820000, product 4820001 gets
            // product group 4820000, and size, grade, stock room, location C1, customer, wearer,
            // employment and inventory are all 4820000.
            st.execute(sql.replace("$", String.valueOf(id + 1)).replace("#", String.valueOf(id)));
        }
        // Receives 5 of product id + 1 at location id; the inventory of product starts at maximum
        // 2 with none in circulation.
        context.getBean(obvatia.bl.garment.StockRoomMgr.class).receiveItemIntoStockNonUniqueWhenNoPO(id, id + 1, id, id, 0, 0, id, false, -1,
                java.util.Map.of(id, 5), null, -1, false, null);
    }

    /** The stock of product id + 1 in stock room id as the issue is given it: 2 of its reservation's quantity. */
    private static List<obvatia.bl.garment.StockReservationPerGrade> twoFromStock(long id) throws Exception {
        // Reservations per grade of product id + 1 in stock room id.
        var reservations = context.getBean(obvatia.bl.garment.StockRoomMgr.class).getMixedStockReservationsPerGrade(id, id + 1, id, false, false, -1, 9, -1,
                false, -1);
        // The issue takes from the first reservation the quantity ordered on it, 2.
        reservations.get(0).setQtyNonUniqueOrdered(2);
        return reservations;
    }

    /** Wearer inventory id has the 2 garments issued; the reservation of product id + 1 and its location id have 3 of the 5 left. */
    private static void assertTwoIssued(java.sql.Statement st, long id) throws Exception {
        var rs = st.executeQuery("select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = " + id);
        rs.next();
        // 0 + 2 = 2 in circulation.
        assertEquals(2, rs.getInt(1));
        rs = st.executeQuery("select srg.QTYNONUNIQUE, sq.QTYNONUNIQUE from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg"
                + " where srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID and sq.STOCKROOMLOCATION_ID = " + id);
        rs.next();
        // 5 - 2 = 3 on the reservation and on location id.
        assertEquals("3 3", rs.getInt(1) + " " + rs.getInt(2));
    }

    /** A non-unique issue from stock to a wearer without a work order: the wearer has the garments, the stock and its location lose them. */
    @Test
    void nonUniqueIssueFromStockWithoutAWorkOrderLeavesTheStockForTheWearer() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // Wearer and 5 on stock for 4820000, with product 4820001.
                wearerAndStock(st, 4820000, 4820001);

                // Issues 2 without a work order from the reservations of twoFromStock.
                context.getBean(ScanMgr.class).issueNonPoolItemFromStock(20260101L, -1, 4820000, 800000, false, 4820000, -1, 4820000, 0, 20260101L, -1, -1,
                        false, false, false, true, false, null, null, 2, null, null, -1, -1, twoFromStock(4820000), false, 0.0, false, -1, null, null, null, false,
                        false, null, -1, -1, -1, -1, null, null);

                assertTwoIssued(st, 4820000);
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** A non-unique issue from stock asked free of charge books its issue history free of charge (status 1), not to be invoiced. */
    @Test
    void nonUniqueIssueFreeOfChargeIsBookedFreeOfCharge() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                wearerAndStock(st, 5013000, 5013001);

                // The same call as in the previous test, except that the flag after the two -1
                // values is true here.
                context.getBean(ScanMgr.class).issueNonPoolItemFromStock(20260101L, -1, 5013000, 800000, false, 5013000, -1, 5013000, 0, 20260101L, -1, -1,
                        true, false, false, true, false, null, null, 2, null, null, -1, -1, twoFromStock(5013000), false, 0.0, false, -1, null, null, null, false,
                        false, null, -1, -1, -1, -1, null, null);

                var rs = st.executeQuery("select listagg(ISSUESTATUS || ' ' || QUANTITY, ',') within group (order by ISSUEHISTORY_ID) from ISSUEHISTORY"
                        + " where WEAREREMPLOYMENT_ID = 5013000");
                rs.next();
                // One issue history with status 1 and quantity 2.
                assertEquals("1 2", rs.getString(1));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** A non-unique substitute issued on a work order line from its stock is taken from the stock once. */
    @Test
    void substituteIssuedOnAWorkOrderLineIsTakenFromStockOnce() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long open = workOrderStatuses(con);
                var st = con.createStatement();
                // With 4820100 as the inventory's product, the wearer's inventory is of product
                // 4820100, while the stock received is of 4820101.
                wearerAndStock(st, 4820100, 4820100);
                for (String sql : new String[] {
                        "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (#, 'P#', 'Y')",
                        "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, REASONCODE_ID, STATUS_ID)"
                                + " values (#, #, 800000, #, #, #, " + open + ")",
                        "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED,"
                                + " QUANTITYFILLED) values (#, #, #, #, #, 2, 0)" }) {
                    // Product 4820100, ordered on the line, has no stock of its own.
                    st.execute(sql.replace("#", "4820100"));
                }
                var productMgr = context.getBean(obvatia.bl.product.ProductMgr.class);
                // The first substitute of product 4820100 and the first substitute size of
                // 4820101. Both are passed to the issue with 2 from the stock of 4820101.
                var substProduct = productMgr.getAllSubstituteProducts(4820100, 4820100, false).get(0);
                var substSize = productMgr.getAllSubstituteSizes(4820101, -1, false).get(0);

                context.getBean(ScanMgr.class).issueNonPoolItemFromStockWO(20260101L, -1, 4820100, 4820100, 4820100, 4820100, 800000, false, 4820100, -1,
                        4820100, 0, 20260101L, -1, -1, false, false, false, true, false, null, null, 2, null, null, -1, -1, false, false, 0.0, false, -1, null,
                        substProduct, substSize, twoFromStock(4820100), false, false, 0, -1, null, 0, -1, -1, null, null, -1, false, -1, null, 0, null);

                // Inventory 4820100 gets 2, and the stock loses 2 once: 3 3.
                assertTwoIssued(st, 4820100);
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void garmentIssuedOnAReplacementLineOfAnotherSizeLowersTheMaximumOfTheOldLine() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // completed is looked up again for code 30 after workOrderStatuses registered it.
                long open = workOrderStatuses(con), completed = ScanTestSession.status(con, "WO", "30");
                ScanTestSession.status(con, "UI", "20");
                var st = con.createStatement();
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (4560000, 'RP456')");
                st.execute("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4560000, 'RP')");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (4560000, 'RP')");
                st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (4560000, 'RP', 1)");
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4560000, 4560000, 'Replaced')");
                st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID) values (4560000, 4560000)");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (4560000, 4560000)");
                // the replacement of size 1 by size 2 as the replacement procedure stores it: the new line, the work order line naming the old one
                st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY)"
                        + " values (4560001, 4560000, 4560000, 4560001, 2, 2), (4560002, 4560000, 4560000, 4560002, 1, 0)");
                // ACTIVATEREPLACEMENTFLAG 2 on the order, and the line names old inventory 4560001
                // with REPLACEOPTION 1.
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, REASONCODE_ID, STATUS_ID,"
                        + " ACTIVATEREPLACEMENTFLAG) values (4560000, 4560000, 800000, 4560000, 4560000, 4560000, " + open + ", 2)");
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED,"
                        + " QUANTITYFILLED, OLDWEARERINVENTORY_ID, REPLACEOPTION) values (4560000, 4560000, 4560000, 4560002, 4560000, 1, 0, 4560001, 1)");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) values (4560000, 'RP-456', 800000, 4560000, 4560002, 0)");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (4560000)");

                List<Object> result = context.getBean(ScanMgr.class).issueNonPoolItemFromStockWO(20260101L, -1, 4560002, 4560000, 4560000, 4560000, 800000, true,
                        4560000, -1, 4560000, 0, 20260101L, -1, -1, false, false, false, true, true, List.of(1), "RP-456", 1, null, null, -1, -1, false, false, 0.0,
                        false, -1, null, null, null, null, false, false, 0, -1, null, 0, -1, -1, null, null, -1, false, -1, null, 0, null);

                // the line is filled and its order completed; the new line has the garment, the old one none to keep and all its circulation to return
                assertEquals(completed, result.get(0));
                var rs = st.executeQuery("select L.QUANTITYFILLED, L.COMPLETIONDATE, W.STATUS_ID, N.CIRCINVENTORY, O.MAXINVENTORY, O.QTYTOBERETURNEDDECREASEMAX from WORKORDERLINE L"
                        + " join WORKORDER W on W.WORKORDER_ID = L.WORKORDER_ID join WEARERINVENTORY N on N.WEARERINVENTORY_ID = 4560002"
                        + " join WEARERINVENTORY O on O.WEARERINVENTORY_ID = L.OLDWEARERINVENTORY_ID where L.WORKORDERLINE_ID = 4560000");
                rs.next();
                // 1 of 1 filled, with a completion date set.
                assertEquals(1, rs.getInt(1));
                assertTrue(rs.getTimestamp(2) != null);
                assertEquals(completed, rs.getLong(3));
                // New inventory circulation 0 + 1 = 1. The old inventory's maximum goes from 2 to
                // 0, and its 2 in circulation are to be returned.
                assertEquals("1 0 2", rs.getInt(4) + " " + rs.getInt(5) + " " + rs.getInt(6));

                // a replacement line ordering more than the old line has (1): 2 of 3 issued, the old line has no more to return than its 1
                st.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER) values (4710000, 4560000, 4710000)");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (4710000, 4710000)");
                st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY)"
                        + " values (4710001, 4710000, 4560000, 4710001, 1, 1), (4710002, 4710000, 4560000, 4710002, 3, 0)");
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, REASONCODE_ID, STATUS_ID,"
                        + " ACTIVATEREPLACEMENTFLAG) values (4710000, 4710000, 800000, 4560000, 4710000, 4560000, " + open + ", 2)");
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, QUANTITYORDERED,"
                        + " QUANTITYFILLED, OLDWEARERINVENTORY_ID, REPLACEOPTION) values (4710000, 4710000, 4560000, 4710002, 4560000, 3, 0, 4710001, 1)");
                for (int i = 1; i <= 2; i++) {
                    st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, PRODUCT_ID, SIZEDEFINITION_ID, POOLITEM) values (471000" + i + ", 'RP-471-" + i + "', 800000, 4560000, 4710002, 0)");
                    st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (471000" + i + ")");
                    context.getBean(ScanMgr.class).issueNonPoolItemFromStockWO(20260101L, -1, 4710002, 4710000, 4710000, 4710000, 800000, true,
                            4560000, -1, 4560000, 0, 20260101L, -1, -1, false, false, false, true, true, List.of(1), "RP-471-" + i, 1, null, null, -1, -1, false, false, 0.0,
                            false, -1, null, null, null, null, false, false, 0, -1, null, 0, -1, -1, null, null, -1, false, -1, null, 0, null);
                }
                rs = st.executeQuery("select L.QUANTITYFILLED, L.COMPLETIONDATE, O.MAXINVENTORY, O.QTYTOBERETURNEDDECREASEMAX from WORKORDERLINE L"
                        + " join WEARERINVENTORY O on O.WEARERINVENTORY_ID = L.OLDWEARERINVENTORY_ID where L.WORKORDERLINE_ID = 4710000");
                rs.next();
                // Filled 2 of 3, so no completion date. The old maximum goes from 1 to 0, and the
                // quantity to return stays at the old 1 in circulation, though 2 were issued.
                assertEquals("2 null 0 1", rs.getInt(1) + " " + rs.getTimestamp(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void theQuitMatsAreTheCustomersItemsOfTheLineFlaggedSinceTheDate() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // Items 860201 and 860202 belong to customer 860200 and 860203 to customer 860299, all
            // of product, size and finishing method 860200.
            st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values "
                    + "(860201, 'QM-1', 860200, 860200, 860200, 860200), (860202, 'QM-2', 860200, 860200, 860200, 860200), (860203, 'QM-3', 860299, 860200, 860200, 860200)");
            // 860201 and 860203 are flagged after the cut-off date used below, and 860202 before
            // it.
            st.execute("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE) values (860201, 1, date '2026-06-01'), (860202, 1, date '2025-01-01'), "
                    + "(860203, 1, date '2026-06-01')");
            return null;
        });
        // Converts the cut-off date to the long date form that ScanMgr takes.
        long since = obvatia.util.ABSDateUtils.fromDateToLong(java.sql.Date.valueOf("2026-01-01"));
        // Only 860201 counts: the right customer and a flag starting after the cut-off.
        assertEquals(1, context.getBean(ScanMgr.class).countUniqueItemFlagForQuitMat(860200, since, 860200, 860200, -1));
    }

    @Test
    void garmentsLockedByAnotherProcessAreLeftOutOfTheReturnToStock() throws Exception {
        // Both garments are stored in their own transaction before the lock is taken.
        inTransaction(con -> con.createStatement().executeUpdate("insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, TIMESTAMP) values "
                + "(850401, current_timestamp), (850402, current_timestamp)"));
        // locked tells the test that the row is held; released tells the other thread to let it
        // go.
        java.util.concurrent.CountDownLatch locked = new java.util.concurrent.CountDownLatch(1), released = new java.util.concurrent.CountDownLatch(1);
        var otherProcess = java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> inTransaction(con -> {
            // With autocommit off, the "for update" lock stays held until the rollback.
            con.setAutoCommit(false);
            con.createStatement().executeQuery("select 1 from NONUNIQUEITEM where NONUNIQUEITEM_ID = 850402 for update").next();
            locked.countDown();
            // Holds the lock until the test counts released down in its finally block.
            released.await();
            // The rollback releases the lock and leaves the row unchanged.
            con.rollback();
            con.setAutoCommit(true);
            return null;
        }));
        // Waits until the row is locked, so the return to stock runs into the lock.
        locked.await();
        ReturnToStockNonUIPO dto = new ReturnToStockNonUIPO();
        NonUniqueItem free = new NonUniqueItem(850401), busy = new NonUniqueItem(850402);
        // The sequence numbers 1 and 2 name the garments in the warning, as in "id = 2" below.
        free.setSequenceNumber((byte) 1);
        busy.setSequenceNumber((byte) 2);
        dto.setNonUniqueItems(new java.util.ArrayList<>(List.of(free, busy)));
        try {
            // The return does not wait for the lock; it throws a warning that lists the locked
            // garment.
            ServerArchipelException warning = assertThrows(ServerArchipelException.class,
                    () -> context.getBean(ScanMgr.class).returnToStockNonUniqueItemNoWait(dto));
            assertTrue(warning.getDetailMessage().contains("id = 2 are locked by another process"), warning.getDetailMessage());
        } finally {
            // Released in finally so the other thread ends even if an assertion failed; get waits
            // for it and rethrows its failure.
            released.countDown();
            otherProcess.get();
        }
        // the free garment went back to stock, the locked one waits
        assertEquals(1, count("select count(*) from NONUNIQUEITEM where NONUNIQUEITEM_ID in (850401, 850402)"));
    }


    /**
     * The client's lookup of an item in stock to rag it answers the item with its product's colour, fabric and washing process, its stock room
     * location and grade; ragged as the client then rags it, the item leaves the stock as a rag (a ragged item with its out of circulation line of
     * the rag reason, no more item). An item whose product has none of them is not found (the lookup loads them unconditionally).
     */
    @Test
    void itemInStockIsFoundWithItsProductsColourFabricAndWashingProcessAndRagged() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // ragStock makes RG4944001, whose product has colour, fabric and washing process,
                // and RG4944002, whose product has none.
                ragStock(con, 4944000);
                // The lookup for a rag from stock answers the item with its product's colour,
                // fabric and washing process loaded.
                UniqueItem ui = (UniqueItem) context.getBean(ScanMgr.class).getUniqueItemForRagFromStock("RG4944001");
                var fixed = ui.getUniqueItemFixedInfo();
                // Colour, fabric and washing process codes of id 4944000, location C1 of stock
                // room SR4944000, and grade G4944000.
                assertEquals("C4944000 F4944000 W4944000 C1 SR4944000 G4944000", ui.getProduct().getColor().getCode() + " " + ui.getProduct().getFabric().getCode()
                        + " " + ui.getProduct().getWashingProcess().getCode() + " " + fixed.getStockRoomLocation().getLocationCode() + " "
                        + fixed.getStockRoomLocation().getStockRoom().getCode() + " " + fixed.getQualityGrade().getCode());
                // RG4944002's product has none of them, so the lookup answers null.
                assertEquals(null, context.getBean(ScanMgr.class).getUniqueItemForRagFromStock("RG4944002"));

                // Rags the looked-up item with rag reason and reason code 4944000.
                context.getBean(ScanMgr.class).ragUniqueItemFromStock(false, ui, new RagReason(4944000), false, false, new obvatia.bl.garment.ReasonCode(4944000));
                // Product 4944001, rag reason and reason code 4944000, and no item left with the
                // code.
                assertEquals("4944001 4944000 4944000 0", ragged(con, "RG4944001"));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * Two garments issued to the wearer, looked up as the client looks up an item to return to stock or rag (with its wearer inventory): the
     * ragged one names the wearer's customer, under whom the replacement of a ragged garment finds it; the other is returned to stock (status,
     * stay and location of stock, off the wearer); each leaves the wearer inventory's circulation.
     */
    @Test
    void wearersGarmentIsFoundAndRaggedOutOfItsInventorysCirculation() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                ScanTestSession.status(con, "UI", "20");
                // The in-stock status and stay 1/10 are kept to check the garment returned to
                // stock.
                long inStock = ScanTestSession.status(con, "UI", "10");
                ScanTestSession.status(con, "UI", "40");
                long stockStay = ScanTestSession.stay(con, 1, 10);
                ScanTestSession.stay(con, 1, 20);
                var st = con.createStatement();
                wearerAndStock(st, 4953000, 4953001);
                // The customer gets currency 4953000 with 2 decimals.
                st.execute("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (4953000, 'E53', 2)");
                st.execute("update CUSTOMER set CURRENCY_ID = 4953000 where CUSTOMER_ID = 4953000");
                st.execute("insert into RAGREASON (RAGREASON_ID, CODE, ACTIVE) values (4953000, 'WORN', 'Y')");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                for (String code : new String[] { "W4953001", "W4953002" }) {
                    // W4953001 and W4953002 are issued directly, 1 each, bringing circulation from
                    // 0 to 2.
                    scanMgr.issueNonPoolItemDirect(20260101L, -1, 4953000, 800000, true, 4953000, -1, 4953000, 0, -1, -1, -1, false, false, false, false,
                            code, 1, null, null, -1, -1, false, 0.0, false, -1, null, null, null, null, false, null, 4953000, 4953000, -1, null, -1, null);
                }
                var dto = new obvatia.dto.scan.DTOUniqueItemReturnToStock();
                dto.setUniqueItem((UniqueItem) scanMgr.getUniqueItemForReturnToStock("W4953001"));
                var inventory = ((UniqueItemNonPool) dto.getUniqueItem()).getWearerInventory();
                // The looked-up item carries its inventory 4953000 with maximum 2 from
                // wearerAndStock.
                assertEquals("4953000 2", inventory.getID() + " " + inventory.getMaxInventory());

                scanMgr.ragUniqueItem(dto, new RagReason(4953000));
                var rs = st.executeQuery("select R.RELATEDCUSTOMER_ID, R.WEAREREMPLOYMENT_ID, (select CIRCINVENTORY from WEARERINVENTORY where WEARERINVENTORY_ID = 4953000)"
                        + " from RAGGEDITEM R where R.PRIMARYID = 'W4953001'");
                rs.next();
                // The rag names customer 4953000 and employment 4953000, and circulation drops
                // from 2 to 1.
                assertEquals("4953000 4953000 1", rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getInt(3));
                // The rag is found under customer 4953000 with the same employment.
                assertEquals(rs.getLong(2), context.getBean(obvatia.dal.scan.PDRaggedItem.class).getRaggedItemForCustomer("W4953001", 4953000).getWearerEmployment().getID());

                // the other garment returned to stock as the client returns it: off the wearer, out of the inventory's circulation, in stock
                var uipo = new ReturnToStockUIPO();
                uipo.setUniqueItem((UniqueItem) scanMgr.getUniqueItemForReturnToStock("W4953002"));
                // Location 4953000 is set on the item before it is returned to stock.
                uipo.getUniqueItem().getUniqueItemFixedInfo().setStockRoomLocation(new obvatia.bl.garment.StockRoomLocation(4953000));
                scanMgr.returnToStockUniqueItem(uipo, 2);
                rs = st.executeQuery("select U.STATUS_ID, U.STAY_ID, U.POOLITEM, F.STOCKROOMLOCATION_ID, N.WEARERINVENTORY_ID, (select CIRCINVENTORY from WEARERINVENTORY"
                        + " where WEARERINVENTORY_ID = 4953000) from UNIQUEITEM U join UNIQUEITEMFIXEDINFO F on F.UNIQUEITEM_ID = U.UNIQUEITEM_ID"
                        + " left join UNIQUEITEMNONPOOL N on N.UNIQUEITEM_ID = U.UNIQUEITEM_ID where U.PRIMARYID = 'W4953002'");
                rs.next();
                // In-stock status and stay, POOLITEM 2 and location 4953000. There is no inventory
                // row (getLong 0), and circulation goes from 1 to 0.
                assertEquals(inStock + " " + stockStay + " 2 4953000 0 0", rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getInt(3) + " " + rs.getLong(4) + " "
                        + rs.getLong(5) + " " + rs.getInt(6));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** The stock correction's rag of an item in stock rags it with the rag reason and reason code; one whose product has no colour, fabric and washing process is refused and stays in stock. */
    @Test
    void stockCorrectionRagsTheItemInStock() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // RG4944101 has a product with colour, fabric and washing process; RG4944102 has
                // one without.
                long inStock = ragStock(con, 4944100);
                // The correction rags the item with rag reason and reason code 4944100.
                context.getBean(ScanMgr.class).ragUniqueItemFromStockCorrection("RG4944101", new RagReason(4944100), new obvatia.bl.garment.ReasonCode(4944100));
                // Product 4944101, rag reason and reason code 4944100, and no item left with the
                // code.
                assertEquals("4944101 4944100 4944100 0", ragged(con, "RG4944101"));
                // RG4944102's product lacks colour, fabric and washing process, so the rag throws.
                assertThrows(ServerArchipelException.class, () -> context.getBean(ScanMgr.class).ragUniqueItemFromStockCorrection("RG4944102",
                        new RagReason(4944100), new obvatia.bl.garment.ReasonCode(4944100)));
                var rs = con.createStatement().executeQuery("select U.STATUS_ID, F.STOCKROOMLOCATION_ID from UNIQUEITEM U join UNIQUEITEMFIXEDINFO F"
                        + " on F.UNIQUEITEM_ID = U.UNIQUEITEM_ID where U.PRIMARYID = 'RG4944102'");
                rs.next();
                // Still the in-stock status, at location 4944100.
                assertEquals(inStock + " 4944100", rs.getLong(1) + " " + rs.getLong(2));
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /**
     * Items RG(id + 1) of product id + 1 with colour, fabric and washing process id, and RG(id + 2) of product id + 2 without, received into
     * stock room id at location id in grade id; rag reason id. The status id of items in stock.
     */
    private static long ragStock(java.sql.Connection con, long id) throws Exception {
        // Registers the in-stock status, status 40 and stay 1/10; the in-stock id is answered at
        // the end.
        long inStock = ScanTestSession.status(con, "UI", "10");
        ScanTestSession.status(con, "UI", "40");
        ScanTestSession.stay(con, 1, 10);
        var st = con.createStatement();
        // Gives product id + 1 and the grade, location and stock room id.
        wearerAndStock(st, id, id + 1);
        st.execute("insert into COLOR (COLOR_ID, CODE) values (" + id + ", 'C" + id + "')");
        st.execute("insert into FABRIC (FABRIC_ID, CODE) values (" + id + ", 'F" + id + "')");
        st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (" + id + ", 'W" + id + "')");
        // Only product id + 1 gets colour, fabric and washing process id.
        st.execute("update PRODUCT set COLOR_ID = " + id + ", FABRIC_ID = " + id + ", WASHINGPROCESS_ID = " + id + " where PRODUCT_ID = " + (id + 1));
        // Product id + 2 has none of them.
        st.execute("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (" + (id + 2) + ", 'P" + (id + 2) + "', 'Y')");
        st.execute("insert into RAGREASON (RAGREASON_ID, CODE, ACTIVE) values (" + id + ", 'WORN', 'Y')");
        // Each item is received as RG followed by its product id, e.g. RG4944001, at location id
        // in grade id.
        for (long product : new long[] { id + 1, id + 2 }) {
            context.getBean(obvatia.bl.garment.StockRoomMgr.class).receiveItemIntoStockUniqueWhenNoPO(false, "RG" + product, -1, id, product, id, id, 0, 0,
                    id, false, -1, java.util.Map.of(id, 1), false, null, null, null, null, -1, null, -1, null);
        }
        return inStock;
    }

    /** The ragged item of the ID code (product, rag reason and reason code of its out of circulation line) and the number of items left with it. */
    private static String ragged(java.sql.Connection con, String idCode) throws Exception {
        // Joins the rag to its out of circulation line and counts the items that still have the
        // code; only the first row is read.
        var rs = con.createStatement().executeQuery("select R.PRODUCTLINK_ID, O.RAGREASON_ID, O.REASONCODE_ID, (select count(*) from UNIQUEITEM where PRIMARYID = '"
                + idCode + "') from RAGGEDITEM R join OUTOFCIRCULATIONHISTORY O on O.RAGGEDITEM_ID = R.RAGGEDITEM_ID where R.PRIMARYID = '" + idCode + "'");
        rs.next();
        return rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getLong(3) + " " + rs.getInt(4);
    }

    /** A sort box created for a customer, product and size (PDBundleSortBox.create) is stored with them, and found by them without an item. */
    @Test
    void bundleSortBoxCreatedForACustomerProductAndSizeIsFoundByThem() throws Exception {
        inTransaction(con -> {
            BundleSortBox box = new BundleSortBox();
            box.setCustomer(new obvatia.bl.customer.Customer(5022000));
            box.setProduct(new obvatia.bl.product.Product(5022001));
            box.setSizeDefinition(new obvatia.bl.product.SizeDefinition(5022002));
            // create answers the new box's id, used for the contents row and the checks.
            long boxID = context.getBean(obvatia.dal.scan.PDBundleSortBox.class).create(box);
            // Item 5022003 is placed in the new box.
            con.createStatement().execute("insert into BUNDLESORTBOXCONTENTS (BUNDLESORTBOX_ID, UNIQUEITEM_ID) values (" + boxID + ", 5022003)");
            var rs = con.createStatement().executeQuery("select CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID from BUNDLESORTBOX where BUNDLESORTBOX_ID = " + boxID);
            rs.next();
            assertEquals("5022000 5022001 5022002", rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getLong(3));
            // Found by product 5022001, size 5022002 and customer 5022000, with -1 as the first
            // argument.
            BundleSortBox found = context.getBean(ScanMgr.class).getBundleSortBoxWithContents(-1, 5022001, 5022002, 5022000);
            assertEquals(boxID, found.getID());
            assertEquals(5022000, found.getCustomer().getID());
            // The contents' ids hold only the row inserted above.
            assertEquals(List.of(5022003L), found.getAllBundleSortBoxContents().stream().map(BundleSortBoxContents::getID).toList());
            return null;
        });
    }

    /** A sort box without customer, as the bundle sort stores it for items of no customer, is found by its product and size with customer -1. */
    @Test
    void bundleSortBoxOfNoCustomerIsFoundWithCustomerMinusOne() throws Exception {
        inTransaction(con -> {
            // NUMBEROFITEMS 1 and a null customer.
            con.createStatement().execute("insert into BUNDLESORTBOX (BUNDLESORTBOX_ID, NUMBEROFITEMS, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID) values (5022010, 1, 5022011, 5022012, null)");
            con.createStatement().execute("insert into BUNDLESORTBOXCONTENTS (BUNDLESORTBOX_ID, UNIQUEITEM_ID) values (5022010, 5022013)");
            // Passing -1 as the customer finds the box whose customer is null.
            BundleSortBox found = context.getBean(ScanMgr.class).getBundleSortBoxWithContents(-1, 5022011, 5022012, -1);
            assertEquals(5022010, found.getID());
            assertEquals(1, found.getNumberOfItems());
            return null;
        });
    }
}
