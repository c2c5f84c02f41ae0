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

    private static long issue(int quantity) throws Exception {
        return context.getBean(ScanMgr.class).issueStockDelivery(800130, 800130, 800130, 800130, null, quantity, false, null, null, false, -1, -1, null, 0, null);
    }

    @Test
    void issuedQuantitiesFillTheLineAndCompleteTheWorkOrder() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long open = ScanTestSession.status(con, "WO", "10");
                long inProgress = ScanTestSession.status(con, "WO", "20");
                long completed = ScanTestSession.status(con, "WO", "30");
                long cancelled = ScanTestSession.status(con, "WO", "40");
                var st = con.createStatement();
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (800130, 'IS130', 'N')");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE) values (800130, 'STOCKDEL')");
                st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (800130, 'G130', 9)");
                st.execute("insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID, REASONCODE_ID) values (800130, 800130, 800000, "
                        + open + ", 800130)");
                st.execute("insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, REASONCODE_ID, QUANTITYORDERED, QUANTITYFILLED)"
                        + " values (800130, 800130, 800130, 800130, 5, 0)");

                assertEquals(inProgress, issue(3));
                assertEquals(completed, issue(2));
                var rs = st.executeQuery("select QUANTITYFILLED, COMPLETIONDATE from WORKORDERLINE where WORKORDERLINE_ID = 800130");
                rs.next();
                assertEquals(5, rs.getInt(1));

                // nothing is issued on a cancelled work order
                st.execute("update WORKORDER set STATUS_ID = " + cancelled + " where WORKORDER_ID = 800130");
                assertThrows(ServerArchipelException.class, () -> issue(1));
                rs = st.executeQuery("select QUANTITYFILLED from WORKORDERLINE where WORKORDERLINE_ID = 800130");
                rs.next();
                assertEquals(5, rs.getInt(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
    /** A unique item issued on a line from its received purchase order counts once on the order line; its stock history is of the order. */
    @Test
    void aUniqueItemIssuedFromItsPurchaseOrderIsReceivedOnce() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long open = ScanTestSession.status(con, "WO", "10");
                for (String code : new String[] { "20", "30", "40" }) {
                    ScanTestSession.status(con, "WO", code);
                }
                ScanTestSession.status(con, "UI", "35");
                ScanTestSession.stay(con, 1, 26);
                var st = con.createStatement();
                for (String sql : new String[] {
                        "insert into PRODUCT (PRODUCT_ID, CODE, RECORDPASSIVESTOCK) values (4690100, 'R46P', 'Y')",
                        "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4690100, 'R46S')",
                        "insert into REASONCODE (REASONCODE_ID, CODE) values (4690100, 'R46RC')",
                        "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, PRIORITY) values (4690100, 'R46G', 9)",
                        "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, BUSINESSUNIT_ID, PURCHASEORDERTYPE) values (4690100, 4690100, 800000, 0)",
                        "insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED,"
                                + " QUANTITYRECEIVED, QUANTITYCANCELLED) values (4690100, 4690100, 4690100, 4690100, 2, 0, 0)",
                        "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, STATUS_ID) values (4690100, 4690100, 800000, " + open + ")",
                        "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, REQUESTEDGRADE_ID, PURCHASEORDERLINE_ID,"
                                + " QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED) values (4690100, 4690100, 4690100, 4690100, 4690100, 4690100, 2, 0, 0)",
                        "insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, BUSINESSUNIT_ID) values (4690100, 'R46X1', 4690100, 4690100, 800000)",
                        "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, QUALITYGRADE_ID, LASTONSTOCKDATE, DAYSINSTOCKPREVIOUS) values (4690100, 4690100, DATE '2026-01-01', 0)" }) {
                    st.execute(sql);
                }

                context.getBean(ScanMgr.class).issueStockDelivery(4690100, 4690100, 4690100, 4690100, "R46X1", 1, true, null, null, false, -1, -1, null, 0, null);
                var rs = st.executeQuery("select QUANTITYRECEIVED from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = 4690100");
                rs.next();
                assertEquals(1, rs.getInt(1));
                assertTrue(context.getBean(StockRoomMgr.class).existTransForExportKardexShuttle(4690100));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
