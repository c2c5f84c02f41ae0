package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.delivery.PDContainer;
import obvatia.dto.delivery.DTOContainerWeightInfo;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A container scanned out with its packing note at the container shipping scan, as ScanMgr runs it. */
class ContainerScanProcessingTest extends AbsServerTestBase {

    @Test
    void containerBackFromTheCustomerIsShippedWithItsNoteAndWeighed() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long atCustomer = ScanTestSession.stay(con, 2, 20);
                long shipped = ScanTestSession.stay(con, 2, 70);
                ScanTestSession.setting("CONTAINERSHIPPINGCONFIRM", "I", "0");
                var st = con.createStatement();
                st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID) values (870090), (870091)");
                st.execute("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID) values (870090)");
                // a piece weighs 2.5 in its size (9 as the product)
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE, WEIGHINGCATEGORY_ID, THEORETICALWEIGHT) values (870090, 'CS870', 870090, 9)");
                st.execute("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, THEORETICALWEIGHT) values (870090, 870090, 2.5)");
                st.execute("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID, DISTRIBUTIONPOINT_ID, LASTOUTSCANDATE, NUMBEROFDAYSATCUSTPREV,"
                        + " DATEINACTIVE, TIMESTAMP) values (870090, 'GS-C870', 1, " + atCustomer + ", 870090, current_date - 3, 1, DATE '9999-12-31', current_timestamp)");
                st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, TIMESTAMP)"
                        + " values (870090, 4711, 870090, 870090, 870091, DATE '2026-04-01', current_timestamp)");
                st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, DELIVEREDAMOUNT, AMOUNT, TIMESTAMP)"
                        + " values (870090, 870090, 870090, 870090, 4, 99, current_timestamp)");
                // the note was weighed before: its container row 1 takes the new weighing
                st.execute("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, SEQUENCENUMBER, CONTAINER_ID, GROSSWEIGHT) values (4430000, 870090, 1, 870090, 5)");
                ContainerScanInfo info = new ContainerScanInfo();
                info.setContainerIDCode("GS-C870");
                PackingNote note = new PackingNote(870090);
                note.setNoteNumber(4711);
                note.setCustomer(new Customer(870090));
                note.setDeliveryPoint(new DeliveryPoint(870090));
                note.setDistributionPoint(new DistributionPoint(870091));
                note.setDeliveryDate(java.sql.Date.valueOf("2026-04-01"));
                // the scale weighs 12 where the note's contents give 10
                DTOContainerWeightInfo weight = new DTOContainerWeightInfo();
                weight.setCalculatedWeight(10);
                weight.setRealWeight(12);
                weight.setWeightDecimals(1);
                weight.setCheckProductAndProductSizeWeights(true);

                context.getBean(ScanMgr.class).processContainerForContainerShippingScan(info, List.of(note), 20260402L, 0, null, weight);

                Container stored = new Container(870090);
                context.getBean(PDContainer.class).loadInfo(stored);
                assertEquals(shipped, stored.getStay().getID());
                assertEquals(atCustomer, stored.getPrevStay().getID());
                // the three days at the customer are added to the days counted before
                assertEquals(4, stored.getNumberOfDaysAtCustPrev());
                assertEquals(4711, stored.getLastNoteNumber());
                assertEquals(870091, stored.getDistributionPoint().getID());
                assertEquals(870090, stored.getLastDistributionPoint().getID());
                assertEquals(800000, stored.getBusinessUnit().getID());
                var rs = st.executeQuery("select (select count(*) from CONTAINERSCAN where CONTAINER_ID = 870090 and TRANSACTIONTYPE_ID = 545),"
                        + " (select DELIVERYDATE from PACKINGNOTE where PACKINGNOTE_ID = 870090) from DUAL");
                rs.next();
                assertEquals(1, rs.getInt(1));
                assertEquals(java.sql.Date.valueOf("2026-04-02"), rs.getDate(2));
                // the note's 4 pieces of the weighing category (10) get the real weight in the container
                rs = st.executeQuery("select CONTAINER_ID, WEIGHINGCATEGORY_ID, GROSSWEIGHT, PACKINGNOTECONTAINER_ID, count(*) over () from PACKINGNOTECONTAINER where PACKINGNOTE_ID = 870090");
                rs.next();
                assertEquals(870090, rs.getLong(1));
                assertEquals(870090, rs.getLong(2));
                assertEquals(12.0, rs.getDouble(3));
                assertEquals(4430000, rs.getLong(4));
                assertEquals(1, rs.getInt(5));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void containerScannedInAtTheWorkstationIsBackAtTheLaundryWithItsTare() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long atCustomer = ScanTestSession.stay(con, 2, 20);
                long inScanned = ScanTestSession.stay(con, 2, 10);
                con.createStatement().execute("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID, TIMESTAMP) values (940020, 'GS-C940', 800000, " + atCustomer + ", current_timestamp)");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                // the container dialog scans for the container, then books it in with its tare
                scanMgr.setScanMode(0, null, new Container(940020));
                scanMgr.processContainerInScan(511, 13.5);
                var rs = con.createStatement().executeQuery("select STAY_ID, PREVSTAY_ID, TAREWEIGHT, (select count(*) from CONTAINERSCAN S where S.CONTAINER_ID = C.CONTAINER_ID"
                        + " and S.TRANSACTIONTYPE_ID = 511) from CONTAINER C where CONTAINER_ID = 940020");
                rs.next();
                assertEquals(inScanned, rs.getLong(1));
                assertEquals(atCustomer, rs.getLong(2));
                assertEquals(13.5, rs.getDouble(3));
                assertEquals(1, rs.getInt(4));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
