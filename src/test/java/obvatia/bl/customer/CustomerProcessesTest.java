/*
 * Runs scheduled plant processes by number through runPlantProcess against rows that each test
 * inserts, then checks their effects. Those effects are the process row's STATUS, the database
 * rows the process changes, the log file it writes and the export files it creates. All tests
 * share plant 500001, with its language and business unit, inserted once before any test runs.
 * Settings are stored per plant with setting before a run, and the process row id is always the
 * plant id plus the process number.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The scheduled plant processes of bl.customer, run as the load balancer's process executor runs them. */
class CustomerProcessesTest extends DeliveryTestData {

    /**
     * Plant id and also the base of the process row ids: process 102 runs as row 500001 + 102 =
     * 500103.
     */
    private static final long PLANT = 500001;

    /**
     * Static and run once for the class, so plant 500001, language 500001 and business unit 500001
     * stay for every test. The delivery-scheme test's customers point at that business unit, and
     * the Cobra test stores its segment description in that language.
     */
    @BeforeAll
    static void plant() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into LANGUAGES (LANGUAGE_ID, CODE) values (500001, 'FR')");
            con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, TIMEZONEHRSDIFF) values (500001, '500001', 'Plant 500001', 500001, 0)");
            con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (500001, 500001, '500001')");
            return null;
        });
    }

    /**
     * Returns the text of the one log file whose name starts with the prefix, such as Process102.
     * A second file with the same prefix fails the assertion, and the log folder must exist for
     * listFiles to give an array.
     */
    private static String logOf(String logFileName) throws Exception {
        File[] logs = new File(ABSFolders.getInstance().getLogFolder()).listFiles((dir, name) -> name.startsWith(logFileName));
        assertEquals(1, logs.length);
        return Files.readString(logs[0].toPath());
    }

    /**
     * Reads the single STATUS value of process row PLANT + processID through count; for process
     * 102 this is row 500103.
     */
    private static long status(int processID) throws Exception {
        return count("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = " + (PLANT + processID));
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
        setting(PLANT, "LOGDESTINATION", "I", "1");
        runPlantProcess(PLANT + 102, 102, PLANT);
        String log = logOf("Process102");
        // The log must name the inactive customer by number and name together with the scheme
        // code, and must not mention the active customer.
        assertTrue(log.contains("500001") && log.contains("Closed Laundry") && log.contains("DS500001"), log);
        assertTrue(!log.contains("Open Laundry"), log);
        // After the run the process row's STATUS is expected to be 2.
        assertEquals(2, status(102));
        // the inactive customer's schemes are inactivated, the active customer's stay
        assertEquals(1, count("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMERDELIVERYSCHEME_ID = 500001 and ACTIVE = 'N'"));
        assertEquals(1, count("select count(*) from CUSTOMERDELIVERYSCHEME where CUSTOMERDELIVERYSCHEME_ID = 500002 and ACTIVE = 'Y'"));
    }

    @Test
    void customersOfTheClusterRangeAreExportedToCobra() throws Exception {
        // A fresh temporary folder, so the single-file assertion sees only this run's export.
        Path dir = Files.createTempDirectory("cobra");
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (500001, 'C500'), (500002, 'D500')");
            con.createStatement().executeUpdate("insert into MARKETSEGMENT_DESC (MARKETSEGMENT_ID, LANGUAGE_ID, DESCRIPTION) values (500001, 500001, 'Hotels')");
            con.createStatement().executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, ZIPCODE, CITY) values (500011, 'Main street 1', '1000', 'Brussels')");
            // Both customers are active and differ only in segment code: C500 falls inside the
            // cluster range set below, and D500 falls outside it.
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, MARKETSEGMENT_ID, DEBTOR_ID, VISITADDRESS_ID, "
                    + "INVOICEADDRESS_ID, PHONENO) values (500011, 500011, 'Hotel Cobra', 'Y', 500001, 500011, 500011, 500011, '0123'), "
                    + "(500012, 500012, 'Other segment', 'Y', 500002, 500012, 500011, 500011, null)");
            return null;
        });
        setting(PLANT, "EXPDIRCOBRA", "S", dir.toString());
        // C500 lies within C500 to C599, while D500 sorts after C599, so customer 500012 is left
        // out.
        setting(PLANT, "EXPCOBRAMINCLUSTER", "S", "C500");
        setting(PLANT, "EXPCOBRAMAXCLUSTER", "S", "C599");
        runPlantProcess(PLANT + 54, 54, PLANT);
        // Exactly one file with one line shows that only customer 500011 was written.
        List<Path> files = Files.list(dir).toList();
        assertEquals(1, files.size());
        List<String> lines = Files.readAllLines(files.get(0));
        assertEquals(1, lines.size());
        // Fields are quoted and separated by semicolons: number, name, street, zip code and city,
        // then 500011 again.
        assertTrue(lines.get(0).startsWith("\"500011\";\"Hotel Cobra\";\"Main street 1\";\"1000\";\"Brussels\";\"500011\";"), lines.get(0));
        assertTrue(lines.get(0).contains("\"C500 Hotels\""), lines.get(0));
    }

    @Test
    void routesOfTheirRangeDrivenBeforeTodayAreSettled() throws Exception {
        inTransaction(con -> {
            // Control rows 500021 and 500022 were driven yesterday on the routes numbered 9000 and
            // 1000, while 500023 runs today on the 9000 route.
            con.createStatement().executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, CODE, ROUTENUMBER) values (500021, 500001, 'R9000', 9000), "
                    + "(500022, 500001, 'R1000', 1000)");
            return con.createStatement().executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, SETTLEMENTSTATUS, DRIVINGDATE) values "
                    + "(500021, 500021, 500001, 1, current_date - 1), (500022, 500022, 500001, 1, current_date - 1), (500023, 500021, 500001, 1, current_date)");
        });
        // sub-contractor routes (number 9000) and web catalogue routes (number 1000) each by their process
        runPlantProcess(PLANT + 137, 137, PLANT);
        assertEquals(2, status(137));
        // Exactly one of the three rows gets a settlement timestamp from process 137, and the next
        // check shows it is 500021, with SETTLEMENTORIGIN 3.
        assertEquals(1, count("select count(*) from ROUTECONTROL where ROUTECONTROL_ID in (500021, 500022, 500023) and SETTLEMENTTIMESTAMP is not null"));
        assertEquals(1, count("select count(*) from ROUTECONTROL where ROUTECONTROL_ID = 500021 and SETTLEMENTORIGIN = 3"));
        runPlantProcess(PLANT + 85, 85, PLANT);
        // Process 85 then settles the 1000 route's row 500022. The row driven today stays
        // unsettled after both runs.
        assertEquals(1, count("select count(*) from ROUTECONTROL where ROUTECONTROL_ID = 500022 and SETTLEMENTORIGIN = 3"));
        assertEquals(0, count("select count(*) from ROUTECONTROL where ROUTECONTROL_ID = 500023 and SETTLEMENTTIMESTAMP is not null"));
    }

    @Test
    void htsFinancialExportCreatesItsFileAndRefusesAnExistingOneWhenCreateOnly() throws Exception {
        Path dir = Files.createTempDirectory("hts");
        // Folder, file name, charset, file operation and log destination are all set as plant
        // settings before the first run, with the file operation at 0.
        setting(PLANT, "EXPDIRFIBUHTS", "S", dir.toString());
        setting(PLANT, "EXPFILENAMEFIBUHTS", "S", "fibu.txt");
        setting(PLANT, "EXPORTCHARSET", "I", "1");
        setting(PLANT, "EXPFILEOPERATIONFIBUHTS", "I", "0");
        setting(PLANT, "LOGDESTINATION", "I", "2");
        // no stock transaction is waiting: the run says so, the export file exists and the temp file is gone
        runPlantProcess(PLANT + 84, 84, PLANT);
        assertEquals(2, status(84));
        assertTrue(logOf("Process84").contains("No transactions"), logOf("Process84"));
        // The folder holds exactly fibu.txt afterwards, so the run leaves no other file beside it.
        assertEquals(List.of(dir.resolve("fibu.txt")), Files.list(dir).toList());
        setting(PLANT, "EXPFILEOPERATIONFIBUHTS", "I", "1");
        // With the operation now 1 and fibu.txt already there from the first run, the second run
        // must throw instead of writing.
        Exception refused = assertThrows(ServerArchipelException.class, () -> runPlantProcess(PLANT + 84, 84, PLANT));
        assertEquals("The export file exists and may not be extended", refused.getMessage());
    }
}
