/*
 * Runs scheduled plant processes through the DeliveryTestData helper runPlantProcess and checks
 * what they leave in the database: the PLANTPROCESS status, the rows the process changes, and the
 * process log. Plant 400201 and its language, business unit and workstation are created once
 * before all tests; the other tests make their own plants with createPlantAndCustomer under
 * separate ID ranges, so their rows do not mix. Runs for plant 400201 use process row 400000 plus
 * the process number, which status reads back. Where a process talks to a report or mail server, a
 * local ServerSocket on a free port receives the connection.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.dal.DbUtils;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The platform's scheduled plant processes, each run as the load balancer's process executor runs it. */
class PlatformProcessesTest extends DeliveryTestData {

    /**
     * Also used as the ID of the plant's language, business unit and workstation, so the language
     * the session should get is 400201 as well.
     */
    private static final long PLANT = 400201;

    @BeforeAll
    static void plant() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into LANGUAGES (LANGUAGE_ID, CODE) values (400201, 'EN')");
            con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, TIMEZONEHRSDIFF) values (400201, '400201', 'Plant 400201', 400201, 0)");
            con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (400201, 400201, '400201')");
            con.createStatement().executeUpdate("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (400201, 'WS400201', 'Workstation', 400201, 400201)");
            return null;
        });
    }

    /**
     * Reads the status of the process row that runPlantProcess(400000 + n, n, PLANT) used, for
     * example status(155) reads row 400155; the tests expect 2 after a successful run and 3 after
     * a failed one.
     */
    private static long status(int processID) throws Exception {
        return count("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = " + (400000 + processID));
    }

    @Test
    void aScheduledRunWorksInTheLanguageOfItsPlant() throws Exception {
        PlantProcess scheduled = new PlantProcess(950006);
        // Only the ID is set on the plant, so the session has to look up the plant's language
        // itself.
        scheduled.setPlant(new Plant(PLANT)); // as the scheduler reads the plant processes: the plant's ID
        // The anonymous subclass adds session() only so the test can call
        // createSessionForProcessExecution directly, without running the task.
        Session session = new TaskScheduledProcess(scheduled, null) {
            Session session() throws Exception {
                return createSessionForProcessExecution();
            }
        }.session();
        assertEquals(400201, session.getCurrentLanguage().getID());
    }

    @Test
    void createCreditCardTransactionsChargesTheInvoicesOfTheCustomersOfThePlantDueToday() throws Exception {
        java.time.LocalDate today = java.time.LocalDate.now();
        // week is the weekday's occurrence in the month: days 1 to 7 give 1, 8 to 14 give 2, so
        // the 15th gives (15 - 1) / 7 + 1 = 3.
        int weekday = today.getDayOfWeek().getValue(), week = (today.getDayOfMonth() - 1) / 7 + 1;
        // every day (2), every day but of another plant, the n-th weekday (3) of this week and of another week
        int[][] schedules = {{2, 0, 0}, {2, 0, 0}, {3, week, weekday}, {3, week % 4 + 1, weekday}};
        inTransaction(con -> {
            for (int i = 0; i < 4; i++) {
                long id = 984001 + i;
                DbUtils.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, PAYMENTTYPE, DEFAULTBUSINESSUNIT_ID) values (?, ?, 'Cc', 2, ?)", id, id, i == 1 ? 984001 : PLANT);
                DbUtils.update("insert into CREDITCARDCHARGESCHEDULE (CREDITCARDCHARGESCHEDULE_ID, CUSTOMER_ID, TYPE, DAYOFWEEKINMONTH, DAYOFWEEK) values (?, ?, ?, ?, ?)",
                        id, id, schedules[i][0], schedules[i][1], schedules[i][2]);
                DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, BILLTOCUSTOMER_LINK_ID, PRINTDATE, ALREADYPAID, DOCUMENTTYPE, PAYTHISAMOUNT)"
                        + " values (?, ?, ?, current_date, 'N', 1, 10)", id, id, id);
            }
            // Its update count becomes the lambda's result; it comes last in the same transaction
            // as the customers.
            return DbUtils.update("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (984001, 984001, '984001')");
        });
        runPlantProcess(400155, 155, PLANT);
        assertEquals(2, status(155));
        // Expected: 984001 (every day, this plant) and 984003 (this week's weekday); 984002 is of
        // another plant and 984004 is due in another week.
        assertEquals(List.of(984001L, 984003L), inTransaction(con -> DbUtils.queryLongs("select INVOICEHEADER_ID from CREDITCARDTRANSACTION"
                + " where INVOICEHEADER_ID between 984001 and 984004 and ORIGIN = 8 order by 1")));
    }

    @Test
    void routeFinalizationMakesARouteWithoutOpenNotesReadyForTransfer() throws Exception {
        createPlantAndCustomer(950001);
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("update CUSTOMER set DEFAULTINVOICEBUSINESSUNIT_ID = 950001 where CUSTOMER_ID = 950001");
            st.executeUpdate("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, CODE) values (950001, 950001, 57, 'R950001')");
            st.executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE) values (950001, 950001, 950001, current_date)");
            st.executeUpdate("insert into ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, FINALIZATIONSTATUS) values (950001, 1)");
            // No packing notes are inserted for the stop, so the route has no open notes.
            st.executeUpdate("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) values (950001, 950001, 950001, 0)");
            // a pre-script of the plant process, run before the process
            st.executeUpdate("insert into DATABASESCRIPT (DATABASESCRIPT_ID, CODE, DESCRIPTION, SCRIPT, ACTIVE) values (950001, 'PRE950001', 'Pre', "
                    + "'update ROUTE set CODE = ''PRE'' where ROUTE_ID = 950001', 'Y')");
            // The process row names the pre-script; the run below uses this row (950001) with
            // process number 181.
            st.executeUpdate("insert into PLANTPROCESS (PLANTPROCESS_ID, PRESCRIPT_ID) values (950001, 950001)");
            return null;
        });
        runPlantProcess(950001, 181, 950001);
        // The pre-script's execution is recorded with result 0, and the next check shows its
        // update actually reached ROUTE.
        assertEquals(0, count("select RESULT from DATABASESCRIPTEXECUTION where DATABASESCRIPT_ID = 950001"));
        assertEquals(1, count("select count(*) from ROUTE where ROUTE_ID = 950001 and CODE = 'PRE'"));
        // 2: ready for transfer to the route assistant, the run's start and end recorded
        assertEquals(2, count("select FINALIZATIONSTATUS from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 950001"));
        assertEquals(1, count("select count(*) from ROUTECONTROLFINALIZATION where ROUTECONTROL_ID = 950001 and ENDFINALIZATIONTIMESTAMP is not null"));
        // the run's log (the job made first for the plant process), as the log viewer of a client writes it to a file
        long job = count("select min(ABSLOGPROCESSJOB_ID) from ABSLOGPROCESSJOB where PLANTPROCESS_ID = 950001");
        long part = count("select min(ABSLOGPROCESSJOBPART_ID) from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID = " + job);
        // writeAbsLogProcessJob is called within a session of plant 950001; the session is ended
        // in finally so no later test inherits it.
        startSession(950001);
        try {
            // -1 as the part writes the whole job to a file; the check looks for the job ID, the
            // plant, the route and the finalization message.
            String log = Files.readString(context.getBean(ApplicationAccessMgr.class).writeAbsLogProcessJob(null, job, -1).toPath());
            assertTrue(log.contains(" " + job) && log.contains("P950001 Plant") && log.contains("Route 57 of") && log.contains("ready for transfer to the route assistant"), log);
            // one part of it
            log = Files.readString(context.getBean(ApplicationAccessMgr.class).writeAbsLogProcessJob(null, job, part).toPath());
            assertTrue(log.contains("ready for transfer to the route assistant"), log);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // and as the log status shows the part
        assertTrue(((AbsLogProcessJobPart) context.getBean(ApplicationAccessMgr.class).getAbsLogProcessJobPart(part)).getAllAbsLogProcessJobLines().size() > 1);
    }

    @Test
    void webServiceLogCleanUpRemovesTheRowsOlderThanItsDays() throws Exception {
        createPlantAndCustomer(950002);
        // Keep rows for 3650 days: the row from 2000 is older and is removed, the one stamped now
        // stays.
        setting(950002, "REMOVEWEBSERVICELOG", "I", "3650");
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into WEBSERVICELOG (WEBSERVICELOG_ID, FUNCTION, REQUESTTIMESTAMP) values (950001, 'F950001', timestamp '2000-01-01 00:00:00')");
            con.createStatement().executeUpdate("insert into WEBSERVICELOG (WEBSERVICELOG_ID, FUNCTION, REQUESTTIMESTAMP) values (950002, 'F950002', current_timestamp)");
            return null;
        });
        runPlantProcess(950002, 70, 950002);
        // The sum is 950002 only if just the newer row is left.
        assertEquals(950002, count("select sum(WEBSERVICELOG_ID) from WEBSERVICELOG where WEBSERVICELOG_ID in (950001, 950002)"));
    }

    @Test
    void webServiceLogCleanUpOfAPlantThatKeepsNoLogEndsWell() throws Exception {
        createPlantAndCustomer(5008010);
        setting(5008010, "REMOVEWEBSERVICELOG", "I", "3650");
        // With no log the run has no log job, and the test checks that it still ends with status
        // 2.
        setting(5008010, "LOGDESTINATION", "I", "-1"); // no log: the run has no log job
        inTransaction(con -> con.createStatement().executeUpdate("insert into WEBSERVICELOG (WEBSERVICELOG_ID, FUNCTION, REQUESTTIMESTAMP)"
                + " values (5008011, 'F5008011', timestamp '2000-01-01 00:00:00'), (5008012, 'F5008012', current_timestamp)"));
        runPlantProcess(5008010, 70, 5008010);
        assertEquals(5008012, count("select sum(WEBSERVICELOG_ID) from WEBSERVICELOG where WEBSERVICELOG_ID in (5008011, 5008012)"));
        assertEquals(2, count("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = 5008010"));
    }

    @Test
    void exportInvoicesToPDFStopsWithoutItsFolder() throws Exception {
        // no PDFEXPORTPATH setting: the run stops before it asks the report server
        assertThrows(Exception.class, () -> runPlantProcess(400108, 108, PLANT));
        // The run throws, and its row is still set to status 3 rather than left in progress.
        assertEquals(3, status(108)); // failed, not left in progress
    }

    @Test
    void exportInvoicesToPDFTakesThePrintedInvoicesOfThePlantNotExportedYet() throws Exception {
        long a = 950010, b = 950020;
        createPlantAndCustomer(a);
        createPlantAndCustomer(b);
        // Only plant A has an export folder; plant B's invoice must be skipped by plant filtering,
        // not by a missing setting.
        setting(a, "PDFEXPORTPATH", "S", Files.createTempDirectory("pdf").toString());
        // plant A: printed (taken), printed and exported before (left alone); plant B: printed (left alone)
        inTransaction(con -> DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, INVOICEBUSINESSUNIT_ID, DELTOCUSTOMER_LINK_ID,"
                + " PRINTDATE, EXPORTITELLA) values (950011, 950011, 950010, 950010, current_date, null), (950012, 950012, 950010, 950010, current_date,"
                + " current_date - 1), (950021, 950021, 950020, 950020, current_date, null)"));
        // Port 0 binds a free port, which the process is pointed at; the finally block sets the
        // host back to null and the port to 0 so no other test reaches the closed socket.
        try (ServerSocket server = new ServerSocket(0)) {
            obvatia.util.SendReportsFromServer.setReportServerRMIportAndHost("localhost", server.getLocalPort());
            runPlantProcess(a, 108, a);
        } finally {
            obvatia.util.SendReportsFromServer.setReportServerRMIportAndHost(null, 0);
        }
        // no report engine here: the invoice taken is logged as not exported and keeps its stamp (none)
        assertEquals(List.of("Invoice 950011 Invoice not exported to PDF:"), inTransaction(con -> DbUtils.queryRows("select L.MESSAGE from ABSLOGPROCESSJOBLINE L"
                + " join ABSLOGPROCESSJOBPART P on P.ABSLOGPROCESSJOBPART_ID = L.ABSLOGPROCESSJOBPART_ID join ABSLOGPROCESSJOB J on J.ABSLOGPROCESSJOB_ID"
                + " = P.ABSLOGPROCESSJOB_ID where J.PLANTPROCESS_ID = ? and L.MESSAGE like 'Invoice 9500%'", a).stream().map(r -> ((String) r[0]).trim()).toList()));
        // The one stamped invoice is 950012 from its insert; the failed 950011 still has none.
        assertEquals(1, count("select count(*) from INVOICEHEADER where INVOICEHEADER_ID in (950011, 950012, 950021) and EXPORTITELLA is not null"));
    }

    @Test
    void sendDeliveryNotesByEmailMailsTheNotesReadyToBeSentToTheirContact() throws Exception {
        createPlantAndCustomer(950004);
        // A status ID looked up by the helper for this plant; both notes get it, so they differ
        // only in EMAILSTATUS.
        long processed = status("PN", "30", 950004);
        Path pdfDir = Files.createTempDirectory("dn");
        Files.createDirectories(pdfDir.resolve("950004"));
        // The process finds the PDF under the export folder in a subfolder named 950004; the file
        // holds just a PDF header line and text.
        Files.writeString(pdfDir.resolve("950004/DeliveryNote_950004.pdf"), "%PDF-1.4 note");
        inTransaction(con -> {
            DbUtils.update("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, LASTNAME, EMAIL) values (950004, 950004, 1, 'Dn', 'dn@example.org')");
            // The contact person is linked through the department, so the mail is addressed to
            // that person's e-mail.
            DbUtils.update("update DEPARTMENT set CONTACTPERSON_ID = 950004 where DEPARTMENT_ID = 950004");
            DbUtils.update("insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, PLANT_ID, BUSINESSUNIT_ID, FROMACCOUNT, SUBJECT, BODY)"
                    + " values (950004, 9, 950004, 950004, 'plant@example.org', 'Delivery note', 'Attached')");
            // ready to be sent (1), and one not released for e-mail yet (0)
            DbUtils.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, PROCESSBUSINESSUNIT_ID, STATUS_ID, EMAILMAYBESENT, EMAILSTATUS, ORIGIN)"
                    + " values (950004, 950004, 950004, 950004, 950004, ?, 'Y', 1, 1), (950005, 950005, 950004, 950004, 950004, ?, 'Y', 0, 1)", processed, processed);
            return null;
        });
        try (ServerSocket smtp = new ServerSocket(0)) {
            for (String[] s : new String[][] {{"PDFEXPORTPATH", "S", pdfDir.toString()}, {"SMTPSERVERNAME", "S", "localhost"}, {"MAILUSERNAME", "S", ""},
                    {"MAILUSERPASSWORD", "S", ""}, {"MAILPORT", "I", String.valueOf(smtp.getLocalPort())}, {"EMAILVIASECURESMTPS", "B", "N"}, {"DEBUG_LEVEL", "I", "0"}}) {
                setting(950004, s[0], s[1], s[2]);
            }
            // The mail is read on another thread because runPlantProcess blocks while it sends;
            // the 20-second wait makes a hung send fail the test instead of stalling it.
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> mailReceived(smtp));
            runPlantProcess(950004, 100, 950004);
            String received = mail.get(20, TimeUnit.SECONDS);
            // The SMTP dialogue must name the contact as recipient and carry the PDF's file name
            // as attachment.
            assertTrue(received.contains("RCPT TO:<dn@example.org>") && received.contains("DeliveryNote_950004.pdf"), received);
        }
        // The sent note goes from 1 to 2; the note with EMAILSTATUS 0 is neither sent nor changed.
        assertEquals(List.of(2L, 0L), inTransaction(con -> DbUtils.queryLongs("select EMAILSTATUS from PACKINGNOTE where PACKINGNOTE_ID in (950004, 950005) order by PACKINGNOTE_ID")));
    }

    @Test
    void sendDeliveryNotesByEmailStopsWithoutMailSettings() throws Exception {
        // no MAILPORT setting: the process is marked failed and sends nothing
        runPlantProcess(400100, 100, PLANT);
        // Without MAILPORT the run does not throw, but it ends with status 3.
        assertEquals(3, status(100));
    }

    @Test
    void hl7ImportGivesAKnownResidentTheNewNameAlsoToSearchBy() throws Exception {
        // The client is found by LEGACYCODE, which matches the patient ID in the PID segment of
        // the message below.
        createPlantAndCustomer(4967031);
        inTransaction(con -> con.createStatement().executeUpdate("insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME, FIRSTNAME, SEARCHNAME, LEGACYCODE) "
                + "values (4967031, 1, 4967031, 1, 'Miller', 'Anna', 'MILLER', 'H4967031')"));
        Path dir = Files.createTempDirectory("hl7");
        // ADT^A08 is an HL7 patient-update message; PID field 5 carries the new name Smith^Anna.
        Files.write(dir.resolve("adt4967031.hl7"), List.of("MSH|^~\\&|CARE|HOME|||20260101||ADT^A08|4967031|P|2.3", "PID|1||H4967031||Smith^Anna", "PV1|1|I|D4967031"));
        setting(4967031, "IMPDIRHL7", "S", dir.toString());
        runPlantProcess(4967031, 67, 4967031);
        // Both the name and the upper-case search name must take the new last name.
        assertEquals(1, count("select count(*) from CLIENT where CLIENT_ID = 4967031 and NAME = 'Smith' and SEARCHNAME = 'SMITH'"));
    }
}
