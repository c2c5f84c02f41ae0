/*
 * Tests that the message agent queues document e-mails. Each test sets up a plant and customer, an
 * e-mail setting for the document type with sending application 1, a PDF in the customer's
 * subfolder of a temporary export folder, and a contact. It then runs a plant process or calls an
 * invoice message service and reads back the queued rows. The messages helper joins a document's
 * link table to MESSAGE_EMAIL and MESSAGE_ATTACHEMENTS, so each row is one recipient with one
 * attachment name. Documents start with EMAILSTATUS 1. The tests expect 2 once a document is
 * queued, and 1 on any document left out.
 */
package obvatia.bl.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.BillingProcessesTest;
import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The message agent's jobs: the documents' e-mails are put in the message queue (MESSAGE, MESSAGE_EMAIL, MESSAGE_ATTACHEMENTS) with their PDFs. */
class MessageJobsTest extends DeliveryTestData {

    /** The plant's e-mail setting of the document type, sent by the message agent (sending application 1). */
    private static void agentSetting(long id, int documentType) throws Exception {
        // The row ID is id + documentType, so one plant can hold settings for several document
        // types: for id 670200 and type 9 the row is 670209. PLANT_ID and BUSINESSUNIT_ID both
        // take id, since every test here uses one number for plant and business unit.
        inTransaction(con -> DbUtils.update("insert into EMAILSETTING (EMAILSETTING_ID, DOCUMENTTYPE, PLANT_ID, BUSINESSUNIT_ID, SENDINGAPPLICATION, FROMACCOUNT,"
                + " SUBJECT, BODY) values (?, ?, ?, ?, 1, 'plant@example.org', 'Documents #N', 'See attached')", id + documentType, documentType, id, id));
    }

    /** A PDF in the customer's folder of the export path. */
    private static void pdf(Path exportPath, long customerNumber, String name) throws Exception {
        // The folder is named after the customer number, and createDirectories leaves an existing
        // folder as it is.
        Files.createDirectories(exportPath.resolve(String.valueOf(customerNumber)));
        // Only a PDF header is written; the tests check attachment names, never the file content.
        Files.writeString(exportPath.resolve(customerNumber + "/" + name), "%PDF-1.4");
    }

    /** Recipient and attachment names of the messages linked to the document in the link table. */
    private static List<Object[]> messages(String linkTable, String idColumn, long documentID) throws Exception {
        // Table and column names are concatenated because JDBC parameters bind only values. The
        // inner joins drop messages that lack an e-mail or attachment row, so a document with
        // nothing queued gives an empty list. Ordering by ATTACHEMENT_SEQ lets callers take row 0
        // as the first attachment.
        return inTransaction(con -> DbUtils.queryRows("select E.EMAILTO, A.ATTACHEMENTNAME from " + linkTable + " L join MESSAGE_EMAIL E on E.MESSAGE_ID = L.MESSAGE_ID"
                + " join MESSAGE_ATTACHEMENTS A on A.MESSAGE_ID = L.MESSAGE_ID where L." + idColumn + " = ? order by A.ATTACHEMENT_SEQ", documentID));
    }

    /** The customer of the ID with the message agent's consignment note setting, the PDF of note ID in its folder of the export path, and its contact for consignment notes with the e-mail address. */
    private static void consignmentNoteCustomer(long id, String email) throws Exception {
        createPlantAndCustomer(id);
        // Document type 9 is the consignment note setting named in the comment above.
        agentSetting(id, 9);
        // A fresh temporary directory keeps each test's PDFs apart. For id 670200 the file is
        // 670200/ConsignmentNote_670200.pdf.
        Path exportPath = Files.createTempDirectory("cn");
        setting(id, "PDFEXPORTPATH", "S", exportPath.toString());
        pdf(exportPath, id, "ConsignmentNote_" + id + ".pdf");
        // CONSIGNMENTNOTELEVEL 1 makes the contact receive consignment notes. The e-mail is taken
        // as given, so a test can pass a blank one.
        inTransaction(con -> DbUtils.update("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, LASTNAME, EMAIL, CONSIGNMENTNOTELEVEL) values (?, ?, 1, 'Cn', ?, 1)",
                id, id, email));
    }

    @Test
    void theConsignmentNotesWithTheirPdfAreQueuedForTheirContact() throws Exception {
        long id = 670200;
        consignmentNoteCustomer(id, "cn@example.org");
        // The two-row insert creates notes id and id + 1, numbered id and id + 1. Only
        // ConsignmentNote_id.pdf exists, so note id + 1 is the one without a PDF.
        inTransaction(con -> {
            // two notes to send: the second has no PDF
            DbUtils.update("insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, BUSINESSUNIT_ID, CUSTOMER_ID, CONSIGNMENTNOTENUMBER, EMAILSTATUS) values (?, ?, ?, ?, 1), (? + 1, ?, ?, ? + 1, 1)",
                    id, id, id, id, id, id, id, id);
            return null;
        });

        PlantProcess run = runPlantProcess(id, 101, id);

        // The run ends in status 6 here, against status 3 in the following tests, where nothing
        // can be queued.
        assertEquals(6, run.getStatus());
        List<Object[]> sent = messages("CONSIGNMENTNOTEMESSAGE", "CONSIGNMENTNOTE_ID", id);
        // Only the note with a PDF gets a linked message, carrying the contact's address and the
        // PDF's name.
        assertEquals(1, sent.size());
        assertEquals(List.of("cn@example.org", "ConsignmentNote_" + id + ".pdf"), List.of(sent.get(0)));
        // Sorting EMAILSTATUS descending puts the sent note's 2 before the skipped note's 1, which
        // is left for a later run.
        assertEquals(List.of(2L, 1L), inTransaction(con -> DbUtils.queryRows("select EMAILSTATUS from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID in (?, ? + 1) order by 1 desc", id, id)
                .stream().map(r -> DbUtils.asLong(r[0])).toList()));
    }

    @Test
    void aConsignmentNoteWhoseContactHasABlankAddressIsNotQueued() throws Exception {
        long id = 4969200;
        // The contact's address is a single space, so the only note has no usable recipient.
        consignmentNoteCustomer(id, " ");
        inTransaction(con -> DbUtils.update("insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, BUSINESSUNIT_ID, CUSTOMER_ID, CONSIGNMENTNOTENUMBER, EMAILSTATUS) values (?, ?, ?, ?, 1)",
                id, id, id, id));

        // With nothing queued, the process ends in status 3, no message is linked, and the note
        // keeps EMAILSTATUS 1.
        assertEquals(3, runPlantProcess(id, 101, id).getStatus());
        assertEquals(List.of(), messages("CONSIGNMENTNOTEMESSAGE", "CONSIGNMENTNOTE_ID", id));
        assertEquals(Long.valueOf(1), inTransaction(con -> DbUtils.queryLong(0, "select EMAILSTATUS from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?", id)));
    }

    @Test
    void withoutItsExportFolderTheConsignmentNoteJobStopsAndQueuesNothing() throws Exception {
        long id = 670220;
        createPlantAndCustomer(id);
        agentSetting(id, 9);
        // The export path names a subfolder that is never created, so no customer folder or PDF
        // exists under it.
        setting(id, "PDFEXPORTPATH", "S", Files.createTempDirectory("cn").resolve("missing").toString());
        inTransaction(con -> DbUtils.update("insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, BUSINESSUNIT_ID, CUSTOMER_ID, CONSIGNMENTNOTENUMBER, EMAILSTATUS) values (?, ?, ?, ?, 1)",
                id, id, id, id));

        // The job ends in status 3 and links no message to the note.
        assertEquals(3, runPlantProcess(id, 101, id).getStatus());
        assertEquals(List.of(), messages("CONSIGNMENTNOTEMESSAGE", "CONSIGNMENTNOTE_ID", id));
    }

    @Test
    void theExportedInvoicesAreQueuedForTheContactOnTheInvoice() throws Exception {
        long id = 670210;
        // generatedInvoice creates an invoice for plant id and returns its INVOICEHEADER_ID; the
        // contact, status and PDF are then added to it.
        long invoiceID = BillingProcessesTest.generatedInvoice(id);
        agentSetting(id, 1);
        status("IN", "2", 650900); // the final status, in the server's cache
        Path exportPath = Files.createTempDirectory("inv");
        // The generated invoice's number is read back because its PDF must be named
        // invoice_<INVOICENUMBER>.pdf.
        long number = inTransaction(con -> {
            DbUtils.update("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, LASTNAME, EMAIL) values (?, ?, 1, 'Inv', 'inv@example.org')", id, id);
            // the invoice's PDF is exported (e-mail status 1) to its debtor's folder
            DbUtils.update("update INVOICEHEADER set EMAILSTATUS = 1, CONTACTPERSON_ID = ? where INVOICEHEADER_ID = ?", id, invoiceID);
            return DbUtils.queryLong(0, "select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID);
        });
        pdf(exportPath, id, "invoice_" + number + ".pdf");
        // Each row is passed to setting as name, type and value: the export path gets the
        // temporary folder and the three numeric invoice mail settings get 0.
        for (String[] s : new String[][] {{"PDFEXPORTPATH", "S", exportPath.toString()}, {"EMAILCOMBINEPERIODINVOICE", "I", "0"}, {"EMAILMERGEPDF", "I", "0"},
                {"MAXSTATEMENTSIZEFOREMAIL", "I", "0"}}) {
            setting(id, s[0], s[1], s[2]);
        }
        // The PlantProcess is built by hand for process 21, so the test can pass it straight to
        // the scheduler service and read its status afterwards.
        PlantProcess process = new PlantProcess(id);
        process.setPlant(new obvatia.bl.plant.Plant(id));
        process.setProcess(new obvatia.bl.applicationaccess.Process(21));

        // as EmailInvoicesProcess sends the invoices (process 21) when the message agent sends the invoice mails
        BillingProcessesTest.asBusinessUnit(id, () -> inTransaction(con -> {
            context.getBean(MessageInvoiceSchedulerService.class).sendInvoicesByMailAgent(process);
            return null;
        }));

        // After the run the process holds status 0, the first queued message has the invoice
        // contact and PDF, and the invoice has EMAILSTATUS 2.
        assertEquals(0, process.getStatus());
        assertEquals(List.of("inv@example.org", "invoice_" + number + ".pdf"), List.of(messages("INVOICEHEADERMESSAGE", "INVOICEHEADER_ID", invoiceID).get(0)));
        assertEquals(Long.valueOf(2), inTransaction(con -> DbUtils.queryLong(0, "select EMAILSTATUS from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID)));
    }

    @Test
    void aLoadedInvoiceIsQueuedWithThePdfInItsDebtorsFolder() throws Exception {
        long id = 5011500;
        createPlantAndCustomer(id);
        agentSetting(id, 1);
        Path exportPath = Files.createTempDirectory("ra");
        inTransaction(con -> {
            DbUtils.update("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, LASTNAME, EMAIL) values (?, ?, 1, 'Inv', 'ra@example.org')", id, id);
            // an invoice of the route assistant, exported (e-mail status 1), to the contact on the invoice
            return DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DOCUMENTTYPE, EMAILSTATUS, DELTOCUSTOMER_LINK_ID, DEBTOR_ID, BILLTOCUSTOMER_LINK_ID,"
                    + " INVOICEBUSINESSUNIT_ID, CONTACTPERSON_ID) values (?, ?, 1, 1, ?, ?, ?, ?, ?)", id, id, id, id, id, id, id);
        });
        pdf(exportPath, id, "invoice_" + id + ".pdf");
        for (String[] s : new String[][] {{"PDFEXPORTPATH", "S", exportPath.toString()}, {"EMAILMERGEPDF", "I", "0"}}) {
            setting(id, s[0], s[1], s[2]);
        }

        // as ExportAndSendInvoicesForRA loads the invoice and hands it to the message agent
        BillingProcessesTest.asBusinessUnit(id, () -> inTransaction(con -> {
            // The header is loaded from its stored row before it is passed on, so the service
            // works from the database values rather than only the ID.
            obvatia.bl.billing.InvoiceHeader ih = new obvatia.bl.billing.InvoiceHeader(id);
            context.getBean(obvatia.dal.billing.PDInvoiceHeader.class).loadInfo(ih);
            context.getBean(MessageInvoiceService.class).fillMessageDetailsForInvoice(List.of(ih), "SendInvoicesForRA", null);
            return null;
        }));

        // One message is linked to the invoice, with the contact's address and the PDF, and the
        // invoice moves to EMAILSTATUS 2.
        assertEquals(List.of("ra@example.org", "invoice_" + id + ".pdf"), List.of(messages("INVOICEHEADERMESSAGE", "INVOICEHEADER_ID", id).get(0)));
        assertEquals(Long.valueOf(2), inTransaction(con -> DbUtils.queryLong(0, "select EMAILSTATUS from INVOICEHEADER where INVOICEHEADER_ID = ?", id)));
    }

    @Test
    void aConsolidatedInvoiceIsQueuedForItsParentAndMarksAllItsInvoicesSent() throws Exception {
        long id = 5009200;
        createPlantAndCustomer(id);
        agentSetting(id, 1);
        Path exportPath = Files.createTempDirectory("cons");
        inTransaction(con -> {
            // the debtor's invoices go by e-mail to its invoice contact (settlement active)
            DbUtils.update("insert into CUSTOMERBILLINGINFO (CUSTOMERBILLINGINFO_ID, CUSTOMER_ID, EMAILDIRECTINVOICETO) values (?, ?, 1)", id, id);
            DbUtils.update("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, LASTNAME, EMAIL, INVOICECONTACTPERSON) values (?, ?, 1, 'Inv', 'cons@example.org', 'Y')",
                    id, id);
            // the consolidated invoice: its parent (its own parent) and a child, of one number, exported (e-mail status 1)
            DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, PARENTINVOICEHEADER_ID, DOCUMENTTYPE, EMAILSTATUS, DELTOCUSTOMER_LINK_ID, DEBTOR_ID,"
                    + " BILLTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID) values (?, ?, ?, 1, 1, ?, ?, ?, ?), (? + 1, ?, ?, 1, 1, ?, ?, ?, ?)", id, id, id, id, id, id, id, id, id, id, id,
                    id, id, id);
            return null;
        });
        pdf(exportPath, id, "invoice_" + id + ".pdf");
        // No CONTACTPERSON_ID is set on these invoices. The recipient has to come from the
        // debtor's invoice contact, which these settings and the billing row enable.
        for (String[] s : new String[][] {{"PDFEXPORTPATH", "S", exportPath.toString()}, {"EMAILMERGEPDF", "I", "0"}, {"SETTLEMENTACTIVE", "B", "Y"}}) {
            setting(id, s[0], s[1], s[2]);
        }

        // the child comes first in the list
        BillingProcessesTest.asBusinessUnit(id, () -> inTransaction(con -> {
            // The child is listed before the parent, so the service cannot simply queue the first
            // invoice in the list.
            List<obvatia.bl.billing.InvoiceHeader> invoices = List.of(new obvatia.bl.billing.InvoiceHeader(id + 1), new obvatia.bl.billing.InvoiceHeader(id));
            for (obvatia.bl.billing.InvoiceHeader ih : invoices) {
                context.getBean(obvatia.dal.billing.PDInvoiceHeader.class).loadInfo(ih);
            }
            context.getBean(MessageInvoiceService.class).fillMessageDetailsForInvoice(invoices, "SendInvoicesForRA", null);
            return null;
        }));

        // The message hangs on the parent's ID, yet both headers reach EMAILSTATUS 2, so the one
        // mail counts for the child too.
        assertEquals(List.of("cons@example.org", "invoice_" + id + ".pdf"), List.of(messages("INVOICEHEADERMESSAGE", "INVOICEHEADER_ID", id).get(0)));
        assertEquals(List.of(2L, 2L), inTransaction(con -> DbUtils.queryRows("select EMAILSTATUS from INVOICEHEADER where INVOICEHEADER_ID in (?, ? + 1)", id, id)
                .stream().map(r -> DbUtils.asLong(r[0])).toList()));
    }
}
