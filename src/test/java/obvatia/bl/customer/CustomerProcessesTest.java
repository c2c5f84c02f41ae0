package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.Session;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFolders;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The customer part's scheduled plant processes, run as the load balancer's process executor runs them. */
class CustomerProcessesTest extends AbsServerTestBase {

    private static final long PLANT = 500001, BU = 500001;

    @BeforeAll
    static void plant() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into LANGUAGES (LANGUAGE_ID, CODE) values (500001, 'FR')");
            con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, TIMEZONEHRSDIFF) values (500001, '500001', 'Plant 500001', 500001, 0)");
            con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (500001, 500001, '500001')");
            return null;
        });
        // the server registers itself (host and port of its settings) as startServer does, with no licence key here:
        // processes run in its name
        AppServerConfig appServerConfig = context.getBean(AppServerConfig.class);
        if (appServerConfig.getApplicationServer() == null) {
            appServerConfig.setHostName("TESTHOST");
            appServerConfig.setServerPort(50117);
            appServerConfig.registerApplicationServer("");
        }
    }

    private static void setting(String name, String dataType, String value) {
        SystemSetting ss = new SystemSetting();
        ss.setPlant(new Plant(PLANT));
        ss.setName(name);
        ss.setDataType(dataType);
        ss.setValue(value);
        context.getBean(SystemSettingsAndModulesMgr.class).updateSystemSettingsList(ss);
    }

    /** Runs the process of the plant as ProcessExecutor does: in a session of the plant, for its first business unit. */
    private static Exception runPlantProcess(int processID, String logFileName) throws Exception {
        PlantProcess plantProcess = inTransaction(con -> {
            con.createStatement().executeUpdate("merge into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, ACTIVE) key (PROCESS_ID) values ("
                    + processID + ", 'Process " + processID + "', '" + logFileName + "', 'Y')");
            con.createStatement().executeUpdate("merge into PLANTPROCESS (PLANTPROCESS_ID, PROCESS_ID, PLANT_ID, ACTIVE, STATUS, FREQUENCY, "
                    + "MODIFICATIONTIMESTAMP) key (PLANTPROCESS_ID) values (" + (500000 + processID) + ", " + processID + ", " + PLANT
                    + ", 'Y', 0, 1, current_timestamp)");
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

    private static String logOf(String logFileName) throws Exception {
        File[] logs = new File(ABSFolders.getInstance().getLogFolder()).listFiles((dir, name) -> name.startsWith(logFileName));
        assertEquals(1, logs.length);
        return Files.readString(logs[0].toPath());
    }

    private static long status(int processID) throws Exception {
        return count("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = " + (500000 + processID));
    }

    private static long count(String sql) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(sql);
            rs.next();
            return rs.getLong(1);
        });
    }

    @Test
    void inactiveCustomersDeliverySchemesAreLogged() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into DAY (DAY_ID, CODE, DAYNUMBER) values (500001, 'MO', 2)");
            con.createStatement().executeUpdate("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE) values (500001, 'DS500001')");
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID) values "
                    + "(500001, 500001, 'Closed Laundry', 'N', 500001), (500002, 500002, 'Open Laundry', 'Y', 500001)");
            con.createStatement().executeUpdate("insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DELIVERYSCHEME_ID, DAY_ID, ACTIVE) "
                    + "values (500001, 500001, 500001, 500001, 'Y'), (500002, 500002, 500001, 500001, 'Y')");
            return null;
        });
        setting("LOGDESTINATION", "I", "1");
        assertNull(runPlantProcess(102, "InactCDS500001"));
        String log = logOf("InactCDS500001");
        assertTrue(log.contains("500001") && log.contains("Closed Laundry") && log.contains("DS500001"), log);
        assertTrue(!log.contains("Open Laundry"), log);
        assertEquals(2, status(102));
        // the inactive customer's schemes are inactivated, the active customer's stay
        assertEquals(1, count("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMERDELIVERYSCHEME_ID = 500001 and ACTIVE = 'N'"));
        assertEquals(1, count("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMERDELIVERYSCHEME_ID = 500002 and ACTIVE = 'Y'"));
    }

    @Test
    void customersOfTheClusterRangeAreExportedToCobra() throws Exception {
        Path dir = Files.createTempDirectory("cobra");
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (500001, 'C500'), (500002, 'D500')");
            con.createStatement().executeUpdate("insert into MARKETSEGMENT_DESC (MARKETSEGMENT_ID, LANGUAGE_ID, DESCRIPTION) values (500001, 500001, 'Hotels')");
            con.createStatement().executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (500011, 'Main street 1', '1000', 'Brussels')");
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, MARKETSEGMENT_ID, DEBTOR_ID, VISITADDRESS_ID, "
                    + "INVOICEADDRESS_ID, PHONENO) values (500011, 500011, 'Hotel Cobra', 'Y', 500001, 500011, 500011, 500011, '0123'), "
                    + "(500012, 500012, 'Other segment', 'Y', 500002, 500012, 500011, 500011, null)");
            return null;
        });
        setting("EXPDIRCOBRA", "S", dir.toString());
        setting("EXPCOBRAMINCLUSTER", "S", "C500");
        setting("EXPCOBRAMAXCLUSTER", "S", "C599");
        assertNull(runPlantProcess(54, "Cobra500001"));
        List<Path> files = Files.list(dir).toList();
        assertEquals(1, files.size());
        List<String> lines = Files.readAllLines(files.get(0));
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("\"500011\";\"Hotel Cobra\";\"Main street 1\";\"1000\";\"Brussels\";\"500011\";"), lines.get(0));
        assertTrue(lines.get(0).contains("\"C500 Hotels\""), lines.get(0));
    }

    @Test
    void routesOfTheirRangeDrivenBeforeTodayAreSettled() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, CODE, ROUTENUMBER) values (500021, 500001, 'R9000', 9000), "
                    + "(500022, 500001, 'R1000', 1000)");
            return con.createStatement().executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DTOPLANT_ID, SETTLEMENTSTATUS, DRIVINGDATE) values "
                    + "(500021, 500021, 500001, 1, current_date - 1), (500022, 500022, 500001, 1, current_date - 1), (500023, 500021, 500001, 1, current_date)");
        });
        // sub-contractor routes (number 9000) and web catalogue routes (number 1000) each by their process
        assertNull(runPlantProcess(137, "SettleSub500001"));
        assertEquals(2, status(137));
        assertEquals(1, count("select count(*) from ROUTECONTROL where ROUTECONTROL_ID in (500021, 500022, 500023) and SETTLEMENTTIMESTAMP is not null"));
        assertEquals(1, count("select count(*) from ROUTECONTROL where ROUTECONTROL_ID = 500021 and SETTLEMENTORIGIN = 1"));
        assertNull(runPlantProcess(85, "SettleWeb500001"));
        assertEquals(1, count("select count(*) from ROUTECONTROL where ROUTECONTROL_ID = 500022 and SETTLEMENTORIGIN = 1"));
        assertEquals(0, count("select count(*) from ROUTECONTROL where ROUTECONTROL_ID = 500023 and SETTLEMENTTIMESTAMP is not null"));
    }
}
