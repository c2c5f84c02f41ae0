/*
 * Runs one soil in-scan of a pool item through validation and processing inside a single
 * transaction. It starts a scan session, then creates the stays, statuses, setting, product and
 * item that the scan reads. ScanValidationService loads the item from its ID code, and
 * ScanProcessService processes that loaded item. Finally it reads UNIQUEITEM and SCAN back. The
 * nested session ends in finally, so a failing assertion does not leave it open.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import obvatia.AbsServerTestBase;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.rest.client.dtos.scan.ScanDTO;
import obvatia.rest.client.dtos.scan.SoilScanRequestDTO;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** A pool item scanned in at the soil scan, validated and processed as SoilScanController does it. */
class ScanProcessServiceTest extends AbsServerTestBase {

    @Test
    void scannedInItemIsReceivedSoiledAndTheScanRecorded() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                long outscan = ScanTestSession.stay(con, 1, 20);
                long soilReceived = ScanTestSession.stay(con, 1, 30);
                // Each entry is split after two characters into group and code, so "OR40" gives
                // status(con, "OR", "40"). Only the id of UI20 is kept, further down.
                for (String status : new String[] { "UI10", "UI30", "UI70", "BN20", "BN24", "GD10", "OR40", "OR50", "OR60", "OR70" }) {
                    ScanTestSession.status(con, status.substring(0, 2), status.substring(2));
                }
                for (int nr : new int[] { 15, 31, 32, 33, 35 }) {
                    ScanTestSession.stay(con, 1, nr);
                }
                ScanTestSession.stay(con, 3, 50);
                long inCirculation = ScanTestSession.status(con, "UI", "20");
                ScanTestSession.setting("COUNTWASHESAT", "S", "I");
                st.execute("insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (800160, 'WP160')");
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE, WASHINGPROCESS_ID) values (800160, 'SP160', 800160)");
                st.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (800160, 'SP-M')");
                // The item starts at the outscan stay, with WASHESTOTAL 0 and the in-circulation
                // status. The assertions below compare against these starting values.
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID, STAY_ID, WASHESTOTAL, STATUS_ID)"
                        + " values (800160, 'SP-1', 800000, 1, 800160, 800160, " + outscan + ", 0, " + inCirculation + ")");
                st.execute("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (800160)");

                SoilScanRequestDTO request = new SoilScanRequestDTO();
                request.setIdCode("SP-1");
                ScanDTO validated = context.getBean(ScanValidationService.class).validateAndLoadUniqueItemForInScan(request);
                // The message supplier runs only when the assertion fails, that is when
                // getValidationError() is not null, so getErrorCode() there never meets a null.
                assertNull(validated.getValidationError(), () -> validated.getValidationError().getErrorCode());
                assertEquals(1, validated.getUniqueItemList().size());
                // The one item that validation loaded is processed, together with a list that
                // starts empty.
                context.getBean(ScanProcessService.class).processInscan(validated.getUniqueItemList().get(0), true, new ArrayList<>());

                var rs = st.executeQuery("select STAY_ID, PREVSTAY_ID, LASTINSCANDATE, WASHESTOTAL, STATUS_ID from UNIQUEITEM where UNIQUEITEM_ID = 800160");
                rs.next();
                // After the in-scan the item is at the soil-received stay, and the outscan stay
                // becomes its previous stay.
                assertEquals(soilReceived, rs.getLong(1));
                assertEquals(outscan, rs.getLong(2));
                assertNotNull(rs.getTimestamp(3));
                // washes are counted at the in-scan ('I'); the item stays in circulation
                assertEquals(1, rs.getInt(4));
                assertEquals(inCirculation, rs.getLong(5));
                rs = st.executeQuery("select count(*) from SCAN where UNIQUEITEM_LINK_ID = 800160");
                rs.next();
                // Exactly one SCAN row links to the item, so processing records the in-scan once.
                assertEquals(1, rs.getInt(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
