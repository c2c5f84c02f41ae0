package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.delivery.Container;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.delivery.PDContainer;

import org.junit.jupiter.api.Test;

/** A container scanned out to a distribution point: its shipping stay, the days it spent at the customer and its scan. */
class ContainerScanProcessingTest extends AbsServerTestBase {

    @Test
    void containerBackFromTheCustomerIsShippedAgain() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                long atCustomer = ScanTestSession.stay(con, 2, 20);
                long shipped = ScanTestSession.stay(con, 2, 70);
                con.createStatement().execute("insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID) values (800090), (800091)");
                con.createStatement().execute("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, STAY_ID, DISTRIBUTIONPOINT_ID, LASTOUTSCANDATE,"
                        + " NUMBEROFDAYSATCUSTPREV) values (800090, 'GS-C90', 1, " + atCustomer + ", 800090, current_date - 3, 1)");
                PDContainer pdContainer = context.getBean(PDContainer.class);
                Container container = new Container(800090);
                pdContainer.loadInfo(container);

                context.getBean(ContainerScanProcessing.class).processContainerScanForOutscan(510, 4711, 800091, container);

                Container stored = new Container(800090);
                pdContainer.loadInfo(stored);
                assertEquals(shipped, stored.getStay().getID());
                assertEquals(atCustomer, stored.getPrevStay().getID());
                // the three days at the customer are added to the days counted before
                assertEquals(4, stored.getNumberOfDaysAtCustPrev());
                assertEquals(4711, stored.getLastNoteNumber());
                assertEquals(800091, stored.getDistributionPoint().getID());
                assertEquals(800090, stored.getLastDistributionPoint().getID());
                assertEquals(800000, stored.getBusinessUnit().getID());
                var rs = con.createStatement().executeQuery("select count(*) from CONTAINERSCAN where CONTAINER_ID = 800090 and TRANSACTIONTYPE_ID = 510");
                rs.next();
                assertEquals(1, rs.getInt(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
