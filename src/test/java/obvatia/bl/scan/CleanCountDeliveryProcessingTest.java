/*
 * Books clean count deliveries through DeliveryMgr in one test transaction and reads them back. A
 * delivery of 5 is checked through the clean count table query, both for its date and for the next
 * day. A delivery of 3, made while the session has a current batch job, is checked through the
 * history rows of that job's plant department. Both bookings run in the one session opened by
 * ScanTestSession.start, so the batch job set on it applies only to the second.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.DeliveryMgr;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The clean counts delivered to a distribution point, as the delivery dialogs store and show them through DeliveryMgr. */
class CleanCountDeliveryProcessingTest extends AbsServerTestBase {

    @Test
    void deliveredCountIsStoredForTheDistributionPointAndDate() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = con.createStatement();
                // Only the product and distribution point rows are inserted; the delivery below
                // refers to both by the ID 800080.
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (800080, 'CC80')");
                st.execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID) values (800080)");
                long date = 20260401L; // as the clients send dates (yyyyMMdd)
                DeliveryMgr deliveryMgr = context.getBean(DeliveryMgr.class);

                CleanCountDelivery ccd = new CleanCountDelivery();
                ccd.setProduct(new Product(800080));
                ccd.setSizeDefinition(new SizeDefinition(800080));
                ccd.setFinishingMethod(new FinishingMethod(800080));
                ccd.setDistributionPoint(new DistributionPoint(800080));
                ccd.setDelivered(5);
                deliveryMgr.updateCleanCountDeliveries(date, List.of(ccd), false);

                // Exactly one row comes back for the date, with the delivered 5 as its quantity.
                List<CleanCountDelivery> stored = deliveryMgr.getAllRecordsForCleanCountTable(true, 800080, date, 800000, -1, -1, -1);
                assertEquals(1, stored.size());
                assertEquals(5, stored.get(0).getQuantity());
                // none on another date
                assertEquals(0, deliveryMgr.getAllRecordsForCleanCountTable(true, 800080, 20260402L, 800000, -1, -1, -1).size());

                // counted at a workstation of a plant department's batch job: the station's line is booked too
                BatchJob batchJob = new BatchJob(940080);
                batchJob.setPlantDepartment(new obvatia.bl.plant.PlantDepartment(940080));
                ServerSessionMgr.getCurrentSession().setCurrentBatchJob(batchJob);
                ccd.setID(0);
                ccd.setDelivered(3);
                deliveryMgr.updateCleanCountDeliveries(date, List.of(ccd), false);
                // A sum of 3, not 8, shows that only the second booking, made while the batch job
                // was current, wrote history rows for plant department 940080 and workstation
                // 800000.
                var rs = st.executeQuery("select sum(QUANTITY) from OPTIMAHISTORY where PLANTDEPARTMENT_ID = 940080 and WORKSTATION_ID = 800000");
                rs.next();
                assertEquals(3, rs.getInt(1));
            } finally {
                // Ends the session in finally so that it, with the batch job set on it, does not
                // outlive the test when an assertion fails.
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
