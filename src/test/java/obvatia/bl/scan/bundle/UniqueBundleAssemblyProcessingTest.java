/*
 * Runs UniqueBundleAssemblyProcessing on two pool items inside the ScanTestSession session, then
 * reads the resulting bundle, item, link, scan and history rows straight from the database.
 * Statuses, stays and settings are put in place first because the assembly looks them up in the
 * server's caches. The ID configuration supplies the range the new bundle's code is drawn from.
 */
package obvatia.bl.scan.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.session.ServerSessionMgr;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A bundle assembled from pool items at a workstation: a new bundle ID code, the items in it and their scans, the bundle's history. */
class UniqueBundleAssemblyProcessingTest extends AbsServerTestBase {

    @Test
    void poolItemsScannedOutGoIntoANewBundle() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // Status BN/10 and stay 4/30 only have to exist, and their ids are not asserted.
                // UB-1 starts at stay 1/20 and UB-2 starts at stay 1/39, the stay both items
                // should end at.
                ScanTestSession.status(con, "BN", "10");
                long outscan = ScanTestSession.stay(con, 1, 20);
                long inBundle = ScanTestSession.stay(con, 1, 39);
                ScanTestSession.stay(con, 4, 30);
                // Both settings go into the cache for plant 800000. The value 7 of
                // UNIQUEBUNDLEEXPDAYS is what the expiry check below compares against.
                ScanTestSession.setting("COUNTWASHESAT", "S", "I");
                ScanTestSession.setting("UNIQUEBUNDLEEXPDAYS", "I", "7");
                // With length 8, the range 80011000..80011999 and GENERATEIDCODES set to Y, the
                // assembly generates the bundle code. No code from this range is in use yet, so
                // the first one, 80011000, is expected.
                st.execute("insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE,"
                        + " GENERATEIDCODES) values (800110, 800000, 4, 8, '80011000', '80011999', 'Y')");
                st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID, POOLITEM, STAY_ID, WASHESTOTAL) values"
                        + " (800110, 'UB-1', 800000, 1, " + outscan + ", 2), (800111, 'UB-2', 800000, 1, " + inBundle + ", 5)");

                // The bundle is given only a customer. The assembly stores the rest and returns
                // the new bundle's id.
                UniqueBundle bundle = new UniqueBundle();
                bundle.setCustomer(new Customer(-1));
                long bundleID = context.getBean(UniqueBundleAssemblyProcessing.class).processUniqueBundleAssembly(bundle, List.of(800110L, 800111L));

                // Subtracting two dates gives the number of days between them, so a bundle created
                // with a 7-day expiry yields 7.
                var rs = st.executeQuery("select PRIMARYID, EXPIRATIONDATE - CREATIONDATE, CUSTOMER_LINK_ID from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = " + bundleID);
                rs.next();
                assertEquals("80011000", rs.getString(1));
                assertEquals(7, rs.getInt(2));
                // The rows are ordered by id, so the first row is UB-1, which came from the
                // outscan stay, and the second is UB-2.
                rs = st.executeQuery("select CURRENTUNIQUEBUNDLE_ID, STAY_ID, PREVSTAY_ID, WASHESTOTAL from UNIQUEITEM where UNIQUEITEM_ID in (800110, 800111)"
                        + " order by UNIQUEITEM_ID");
                rs.next();
                assertEquals(bundleID, rs.getLong(1));
                // UB-1 moves to the in-bundle stay and keeps its former stay as PREVSTAY_ID; its
                // washes go from 2 to 3.
                assertEquals(inBundle, rs.getLong(2));
                assertEquals(outscan, rs.getLong(3));
                // washes are counted at the in-scan ('I'): only the item that came from the outscan gets one more
                assertEquals(3, rs.getInt(4));
                rs.next();
                // UB-2 was already at the in-bundle stay, so its washes stay at 5.
                assertEquals(5, rs.getInt(4));
                // Each of the two items gets exactly one link to the bundle and one scan of
                // transaction type 61.
                rs = st.executeQuery("select count(*) from UNIQUEBUNDLEITEMLINK where UNIQUEBUNDLE_ID = " + bundleID);
                rs.next();
                assertEquals(2, rs.getInt(1));
                rs = st.executeQuery("select count(*) from SCAN where UNIQUEITEM_LINK_ID in (800110, 800111) and TRANSACTIONTYPE_ID = 61");
                rs.next();
                assertEquals(2, rs.getInt(1));
                // Only the first history row is read, and the test only checks that a scan station
                // was recorded on it.
                rs = st.executeQuery("select SCANSTATION from UNIQUEBUNDLEHISTORY where UNIQUEBUNDLE_ID = " + bundleID);
                rs.next();
                assertNotNull(rs.getString(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
