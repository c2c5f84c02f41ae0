package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.AbsServerTestBase;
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
}
