/*
 * Tests for the UHF concentrator flow: rows are seeded with plain SQL inside inTransaction, the
 * REST controller or manager bean is called, and the outcome is checked by querying the tables
 * afterwards. One test creates a multi-read batch and registers a sub-batch with a known and an
 * unknown id code. Two tests set reader statuses, one through the manager and one through the
 * controller, the latter checking that a message is queued. The last test loads a reader
 * configuration through its persistence bean, changes it and stores it back.
 */
package obvatia.bl.uhf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import obvatia.AbsServerTestBase;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.rest.controllers.uhfconcentrator.UHFConcentratorController;
import obvatia.dto.uhfconcentrator.MultiReadScanBatchDTO;
import obvatia.dto.uhfconcentrator.ScannedItemsDTO;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The unattended UHF readers' concentrator: a multi-read batch, the items it read, the readers' status. */
class UHFConcentratorMgrTest extends AbsServerTestBase {

    @Test
    void itemsReadByAConcentratorAreRegisteredAsScanned() throws Exception {
        // Seeds an item whose primary ID matches the first id code read below; the second code has
        // no item row.
        inTransaction(con -> con.createStatement().executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID) values (800040, 'UHF-800040', 1)"));
        // as the concentrator's requests arrive (the REST controller commits each)
        UHFConcentratorController controller = context.getBean(UHFConcentratorController.class);
        MultiReadScanBatchDTO batch = new MultiReadScanBatchDTO();
        batch.setBusinessUnitID(1);
        batch.setWorkstationID(1);
        // The returned ID links the scanned sub-batch below to this batch.
        long batchID = controller.createMultireadScanBatch(batch).getMultiReadScanBatchID();
        ScannedItemsDTO read = new ScannedItemsDTO();
        read.setBatchID(batchID);
        read.setSubBatchNr(1);
        read.setItemsScanned(List.of(item("UHF-800040"), item("UHF-UNKNOWN")));
        // A null error code means the controller accepted both reads.
        assertNull(controller.registerScannedItems(read).getErrorCode());
        inTransaction(con -> {
            // count(*) counts every content row, while count(UNIQUEITEM_ID) skips rows whose item
            // ID is null, so the results 2 and 1 separate matched reads from unmatched ones.
            var rs = con.createStatement().executeQuery("select count(*), count(UNIQUEITEM_ID) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = " + batchID);
            rs.next();
            // both reads are kept, the unknown one without an item
            assertEquals(2, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
            rs = con.createStatement().executeQuery("select LASTSCANDATE from UNIQUEITEM where UNIQUEITEM_ID = 800040");
            rs.next();
            // Registering the read sets the matched item's last scan date, which the seeded row
            // did not have.
            assertNotNull(rs.getTimestamp(1));
            return null;
        });
    }

    /**
     * Builds a DTO carrying only the id code, which is all the read data this test sends.
     */
    private static UniqueItemDTO item(String idCode) {
        UniqueItemDTO item = new UniqueItemDTO();
        item.setIdCode(idCode);
        return item;
    }

    @Test
    void readerStatusIsStoredPerConfiguration() throws Exception {
        UHFConcentratorMgr mgr = context.getBean(UHFConcentratorMgr.class);
        inTransaction(con -> con.createStatement().executeUpdate("insert into UHFREADERCONFIGURATION (UHFREADERCONFIGURATION_ID, PLANT_ID) values (800041, 1)"));
        // Sets status 1 for the new configuration through the list call before the single-reader
        // update is checked.
        mgr.updateStatusForUnattendedUhfReaderConfigurationList(List.of(800041L), 1);
        // the first status is stored, the previous one (none: -999) comes back with the next change
        assertEquals(1, mgr.updateUhfReaderStatus(800041L, 1));
        // No license excess is expected for the code passed here.
        assertNull(mgr.getConcentratorLicenseExceedingInfo("P1"));
    }

    @Test
    void readerFallingOutQueuesAMessageWithItsConcentratorsConsole() throws Exception {
        inTransaction(con -> {
            obvatia.bl.scan.ScanTestSession.start(con);
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
            var st = con.createStatement();
            st.execute("insert into UHFCONCENTRATOR (UHFCONCENTRATOR_ID, CODE, CONSOLEADDRESS, PLANT_ID) values (940000, 'C940', 'console-940', 800000)");
            st.execute("insert into UHFREADERCONFIGURATION (UHFREADERCONFIGURATION_ID, DESCRIPTION, PLANT_ID, WORKSTATION_ID, UHFCONCENTRATOR_ID)"
                    + " values (940000, 'R940', 800000, 800000, 940000)");
            // Gives plant 800000 an email setting with a recipient, so the queued message gets an
            // email part that the final join can find.
            st.execute("insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, PLANT_ID, SENDINGAPPLICATION, TOACCOUNT) values (940000, 22, 800000, 1, 'a@b.c')");
            return null;
        });
        UHFConcentratorController controller = context.getBean(UHFConcentratorController.class);
        obvatia.dto.uhfconcentrator.UhfReaderConfigurationStatusDTO status = new obvatia.dto.uhfconcentrator.UhfReaderConfigurationStatusDTO();
        status.setUhfReaderConfigurationList(List.of(940000L));
        // The session opened here is ended in the finally block, so a failing controller call does
        // not leave it open.
        inTransaction(con -> obvatia.bl.scan.ScanTestSession.start(con));
        try {
            status.setStatus(1);
            controller.updateStatusForUnattendedUhfReaderConfiguration(status);
            // Sending 1 and then -1 for the same list makes exactly one status change.
            status.setStatus(-1);
            controller.updateStatusForUnattendedUhfReaderConfiguration(status);
        } finally {
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
        }
        // the change from connected to failure is told once, with the console of the reader's concentrator
        assertEquals(1, count("select count(*) from MESSAGE M join MESSAGE_EMAIL E on E.MESSAGE_ID = M.MESSAGE_ID where M.BUSINESSUNIT_ID = 800000"
                + " and E.SUBJECT like '%R940%' and E.MESSAGE like '%console-940'"));
    }

    /** A reader configuration loaded as the UHF service loads it keeps the stored user and timestamp, so changing and storing it passes the timestamp check. */
    @Test
    void loadedReaderConfigurationCanBeStoredBack() throws Exception {
        // The row carries a user and a fixed timestamp, which loadInfo must bring back for store
        // to accept the changed object.
        inTransaction(con -> con.createStatement().executeUpdate("insert into UHFREADERCONFIGURATION (UHFREADERCONFIGURATION_ID, DESCRIPTION, PLANT_ID,"
                + " SYSTEMUSER_ID, TIMESTAMP) values (5025000, 'R5025', 800000, 1, TIMESTAMP '2024-03-01 10:00:00')"));
        obvatia.dal.uhf.PDUhfReaderConfiguration pd = context.getBean(obvatia.dal.uhf.PDUhfReaderConfiguration.class);
        inTransaction(con -> {
            obvatia.bl.scan.ScanTestSession.start(con);
            try {
                UhfReaderConfiguration configuration = new UhfReaderConfiguration(5025000);
                pd.loadInfo(configuration);
                // Shows that the user ID was read from the row, not left unset.
                assertEquals(1, configuration.getSystemUserID());
                configuration.setDescription("R5025 moved");
                pd.store(configuration);
            } finally {
                obvatia.bl.session.ServerSessionMgr.endNestedSession();
            }
            return null;
        });
        // One row with the new description and the unchanged plant shows that the store went
        // through and kept the other columns.
        assertEquals(1, count("select count(*) from UHFREADERCONFIGURATION where UHFREADERCONFIGURATION_ID = 5025000 and DESCRIPTION = 'R5025 moved' and PLANT_ID = 800000"));
    }
}
