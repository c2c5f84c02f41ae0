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

    /** A line: customer, work order, laundry owned, product, size, state, quantity, order type and correction quantity at their fields. */
    private static String line(String laundryOwned, String product, String size, int orderType, int correction) {
        return "0;1;2;3;" + laundryOwned + ";" + product + ";6;" + size + ";N;0;10;11;12;" + orderType + ";" + correction;
    }

    @Test
    void stockCorrectionSetsTheCountedStockOfTheNewGrade() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (800070, 'SH70')");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (800070, 'SH-M')");
                st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, ACTIVE) values (800070, 800070, 'Y')");
                st.execute("insert into REASONCODE (REASONCODE_ID, CODE, PURPOSE) values (800070, 'SHUTTLE', 'IMPORTSHUTTLE')");
                st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (800070, 'SR70', 'Shuttle room')");
                st.execute("insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY) values (800000, 800070, 1)");
                st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (800070, 800070, 'A1')");
                st.execute("insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT, PRIORITY) select 800070, 'NEW', 'Y', 1 from DUAL"
                        + " where not exists (select 1 from QUALITYGRADE where NEWGARMENT = 'Y')");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);

                // a count of 4 where there was none: the stock becomes 4
                assertNull(scanMgr.parseAndProcessShuttleImportLine(800000, line("J", "SH70", "SH-M", 5, 4)).getWarningMessage());
                var rs = st.executeQuery("select sum(SRPG.QTYNONUNIQUE) from STOCKRESERVATIONPERGRADE SRPG join STOCKDEFINITIONPERITEM SDI"
                        + " on SDI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID where SDI.STOCKROOM_ID = 800070 and SDI.PRODUCT_LINK_ID = 800070");
                rs.next();
                assertEquals(4, rs.getInt(1));
                // the same count again changes nothing and says so
                assertNotNull(scanMgr.parseAndProcessShuttleImportLine(800000, line("J", "SH70", "SH-M", 5, 4)).getWarningMessage());

                // lines that cannot be processed: an unknown order type, owner or product
                assertThrows(ServerArchipelException.class, () -> scanMgr.parseAndProcessShuttleImportLine(800000, line("J", "SH70", "SH-M", 9, 4)));
                assertThrows(ServerArchipelException.class, () -> scanMgr.parseAndProcessShuttleImportLine(800000, line("X", "SH70", "SH-M", 5, 4)));
                assertThrows(ServerArchipelException.class, () -> scanMgr.parseAndProcessShuttleImportLine(800000, line("J", "NO-SUCH", "SH-M", 5, 4)));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
