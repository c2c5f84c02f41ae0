package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import obvatia.AbsServerTestBase;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.util.SelectionCriteria;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The platform's scheduled plant processes, each run as the load balancer's process executor runs it. */
class PlatformProcessesTest extends AbsServerTestBase {

    private static final long PLANT = 400201;

    @BeforeAll
    static void plant() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into LANGUAGES (LANGUAGE_ID, CODE) values (400201, 'EN')");
            con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, TIMEZONEHRSDIFF) values (400201, '400201', 'Plant 400201', 400201, 0)");
            con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (400201, 400201, '400201')");
            con.createStatement().executeUpdate("insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, CODE) values (400201, 'C400201')");
            con.createStatement().executeUpdate("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (400201, 'WS400201', 'Workstation', 400201, 400201)");
            return null;
        });
        AppServerConfig appServerConfig = context.getBean(AppServerConfig.class);
        if (appServerConfig.getApplicationServer() == null) { // registered as startServer does
            appServerConfig.setHostName("TESTHOST");
            appServerConfig.setServerPort(50117);
            appServerConfig.registerApplicationServer("");
        }
    }

    /** Runs the process of the plant as ProcessExecutor does: in a session of the plant, for its first business unit. */
    private static Exception run(int processID) throws Exception {
        PlantProcess plantProcess = inTransaction(con -> {
            con.createStatement().executeUpdate("merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE) key (PROCESS_ID) values ("
                    + processID + ", 'Process " + processID + "', 'Process" + processID + "', 'Y')");
            con.createStatement().executeUpdate("insert into PLANTPROCESS (PLANTPROCESS_ID, PROCESS_ID, PLANT_ID, ACTIVE, STATUS, FREQUENCY, "
                    + "APPSERVERCLUSTER_ID, MODIFICATIONTIMESTAMP) values (" + (400000 + processID) + ", " + processID + ", " + PLANT + ", 'Y', 0, '15', 400201, current_timestamp)");
            SelectionCriteria sc = new SelectionCriteria();
            sc.addEqualCondition("plant", PLANT);
            sc.addEqualCondition("process", (long) processID);
            return context.getBean(PDPlantProcess.class).getCollection(sc).get(0);
        });
        TaskScheduledProcess task = new TaskScheduledProcess(plantProcess, null) {
            @Override
            public void run() {
                Session session = createSessionForProcessExecution();
                ServerSessionMgr.startNestedSession(session);
                try {
                    setBusinessUnitForProcess(session);
                    super.run();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
            }
        };
        task.run();
        return task.getGeneratedException();
    }

    private static long status(int processID) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = " + (400000 + processID));
            rs.next();
            return rs.getLong(1);
        });
    }

    @Test
    void automaticSettlement() throws Exception {
        assertNull(run(161));
        assertEquals(2, status(161));
    }

    @Test
    void createCreditCardTransactions() throws Exception {
        assertNull(run(155));
        assertEquals(2, status(155));
    }

    @Test
    void exportInvoicesToPDFStopsWithoutItsFolder() throws Exception {
        // no PDFEXPORTPATH setting: the run stops before it asks the report server
        assertNotNull(run(108));
        assertNotEquals(2, status(108));
    }

    @Test
    void sendDeliveryNotesByEmailStopsWithoutMailSettings() throws Exception {
        // no MAILPORT setting: the process is marked failed and sends nothing
        assertNull(run(100));
        assertEquals(3, status(100));
    }
}
