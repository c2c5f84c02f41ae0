/*
 * Runs the report-making message services against a test database in two ways: through the plant
 * processes, and through the message manager as a client would call it. The report server is
 * either missing or is a local socket that accepts connections but renders nothing. Each test
 * seeds its own rows from a separate base ID and makes one run or call. It then checks the stored
 * report parameters, the queued e-mails, the status columns and the process log. reportServer
 * changes shared server settings, so every use must be undone in a finally block.
 */
package obvatia.bl.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.bl.delivery.DeliveryTestData;
import obvatia.bl.product.WebOrder;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SendReportsFromServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The reports that the message services have GenerateReportService make: their parameters are stored for the
 * report server (REPORTPARAM, by run), which renders them; the report engine is not available here.
 */
class GenerateReportServiceTest extends DeliveryTestData {

    /** The stored report parameters (ID, then the number and string values named) of the run of the parameter with the ID. */
    private static List<List<Object>> reportParams(long id, String columns) throws Exception {
        // The subquery finds the run that holds the given parameter row, so every row of that run
        // is returned, ordered by ID. Numbers become long so that rows compare equal to literals
        // such as 3L whatever numeric type JDBC returns. Strings and nulls pass through unchanged,
        // and Stream.toList accepts the nulls.
        return inTransaction(con -> DbUtils.queryRows("select REPORTPARAM_ID, " + columns + " from REPORTPARAM where REPORTRUN_ID in"
                + " (select REPORTRUN_ID from REPORTPARAM where REPORTPARAM_ID = ?) order by 1", id)).stream()
                .map(r -> Arrays.stream(r).map(v -> v instanceof Number n ? (Object) n.longValue() : v).toList()).toList();
    }

    /** The number of lines like the pattern in the log of the plant process's runs. */
    private static long logged(long plantProcessID, String pattern) throws Exception {
        // The lines are reached through their part and job, which carry the plant process ID. The
        // pattern is an SQL LIKE pattern, so % matches any run of characters.
        return inTransaction(con -> DbUtils.queryLong(0, "select count(*) from ABSLOGPROCESSJOBLINE L join ABSLOGPROCESSJOBPART P on P.ABSLOGPROCESSJOBPART_ID"
                + " = L.ABSLOGPROCESSJOBPART_ID join ABSLOGPROCESSJOB J on J.ABSLOGPROCESSJOB_ID = P.ABSLOGPROCESSJOB_ID where J.PLANTPROCESS_ID = ? and L.MESSAGE like ?",
                plantProcessID, pattern));
    }

    @Test
    void delinquencyLettersAreMadeForTheCustomersWithOverdueDebtsOnly() throws Exception {
        // Every row of this test is keyed from this base (id, id + 1, …), and each test uses its
        // own base, so their rows do not collide.
        long id = 680000;
        createPlantAndCustomer(id);
        setting(id, "PDFEXPORTPATH", "S", Files.createTempDirectory("dl").toString());
        inTransaction(con -> {
            // The first customer is made active, and its invoice unit is given the base ID that
            // the expected string "B" + id is built from.
            DbUtils.update("update CUSTOMER set ACTIVE = 'Y', DEFAULTINVOICEBUSINESSUNIT_ID = ? where CUSTOMER_ID = ?", id, id);
            // The late payer is customer id + 1 and uses the same units as the first customer.
            DbUtils.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID)"
                    + " values (? + 1, ? + 1, 'Late payer', 'Y', ?, ?)", id, id, id, id);
            // Only this plant gets this e-mail setting, for document type 42.
            DbUtils.update("insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, PLANT_ID, SENDINGAPPLICATION, FROMACCOUNT, SUBJECT, BODY)"
                    + " values (?, 42, ?, 1, 'plant@example.org', 'Overdue', 'See attached')", id, id);
            // the first customer owes only what is not due yet; the second also 35 and 130 days old debts
            DbUtils.update("insert into ARTRANSACTION (ARTRANSACTION_ID, BILLTOCUSTOMERLINK_ID, ARTRANSACTIONDATE, AMOUNTOPEN, DEBITCREDIT, ISOPEN_YN) values"
                    + " (?, ?, current_date - 5, 40, 'D', 'Y'), (? + 1, ? + 1, current_date - 5, 5, 'D', 'Y'), (? + 2, ? + 1, current_date - 35, 30, 'D', 'Y'),"
                    + " (? + 3, ? + 1, current_date - 130, 20, 'D', 'Y')", id, id, id, id, id, id, id, id);
            return null;
        });

        // process 187, as the scheduler runs it: the letter's report ends at the report server, which is not there
        Exception ex = assertThrows(ServerArchipelException.class, () -> runPlantProcess(id, 187, id));

        // Passing the message as the assertion text shows the real error when the check fails.
        assertTrue(ex.getMessage().contains("report server"), ex.getMessage());
        // the letter of the late payer: group 3 (the oldest bucket decides), the plant, the collection bounds, its buckets and unit
        assertEquals(List.of(List.of(id + 1, 0L, 3L, id, 999999L, 5L, 30L, 0L, 0L, 20L, "B" + id)),
                reportParams(id + 1, "NUMBER1VALUE, NUMBER2VALUE, NUMBER3VALUE, NUMBER4VALUE, NUMBER5VALUE, NUMBER6VALUE, NUMBER7VALUE, NUMBER8VALUE, NUMBER9VALUE, STRINGVALUE"));
        // No parameter row has the first customer's ID, so no run is found for it. The late
        // payer's run lists its debts by age: the 5-day-old 5, the 35-day-old 30 and the
        // 130-day-old 20. These fill the first, second and fifth of the five amounts.
        assertEquals(List.of(), reportParams(id, "NUMBER2VALUE"));
        // Exactly one log line of the run records the failed sending and mentions the report
        // server.
        assertEquals(1, logged(id, "Error sending emails%report server%"));
        // Nothing was queued for either customer.
        assertEquals(Long.valueOf(0), inTransaction(con -> DbUtils.queryLong(0, "select count(*) from MESSAGE_CUSTOMER where CUSTOMER_ID in (?, ? + 1)", id, id)));
    }

    /** Points the server's report server (ServerMgr's setting, as its start hands it on) at the port; null: none. */
    private static void reportServer(ServerSocket server) {
        // The bean is unwrapped from any Spring proxy, so the fields are written on the real
        // ServerMgr object and not on the proxy.
        Object serverMgr = AopTestUtils.getUltimateTargetObject(context.getBean(ServerMgr.class));
        ReflectionTestUtils.setField(serverMgr, "reportServerHost", server == null ? null : "localhost");
        ReflectionTestUtils.setField(serverMgr, "reportServerRMIPort", server == null ? 0 : server.getLocalPort());
        // SendReportsFromServer keeps its own copy through a static setter, so it is set together
        // with the bean fields. A null host with port 0 stands for no report server.
        SendReportsFromServer.setReportServerRMIportAndHost(server == null ? null : "localhost", server == null ? 0 : server.getLocalPort());
    }

    @Test
    void containerUsageReportsAreMadeForTheNewStopsAndQueuedOnceMade() throws Exception {
        long id = 680080;
        createPlantAndCustomer(id);
        Path exportPath = Files.createTempDirectory("cu");
        setting(id, "EXPORTDIRCNTUSAGERPT", "S", exportPath.toString());
        // the report of the second stop was made before (e-mail status 1)
        Files.createDirectories(exportPath.resolve(String.valueOf(id)));
        // The second stop already has a PDF. Its name holds the stop ID and it sits in a
        // subdirectory named after the plant, so it can be queued without rendering.
        Files.writeString(exportPath.resolve(id + "/ReportContainerUsage_" + (id + 1) + ".pdf"), "%PDF-1.4");
        inTransaction(con -> {
            DbUtils.update("update CUSTOMER set EMAIL = 'cu@example.org' where CUSTOMER_ID = ?", id);
            DbUtils.update("insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, PLANT_ID, SENDINGAPPLICATION, FROMACCOUNT, SUBJECT, BODY)"
                    + " values (?, 20, ?, 1, 'plant@example.org', 'Containers', 'See attached')", id, id);
            DbUtils.update("insert into ROUTE (ROUTE_ID, CODE, PLANT_ID, ROUTENUMBER) values (?, 'R'||?, ?, 8)", id, id, id);
            // The flag on the route control reads 'Y' now and is expected to read 'N' after the
            // run.
            DbUtils.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, DTOPLANT_ID, PLANT_ID, DRIVINGDATE, EMAILCNTUSAGERPT) values (?, ?, ?, ?, current_date, 'Y')", id, id, id, id);
            // Stop id has no e-mail status yet, and stop id + 1 starts at status 1.
            DbUtils.update("insert into STOP (STOP_ID, STOPNUMBER, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS, EMAILSTATUSCNTUSAGERPT) values (?, 1, ?, ?, 0, null), (? + 1, 2, ?, ?, 0, 1)",
                    id, id, id, id, id, id);
            return null;
        });

        PlantProcess run;
        // Port 0 binds a free port. The socket accepts connections but no report engine answers,
        // so rendering the first stop fails while the run still completes.
        try (ServerSocket server = new ServerSocket(0)) {
            reportServer(server);
            run = runPlantProcess(id, 130, id);
        } finally {
            // The reset runs in finally, so later tests see no report server even if the run
            // throws.
            reportServer(null);
        }

        // the first stop's report went to the report server (which has no engine here); the second is queued
        assertEquals(6, run.getStatus());
        // In LIKE, "_" is itself a one-character wildcard, so the pattern matches any character
        // followed by the second stop's ID and .pdf. Only the first matching row is compared.
        assertEquals(List.of("cu@example.org", "ReportContainerUsage_" + (id + 1) + ".pdf"), inTransaction(con -> List.of(DbUtils.queryRows("select E.EMAILTO,"
                + " A.ATTACHEMENTNAME from MESSAGE_EMAIL E join MESSAGE_ATTACHEMENTS A on A.MESSAGE_ID = E.MESSAGE_ID where A.ATTACHEMENTNAME like ?", "%_" + (id + 1) + ".pdf").get(0))));
        // coalesce turns a null into 0. The first stop stays unset, and the second moves from 1 to
        // 3.
        assertEquals(List.of(0L, 3L), inTransaction(con -> DbUtils.queryLongs("select coalesce(EMAILSTATUSCNTUSAGERPT, 0) from STOP where ROUTECONTROL_ID = ? order by STOP_ID", id)));
        // The route control's flag is cleared once its stops are handled.
        assertEquals(List.of("N"), inTransaction(con -> DbUtils.queryRows("select EMAILCNTUSAGERPT from ROUTECONTROL where ROUTECONTROL_ID = ?", id).stream().map(r -> r[0]).toList()));
        // The log names the report template for which no engine was found.
        assertEquals(1, logged(id, "%No report engine%ReportContainerUsage.rpt%"));
    }

    @Test
    void theDeliveryNotesOfAContactAreZippedIntoOneMessageAndANoteWithoutPdfGoesToTheReportServer() throws Exception {
        long id = 680040;
        createPlantAndCustomer(id);
        Path exportPath = Files.createTempDirectory("dn");
        setting(id, "PDFEXPORTPATH", "S", exportPath.toString());
        // The value is stored as STATUS_ID on all four notes.
        long shipped = status("PN", "30", id);
        Files.createDirectories(exportPath.resolve(String.valueOf(id)));
        for (long note : new long[] {id, id + 1}) {
            // Only the first two notes, id and id + 1, get a PDF file.
            Files.writeString(exportPath.resolve(id + "/DeliveryNote_" + note + ".pdf"), "%PDF-1.4");
        }
        inTransaction(con -> {
            DbUtils.update("update CUSTOMER set LANGUAGE_ID = ? where CUSTOMER_ID = ?", id, id);
            DbUtils.update("insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, PLANT_ID, BUSINESSUNIT_ID, SENDINGAPPLICATION, FROMACCOUNT, SUBJECT, BODY)"
                    + " values (?, 9, ?, ?, 1, 'plant@example.org', 'Notes', 'See attached')", id, id, id);
            DbUtils.update("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, LASTNAME, EMAIL) values (?, ?, 1, 'Dn', 'dn@example.org')", id, id);
            DbUtils.update("update DEPARTMENT set CONTACTPERSON_ID = ? where DEPARTMENT_ID = ?", id, id);
            // four shipped notes to send: the third has no PDF yet, nor the fourth, a correction ticket (origin 3)
            for (long pn = id; pn < id + 4; pn++) {
                // Every note starts at EMAILSTATUS 1 with EMAILMAYBESENT 'Y'. ORIGIN is 3 only for
                // note id + 3 and 1 for the others.
                DbUtils.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID, STATUS_ID,"
                        + " EMAILSTATUS, EMAILMAYBESENT, ORIGIN) values (?, ?, ?, ?, ?, ?, ?, 1, 'Y', ?)", pn, pn, id, id, id, id, shipped, pn == id + 3 ? 3 : 1);
            }
            return null;
        });

        // Process 100 completes with status 6 although two notes have no PDF.
        assertEquals(6, runPlantProcess(id, 100, id).getStatus());

        // the two PDFs in one zip, linked to both notes; the files are removed once queued
        List<Object[]> sent = inTransaction(con -> DbUtils.queryRows("select L.PACKINGNOTE_ID, E.EMAILTO, A.ATTACHEMENTNAME from PACKINGNOTEMESSAGE L"
                + " join MESSAGE_EMAIL E on E.MESSAGE_ID = L.MESSAGE_ID join MESSAGE_ATTACHEMENTS A on A.MESSAGE_ID = L.MESSAGE_ID where L.PACKINGNOTE_ID between ? and ? + 3"
                + " order by 1", id, id));
        // One link row per sent note: both notes point at the same message, so each row carries
        // the same e-mail and attachment.
        assertEquals(2, sent.size());
        // asLong turns the driver's numeric type into a long so it compares equal to id + 1.
        assertEquals(List.of(id + 1, "dn@example.org"), List.of(DbUtils.asLong(sent.get(1)[0]), sent.get(1)[1]));
        // The zip name is the base ID, an underscore and fourteen digits.
        assertTrue(((String) sent.get(0)[2]).matches(id + "_\\d{14}\\.zip"), (String) sent.get(0)[2]);
        // Files.list holds an open directory stream, so it is closed by the try block. An empty
        // listing shows that both PDFs were deleted after queueing.
        try (var left = Files.list(exportPath.resolve(String.valueOf(id)))) {
            assertEquals(List.of(), left.toList());
        }
        // Only the two zipped notes move from 1 to 2. The notes without a PDF keep status 1.
        assertEquals(List.of(2L, 2L, 1L, 1L), inTransaction(con -> DbUtils.queryLongs("select EMAILSTATUS from PACKINGNOTE where PACKINGNOTE_ID between ? and ? + 3 order by PACKINGNOTE_ID", id, id)));
        // the others were asked of the report server: the delivery note by its number in the customer's language, the correction ticket by its number
        assertEquals(List.of(List.of(id + 2, 1L, "EN", "N")), reportParams(id + 2, "NUMBERVALUE, STRINGVALUE, STRINGVALUE1"));
        // Arrays.asList is used because the expected row holds nulls, and List.of would throw a
        // NullPointerException on them. The correction ticket gets 0 and no strings, where the
        // delivery note got 1, "EN" and "N".
        assertEquals(Arrays.asList(Arrays.asList(id + 3, 0L, null, null)), reportParams(id + 3, "NUMBERVALUE, STRINGVALUE, STRINGVALUE1"));
    }

    @Test
    void theCommissionReportIsAskedForTheSalespersonsWithAnEmailAddressOnly() throws Exception {
        long id = 680060;
        createPlantAndCustomer(id);
        Path exportPath = Files.createTempDirectory("com");
        setting(id, "PDFEXPORTPATH", "S", exportPath.toString());
        setting(id, "LOGDESTINATION", "I", "0");
        inTransaction(con -> {
            // two salespersons with receivables of the period: only the second has an e-mail address
            DbUtils.update("insert into EMPLOYEE (EMPLOYEE_ID, EMPLOYEENUMBER, NAME, PLANT_ID, EMAIL) values (?, ?, 'No mail', ?, null), (? + 1, ? + 1, 'Mail', ?, 'sales@example.org')",
                    id, id, id, id, id, id);
            // Customer id + 1 is linked to salesperson id, who has no e-mail, and customer id + 2
            // to salesperson id + 1.
            DbUtils.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SALESEMPLOYEE1_ID) values (? + 1, ? + 1, 'A', ?), (? + 2, ? + 2, 'B', ? + 1)", id, id, id, id, id, id);
            DbUtils.update("insert into ARTRANSACTION (ARTRANSACTION_ID, BILLTOCUSTOMERLINK_ID, ARTRANSACTIONDATE, AMOUNT) values (?, ? + 1, current_date, 10), (? + 1, ? + 2, current_date, 20)",
                    id, id, id, id);
            return null;
        });
        DTOCommisionReportInfo info = new DTOCommisionReportInfo();
        info.setLangCode("EN");
        CallbackObject progress = new CallbackObject();
        // Today's date as a long is used as both the start and the end of the period.
        long today = ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now()));

        // as a workstation of the plant asks the server (IMessageMgr): the report ends at the report server, which is not there
        startSession(id);
        // The session is opened for the plant before the call, and ending it in finally keeps it
        // from leaking into later tests.
        try {
            Exception ex = assertThrows(ServerArchipelException.class, () -> context.getBean(MessageMgr.class).fillMessageDetailsForCommisionReport(progress, today, today, info, "Dlg"));
            assertTrue(ex.getMessage().contains("report server"), ex.getMessage());
        } finally {
            ServerSessionMgr.endNestedSession();
        }

        // The progress object is marked ended even though the call threw.
        assertTrue(progress.isProcessEnded());
        // Each message is cut after its second space, so its first two words are dropped. For
        // example, "a b E-mail to employee 680061" becomes "E-mail to employee 680061". Only the
        // salesperson with an address appears.
        assertEquals(List.of("E-mail to employee " + (id + 1)), progress.takeMessages().stream().map(m -> m.substring(m.indexOf(' ', m.indexOf(' ') + 1) + 1).trim()).toList());
        // A COMMISSION folder is created under the export path.
        assertTrue(Files.isDirectory(exportPath.resolve("COMMISSION")));
    }

    @Test
    void theWebOrdersOfAWebUserAreReportedOnceEachAndWithoutAReportNothingIsQueued() throws Exception {
        long id = 680020;
        createPlantAndCustomer(id);
        setting(id, "PDFEXPORTPATH", "S", Files.createTempDirectory("wo").toString());
        inTransaction(con -> DbUtils.update("insert into WEBUSER (WEBUSER_ID, LOGINNAME, EMAILADDRESS, LANGUAGE_ID, PLANT_ID, ACTIVE) values (?, 'web', 'web@example.org', ?, ?, 'Y')",
                id, id, id));
        // Order id + 2 appears twice and comes before id + 1.
        ArrayList<WebOrder> orders = new ArrayList<>(List.of(new WebOrder(id + 2), new WebOrder(id + 1), new WebOrder(id + 2)));
        Customer customer = new Customer(id);
        customer.setNumber(id);

        // as the web portal asks the server (IMessageMgr)
        ServerArchipelException ex = assertThrows(ServerArchipelException.class, () -> context.getBean(MessageMgr.class)
                .fillMessageDetailsForWebOrder(customer, orders, id, "S" + id, new DTOReportWebOrderInfo()));

        // The call still fails with this message, although the parameters below were stored.
        assertEquals("No Web Orders", ex.getMessage());
        // The run holds one row per distinct order, in ID order, so the duplicate id + 2 is
        // reported only once.
        assertEquals(List.of(List.of(id + 1, 0L), List.of(id + 2, 0L)), reportParams(id + 1, "NUMBERVALUE"));
        // With id + 1 as the parameter, the IN list covers orders id + 1 and id + 2, and neither
        // has a queued message.
        assertEquals(Long.valueOf(0), inTransaction(con -> DbUtils.queryLong(0, "select count(*) from WEBORDERMESSAGE where WEBORDER_ID in (?, ? + 1)", id + 1, id + 1)));
    }
}
