/*
 * Drives ScanMgr and checks the stored results. Two tests use shipWithNote to ship a container
 * with one packing note at the container shipping scan. The container starts in the stay the test
 * gets for number 20. Each test checks its move to the stay for number 70, the note's redated
 * delivery date and the note's PACKINGNOTECONTAINER row. The first does so with product weights
 * that give the calculated weight, the second with none. The third test books a container in:
 * setScanMode names the container and processContainerInScan then acts on it, so the two calls
 * must come in that order.
 */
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

    /**
     * Ships the container at the container shipping scan on 2026-04-02 with its note (delivered 2026-04-01 to the customer and delivery point
     * with the same ID) as the client sends them; the scale weighs 12 where the note's contents give the calculated weight.
     */
    private static void shipWithNote(String containerCode, long noteID, long noteNumber, long customerID, long distributionPointID, double calculatedWeight) throws Exception {
        ContainerScanInfo info = new ContainerScanInfo();
        info.setContainerIDCode(containerCode);
        PackingNote note = new PackingNote(noteID);
        note.setNoteNumber(noteNumber);
        note.setCustomer(new Customer(customerID));
        // The delivery point object takes the customer ID, matching the notes inserted by both
        // tests, whose DELIVERYPOINT_ID equals CUSTOMER_ID.
        note.setDeliveryPoint(new DeliveryPoint(customerID));
        note.setDistributionPoint(new DistributionPoint(distributionPointID));
        note.setDeliveryDate(java.sql.Date.valueOf("2026-04-01"));
        DTOContainerWeightInfo weight = new DTOContainerWeightInfo();
        weight.setCalculatedWeight(calculatedWeight);
        // The real weight is fixed at 12 for every call, so only the calculated weight varies
        // between the tests.
        weight.setRealWeight(12);
        weight.setWeightDecimals(1);
        weight.setCheckProductAndProductSizeWeights(true);

        // The date argument is the scan day; the first test checks that the note's stored delivery
        // date is moved to it.
        context.getBean(ScanMgr.class).processContainerForContainerShippingScan(info, List.of(note), 20260402L, 0, null, weight);
    }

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
                // The business unit 1 differs from the 800000 asserted after shipping, so that
                // check shows the shipping changed it; the inactive date lies far ahead.
                st.execute("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID, DISTRIBUTIONPOINT_ID, LASTOUTSCANDATE, NUMBEROFDAYSATCUSTPREV,"
                        + " DATEINACTIVE, TIMESTAMP) values (870090, 'GS-C870', 1, " + atCustomer + ", 870090, current_date - 3, 1, DATE '9999-12-31', current_timestamp)");
                // The note's distribution point 870091 differs from the container's 870090, so the
                // checks below can tell that the container takes the note's point and keeps its
                // old one as the last.
                st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, TIMESTAMP)"
                        + " values (870090, 4711, 870090, 870090, 870091, DATE '2026-04-01', current_timestamp)");
                // DELIVEREDAMOUNT 4 times the size weight 2.5 gives the 10 passed as calculated
                // weight; AMOUNT 99 or the product's weight 9 would give other values.
                st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, DELIVEREDAMOUNT, AMOUNT, TIMESTAMP)"
                        + " values (870090, 870090, 870090, 870090, 4, 99, current_timestamp)");
                // the note was weighed before: its container row 1 takes the new weighing
                st.execute("insert into PACKINGNOTECONTAINER (PACKINGNOTECONTAINER_ID, PACKINGNOTE_ID, SEQUENCENUMBER, CONTAINER_ID, GROSSWEIGHT) values (4430000, 870090, 1, 870090, 5)");
                // the scale weighs 12 where the note's contents give 10
                shipWithNote("GS-C870", 870090, 4711, 870090, 870091, 10);

                Container stored = new Container(870090);
                // loadInfo fills the container object for the checks below, which read the values
                // the shipping stored.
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
                // One out-scan of type 545 is booked, and the note's delivery date is moved from
                // its inserted day to the scan day passed in shipWithNote.
                assertEquals(1, rs.getInt(1));
                assertEquals(java.sql.Date.valueOf("2026-04-02"), rs.getDate(2));
                // the note's 4 pieces of the weighing category (10) get the real weight in the container
                rs = st.executeQuery("select CONTAINER_ID, WEIGHINGCATEGORY_ID, GROSSWEIGHT, PACKINGNOTECONTAINER_ID, count(*) over () from PACKINGNOTECONTAINER where PACKINGNOTE_ID = 870090");
                rs.next();
                assertEquals(870090, rs.getLong(1));
                assertEquals(870090, rs.getLong(2));
                // The inserted row's gross weight 5 is replaced by the scale's 12, and the row
                // keeps its ID 4430000 while gaining weighing category 870090.
                assertEquals(12.0, rs.getDouble(3));
                assertEquals(4430000, rs.getLong(4));
                // The window count over the note's rows is 1, so the earlier row was updated in
                // place rather than joined by a new one.
                assertEquals(1, rs.getInt(5));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** A container whose note's product has no recorded weight (calculated weight 0) is shipped all the same, its note's row weighed. */
    @Test
    void containerOfProductsWithoutWeightsIsShipped() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long atCustomer = ScanTestSession.stay(con, 2, 20);
                long shipped = ScanTestSession.stay(con, 2, 70);
                ScanTestSession.setting("CONTAINERSHIPPINGCONFIRM", "I", "0");
                var st = con.createStatement();
                st.execute("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID) values (4965040)");
                // The product has no theoretical weight and no PRODUCTSIZE row, so the note's
                // contents give the calculated weight 0 passed below.
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE, WEIGHINGCATEGORY_ID) values (4965040, 'CS4965', 4965040)");
                st.execute("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID, DISTRIBUTIONPOINT_ID, LASTOUTSCANDATE, NUMBEROFDAYSATCUSTPREV,"
                        + " DATEINACTIVE, TIMESTAMP) values (4965040, 'GS-C4965', 800000, " + atCustomer + ", 4965040, current_date - 1, 0, DATE '9999-12-31', current_timestamp)");
                st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, TIMESTAMP)"
                        + " values (4965040, 4965040, 4965040, 4965040, 4965040, DATE '2026-04-01', current_timestamp)");
                st.execute("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, DELIVEREDAMOUNT, TIMESTAMP)"
                        + " values (4965040, 4965040, 4965040, 4, current_timestamp)");
                // the scale weighs 12 where the note's contents give 0
                shipWithNote("GS-C4965", 4965040, 4965040, 4965040, 4965040, 0);

                // No PACKINGNOTECONTAINER row was inserted for this note, so a count of 1 shows
                // the shipping created the row for the container and weighing category.
                var rs = st.executeQuery("select STAY_ID, (select count(*) from PACKINGNOTECONTAINER where PACKINGNOTE_ID = 4965040 and CONTAINER_ID = 4965040"
                        + " and WEIGHINGCATEGORY_ID = 4965040) from CONTAINER where CONTAINER_ID = 4965040");
                rs.next();
                // Both values are compared as one string, so a failure shows the stay and the row
                // count together.
                assertEquals(shipped + " 1", rs.getLong(1) + " " + rs.getInt(2));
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
                // The container row sets no tare weight; the in-scan below stores the 13.5 passed.
                con.createStatement().execute("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID, TIMESTAMP) values (940020, 'GS-C940', 800000, " + atCustomer + ", current_timestamp)");
                ScanMgr scanMgr = context.getBean(ScanMgr.class);
                // the container dialog scans for the container, then books it in with its tare
                scanMgr.setScanMode(0, null, new Container(940020));
                // The 511 passed here is the transaction type the assertion below finds on exactly
                // one scan row.
                scanMgr.processContainerInScan(511, 13.5);
                var rs = con.createStatement().executeQuery("select STAY_ID, PREVSTAY_ID, TAREWEIGHT, (select count(*) from CONTAINERSCAN S where S.CONTAINER_ID = C.CONTAINER_ID"
                        + " and S.TRANSACTIONTYPE_ID = 511) from CONTAINER C where CONTAINER_ID = 940020");
                rs.next();
                assertEquals(inScanned, rs.getLong(1));
                // The stay the container left becomes its previous stay.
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
