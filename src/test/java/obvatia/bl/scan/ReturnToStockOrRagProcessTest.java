package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.session.ServerSessionMgr;

import java.util.List;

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

    @Test
    void poolItemReturnedInABatchNeedsNoActionAndGoesToItsProductsStandardLocation() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long inCirculation = ScanTestSession.status(con, "UI", "20");
                var st = con.createStatement();
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (870060, 'RS870')");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (870060, 'RS-M')");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID, STATUS_ID)"
                        + " values (870060, 'RS-870060', 800000, 1, 870060, 870060, " + inCirculation + ")");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (870060)");
                st.execute("insert into STOCKROOM (STOCKROOM_ID, CODE, NAME) values (870060, 'SR870', 'Return room')");
                st.execute("insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, STOCKROOM_ID, LOCATIONCODE) values (870060, 870060, 'R1'), (870061, 870060, 'R2')");
                st.execute("insert into STANDARDLOCATIONPERPRODUCT (STANDARDLOCATIONPERPRODUCT_ID, STOCKROOMLOCATION_ID, PRODUCT_ID) values (870060, 870061, 870060)");
                var dto = context.getBean(ScanMgr.class).getUniqueItemForReturnToStockInBatch(870060, "RS-870060", -1, true);
                assertEquals(870060, dto.getUniqueItem().getID());
                assertEquals(ReturnToStockOrRagProcess.ACTION_NO_ACTION, dto.getReturnAction());
                assertEquals(870061, dto.getStandardLocation().getID());
                // returned in the batch: in stock again, at that location
                long inStock = ScanTestSession.status(con, "UI", "10");
                context.getBean(ScanMgr.class).returnToStockUniqueItemInBatch(List.of(dto));
                var rs = st.executeQuery("select U.STATUS_ID, F.STOCKROOMLOCATION_ID from UNIQUEITEM U join UNIQUEITEMFIXEDINFO F on F.UNIQUEITEM_ID = U.UNIQUEITEM_ID"
                        + " where U.UNIQUEITEM_ID = 870060");
                rs.next();
                assertEquals(inStock, rs.getLong(1));
                assertEquals(870061, rs.getLong(2));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void aRagReasonIsLoadedWithItsBusinessUnits() throws Exception {
        RagReason ragReason = new RagReason(800061);
        inTransaction(con -> {
            con.createStatement().execute("insert into RAGREASON (RAGREASON_ID, CODE, ACTIVE) values (800061, 'WORN', 'Y')");
            con.createStatement().execute("insert into BUSINESSUNITPERRAGREASON (RAGREASON_ID, BUSINESSUNIT_ID) values (800061, 800001), (800061, 800000)");
            ScanTestSession.start(con);
            try {
                context.getBean(obvatia.dal.scan.PDRagReason.class).loadDetails(ragReason);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
        assertEquals(List.of(800000L, 800001L), ragReason.getBusinessUnits().stream().map(BusinessUnitPerRagReason::getID).toList());
    }
}
