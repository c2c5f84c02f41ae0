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
        inTransaction(con -> con.createStatement().executeUpdate("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, BUSINESSUNIT_ID) values (800040, 'UHF-800040', 1)"));
        // as the concentrator's requests arrive (the REST controller commits each)
        UHFConcentratorController controller = context.getBean(UHFConcentratorController.class);
        MultiReadScanBatchDTO batch = new MultiReadScanBatchDTO();
        batch.setBusinessUnitID(1);
        batch.setWorkstationID(1);
        long batchID = controller.createMultireadScanBatch(batch).getMultiReadScanBatchID();
        ScannedItemsDTO read = new ScannedItemsDTO();
        read.setBatchID(batchID);
        read.setSubBatchNr(1);
        read.setItemsScanned(List.of(item("UHF-800040"), item("UHF-UNKNOWN")));
        assertNull(controller.registerScannedItems(read).getErrorCode());
        inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select count(*), count(UNIQUEITEM_ID) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = " + batchID);
            rs.next();
            // both reads are kept, the unknown one without an item
            assertEquals(2, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
            rs = con.createStatement().executeQuery("select LASTSCANDATE from UNIQUEITEM where UNIQUEITEM_ID = 800040");
            rs.next();
            assertNotNull(rs.getTimestamp(1));
            return null;
        });
    }

    private static UniqueItemDTO item(String idCode) {
        UniqueItemDTO item = new UniqueItemDTO();
        item.setIdCode(idCode);
        return item;
    }

    @Test
    void readerStatusIsStoredPerConfiguration() throws Exception {
        UHFConcentratorMgr mgr = context.getBean(UHFConcentratorMgr.class);
        inTransaction(con -> con.createStatement().executeUpdate("insert into UHFREADERCONFIGURATION (UHFREADERCONFIGURATION_ID, PLANT_ID) values (800041, 1)"));
        mgr.updateStatusForUnattendedUhfReaderConfigurationList(List.of(800041L), 1);
        // the first status is stored, the previous one (none: -999) comes back with the next change
        assertEquals(1, mgr.updateUhfReaderStatus(800041L, 1));
        assertNull(mgr.getConcentratorLicenseExceedingInfo("P1"));
    }
}
