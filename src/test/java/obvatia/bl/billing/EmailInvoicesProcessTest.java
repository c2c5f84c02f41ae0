/*
 * Tests the plant process that mails invoices whose PDF is ready. The helper prepares a generated
 * invoice with a contact person, a mail setting and plant settings that point the mail port at a
 * local socket and the PDF export path at a temporary folder. A test then runs plant process 21
 * and checks two things: the SMTP text that reached the socket, and the invoice's EMAILSTATUS and
 * EMAILADDRESS afterwards. The subject template methods are also called directly with fixed
 * invoice numbers and customers.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Plant process 21: the invoices of the plant whose PDF is ready go by mail to the invoice's contact person. */
class EmailInvoicesProcessTest extends DeliveryTestData {

    /** A generated invoice of the ID ready to be mailed to its contact (e-mail null: none), and the plant's mail settings. */
    private static long invoiceReadyToSend(long id, String email, Path pdfDir, int smtpPort) throws Exception {
        // The contact person, its customer, the invoice's link and the mail setting's plant and
        // business unit all reuse the same ID, so the process of that plant finds exactly this
        // invoice and this setting.
        long invoiceID = BillingProcessesTest.generatedInvoice(id);
        inTransaction(con -> {
            DbUtils.update("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, NAME, EMAIL) values (?, ?, 'Anna', ?)", id, id, email);
            // EMAILSTATUS 1 puts the invoice in the waiting state: the first test expects 2 after
            // a successful send, and the second expects 1 to remain when the contact has no
            // address.
            DbUtils.update("update INVOICEHEADER set CONTACTPERSON_ID = ?, EMAILSTATUS = 1 where INVOICEHEADER_ID = ?", id, invoiceID);
            // The subject template "Invoice #N for #D" is what the first test checks, expecting
            // "Invoice <number> for 660040" once the placeholders are filled in.
            DbUtils.update("insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, PLANT_ID, BUSINESSUNIT_ID, FROMACCOUNT, SUBJECT, BODY)"
                    + " values (?, 1, ?, ?, 'billing@example.org', 'Invoice #N for #D', 'Your invoice')", id, id, id);
            return null;
        });
        // Each triple is a setting name, its type letter and its value. MAILPORT carries the
        // test's own port, so the mail goes to the local socket and not to a real server.
        String[][] settings = { { "DEBUG_LEVEL", "I", "0" }, { "PDFEXPORTPATH", "S", pdfDir.toString() }, { "EMAILMERGEPDF", "I", "0" },
                { "SETTLEMENTACTIVE", "B", "N" }, { "EMAILPDFMAXIMUMSIZE", "S", "5" }, { "SMTPSERVERNAME", "S", "localhost" },
                { "MAILUSERNAME", "S", "" }, { "MAILUSERPASSWORD", "S", "" }, { "MAILPORT", "I", String.valueOf(smtpPort) },
                { "EMAILVIASECURESMTPS", "B", "N" } };
        // The settings are written one by one for the plant of the same ID, so tests with
        // different IDs keep their settings apart.
        for (String[] s : settings) {
            setting(id, s[0], s[1], s[2]);
        }
        return invoiceID;
    }

    private static Object[] emailStatus(long invoiceID) throws Exception {
        // Returns the row as EMAILSTATUS, EMAILADDRESS, INVOICENUMBER in that order; get(0) throws
        // when no invoice has the given ID.
        return inTransaction(con -> DbUtils.queryRows("select EMAILSTATUS, EMAILADDRESS, INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID).get(0));
    }

    @Test
    void theReadyInvoiceIsMailedWithItsPdfToTheContactPerson() throws Exception {
        Path pdfDir = Files.createTempDirectory("pdfexport");
        // Port 0 makes the operating system pick a free port. Try-with-resources closes the socket
        // even when an assertion fails.
        try (ServerSocket smtp = new ServerSocket(0)) {
            long invoiceID = invoiceReadyToSend(660040, "anna@example.org", pdfDir, smtp.getLocalPort());
            long number = DbUtils.asLong(emailStatus(invoiceID)[2]);
            // the PDF as the report server exports it into the debtor's folder
            Files.createDirectories(pdfDir.resolve("660040"));
            // The file name must match the filename the attachment is expected to carry below,
            // Invoice_<number>.pdf, inside the folder named by the ID.
            Files.writeString(pdfDir.resolve("660040/Invoice_" + number + ".pdf"), "%PDF-1.4 invoice");
            // The socket is read on another thread because runPlantProcess runs on this one, so
            // the SMTP exchange can be answered while the process sends.
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> mailReceived(smtp));

            runPlantProcess(660040, 21, 660040);

            // Waits at most 20 seconds; a mail that never arrives fails the test with a
            // TimeoutException instead of hanging it.
            String received = mail.get(20, TimeUnit.SECONDS);
            assertTrue(received.contains("RCPT TO:<anna@example.org>") && received.contains("Subject: Invoice " + number + " for 660040")
                    && received.contains("filename=Invoice_" + number + ".pdf"), received);
            // emailStatus reads the row twice, once for the status and once for the address; after
            // the send the status is 2 and the address is the one mailed to.
            assertEquals(List.of(2L, "anna@example.org"), List.of(DbUtils.asLong(emailStatus(invoiceID)[0]), emailStatus(invoiceID)[1]));
        }
    }

    @Test
    void anInvoiceWhoseContactHasNoEmailStaysReadyToSend() throws Exception {
        // The contact's EMAIL is null and the PDF folder stays empty; port 1 has no test socket
        // behind it.
        long invoiceID = invoiceReadyToSend(660041, null, Files.createTempDirectory("pdfexport"), 1);
        // the run ends with status 6: not all mails went
        assertEquals(6, runPlantProcess(660041, 21, 660041).getStatus());
        // EMAILSTATUS is still 1, so the invoice is picked up again by a later run.
        assertEquals(1L, DbUtils.asLong(emailStatus(invoiceID)[0]));
    }

    @Test
    void theSubjectNamesTheInvoiceNumbersAndCustomersOfTheMail() {
        // These cases show how invoice numbers are joined. [1, 2] gives "1 & 2", and [1, 2, 3]
        // gives "1, 2 & 3". Four numbers leave #N empty, giving "Inv  of" with two spaces. With
        // the flag true, [5, 6] yields only "5".
        assertEquals(List.of("Inv 1 & 2", "Inv 1, 2 & 3", "Inv  of", "Inv 5 of"), List.of(
                EmailInvoicesProcess.replaceInvoiceNumberInEmailSubjectTemplate("Inv #N", List.of(1L, 2L), false),
                EmailInvoicesProcess.replaceInvoiceNumberInEmailSubjectTemplate("Inv #N", List.of(1L, 2L, 3L), false),
                EmailInvoicesProcess.replaceInvoiceNumberInEmailSubjectTemplate("Inv #N of", List.of(1L, 2L, 3L, 4L), false),
                EmailInvoicesProcess.replaceInvoiceNumberInEmailSubjectTemplate("Inv #N of", List.of(5L, 6L), true)));
        // With a null customer and these flags, #B becomes "<Multiple>" and #D stays as it is.
        // With customer 7 and the other flags, #D becomes "7".
        assertEquals(List.of("Inv <Multiple> for #D", "Inv 7"), List.of(
                EmailInvoicesProcess.replaceCustomerInEmailSubjectTemplate("Inv #B for #D", null, true, true, true),
                EmailInvoicesProcess.replaceCustomerInEmailSubjectTemplate("Inv #D", 7L, false, true, false)));
    }
}
