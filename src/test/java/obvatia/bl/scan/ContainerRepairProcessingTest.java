/*
 * Runs ContainerRepairProcessing.processContainerRepair on a container inserted for the test and
 * checks what it leaves in the CONTAINER row, the CONTAINERSCAN rows and the
 * CONTAINERREPAIRHISTORY row. In the first test the container stands in stay 21 and is in-scanned
 * into the stay the test gets for number 10 before the repair is booked. In the second it stands
 * in stay 70 and gets only the repair scan. Both tests build their stays through ScanTestSession
 * and end the session in finally.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import obvatia.AbsServerTestBase;
import obvatia.bl.delivery.Container;
import obvatia.bl.session.ServerSessionMgr;

import org.junit.jupiter.api.Test;

/** A container repair: the container's tare weight, its scans and the repair's history row. */
class ContainerRepairProcessingTest extends AbsServerTestBase {

    @Test
    void repairOfAContainerAtTheLaundryInScansItAndRecordsTheRepair() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // the stays 20 to 24 of the containers (stay type 2): a container in one of them is in-scanned
                for (int nr = 20; nr <= 24; nr++) {
                    // Each call makes the stay of type 2 with that number available; the later
                    // call for 21 returns the ID the container row is given.
                    ScanTestSession.stay(con, 2, nr);
                }
                long stayID = ScanTestSession.stay(con, 2, 21);
                long inScanned = ScanTestSession.stay(con, 2, 10);
                con.createStatement().execute("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, TAREWEIGHT, STAY_ID, TIMESTAMP) values"
                        + " (800001, 'GS-C1', 800000, 12.5, " + stayID + ", current_timestamp)");
                con.createStatement().execute("insert into CONTAINERREPAIRTYPE (CONTAINERREPAIRTYPE_ID, CODE, TIMEINCREMENT) values (800001, 'WHEEL', 5)");

                ContainerRepairHistory repair = new ContainerRepairHistory();
                repair.setContainer(new Container(800001));
                ContainerRepairType type = new ContainerRepairType(800001);
                // The type object carries the same increment 5 as its row, so the TIMEINCREMENT of
                // 5 asserted below holds whichever of the two the processing reads.
                type.setTimeIncrement(5);
                repair.setContainerRepairType(type);
                repair.setQuantity(1);
                // The second argument is the tare weight; 14.0 replaces the stored 12.5, as the
                // first assertion below checks.
                context.getBean(ContainerRepairProcessing.class).processContainerRepair(repair, 14.0);

                var rs = con.createStatement().executeQuery("select TAREWEIGHT, STAY_ID, PREVSTAY_ID, LASTINSCANDATE from CONTAINER where CONTAINER_ID = 800001");
                rs.next();
                assertEquals(14.0, rs.getDouble(1));
                // the in-scan brings the container back in
                assertEquals(inScanned, rs.getLong(2));
                // The stay the container stood in before the in-scan, 21, becomes its previous
                // stay.
                assertEquals(stayID, rs.getLong(3));
                assertNotNull(rs.getTimestamp(4));
                // the in-scan (512) and the repair scan (552)
                rs = con.createStatement().executeQuery("select count(*) from CONTAINERSCAN where CONTAINER_ID = 800001 and TRANSACTIONTYPE_ID in (512, 552)");
                rs.next();
                assertEquals(2, rs.getInt(1));
                // The history row carries business unit 800000, the container's own, though the
                // repair object sets no business unit.
                rs = con.createStatement().executeQuery("select BUSINESSUNIT_ID, TIMEINCREMENT, CUSTOMEROWNED from CONTAINERREPAIRHISTORY where CONTAINER_ID = 800001");
                rs.next();
                assertEquals(800000, rs.getLong(1));
                assertEquals(5, rs.getInt(2));
                assertEquals("N", rs.getString(3));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void containerAtTheCustomerIsRepairedWithoutInScan() throws Exception {
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                for (int nr = 20; nr <= 24; nr++) {
                    ScanTestSession.stay(con, 2, nr);
                }
                // The container stands in stay 70, outside 20 to 24, which is the case where the
                // repair books no in-scan.
                long atCustomer = ScanTestSession.stay(con, 2, 70);
                con.createStatement().execute("insert into CONTAINER (CONTAINER_ID, PRIMARYID, BUSINESSUNIT_ID, TAREWEIGHT, STAY_ID, TIMESTAMP) values"
                        + " (800002, 'GS-C2', 800000, 0, " + atCustomer + ", current_timestamp)");
                ContainerRepairHistory repair = new ContainerRepairHistory();
                repair.setContainer(new Container(800002));
                repair.setContainerRepairType(new ContainerRepairType(800001));
                context.getBean(ContainerRepairProcessing.class).processContainerRepair(repair, 0);

                // only the repair scan; a stored tare of 0 is written again (its retare date set)
                var rs = con.createStatement().executeQuery("select count(*), max(TRANSACTIONTYPE_ID) from CONTAINERSCAN where CONTAINER_ID = 800002");
                rs.next();
                assertEquals(1, rs.getInt(1));
                // With a single row, max(TRANSACTIONTYPE_ID) is that row's type, so 552 shows the
                // one scan is the repair scan.
                assertEquals(552, rs.getInt(2));
                rs = con.createStatement().executeQuery("select LASTRETAREDATE from CONTAINER where CONTAINER_ID = 800002");
                rs.next();
                assertNotNull(rs.getTimestamp(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
