package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.session.ServerSessionMgr;

import org.junit.jupiter.api.Test;

/** The item that a client scans to return it to stock or rag it, as ScanMgr looks it up. */
class ReturnToStockOrRagProcessTest extends AbsServerTestBase {

    @Test
    void scannedItemIsFoundWithItsDetailsAndAnUnknownCodeIsRefused() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) values (800060, 'RS-800060', 800000, 1)");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, NUMBEROFISSUES) values (800060, 3)");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                UniqueItem item = (UniqueItem) scanMgr.getUniqueItemForReturnToStock("RS-800060");
                assertEquals(800060, item.getID());
                assertTrue(item instanceof UniqueItemPool);
                assertEquals(3, item.getUniqueItemFixedInfo().getNumberOfIssues());
                assertThrows(ScanException.class, () -> scanMgr.getUniqueItemForReturnToStock("RS-UNKNOWN"));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void itemOnAPackingNoteInProgressIsRefused() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long inProgress = ScanTestSession.status(con, "PN", "10");
                var st = con.createStatement();
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM) values (800061, 'RS-800061', 800000, 1)");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (800061)");
                st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID) values (800061, 861, " + inProgress + ")");
                st.execute("insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, UNIQUEITEM_LINK_ID) values (800061, 800061, 800061)");
                ScanException refused = assertThrows(ScanException.class, () -> context.getBean(ScanMgr.class).getUniqueItemForReturnToStock("RS-800061"));
                assertTrue(refused.getMessage().contains("861"), refused.getMessage());
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
