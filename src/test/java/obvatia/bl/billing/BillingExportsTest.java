/*
 * Checks the billing exports that write files: the Kardex shuttle export of received
 * purchase-order stock, the Docuware marking by plant process 52, the CSV invoice appendix, and
 * the revenue export with its ledger bookings. It also checks two reads that the invoice exports
 * rely on. Test data comes from the rent customer and generated invoice helpers of the other
 * billing tests, plus rows inserted from SQL templates in which every # is replaced by the test's
 * ID. Exports run inside asBusinessUnit, so the managers see a session of that business unit, and
 * the export folders are temporary directories set per plant through setting. Where an export can
 * repeat, the test asserts that a second run adds nothing.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.bl.garment.StockRoomMgr;
import obvatia.dal.DbUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The billing exports to files, as the stock room and billing managers and the plant processes start them. */
class BillingExportsTest extends DeliveryTestData {

    @Test
    void theReceivedStockOfAPurchaseOrderIsExportedOnceToTheKardexShuttle() throws Exception {
        long id = 660010;
        InvoiceJobGeneratorTest.createRentCustomer(id);
        // no export folder set: nothing is exported (-2)
        assertEquals(-2L, (long) BillingProcessesTest.asBusinessUnit(id, () -> context.getBean(StockRoomMgr.class).exportKardexShuttle(id)));
        // The folder is set only after the first call, so that call shows the result without one.
        Path dir = Files.createTempDirectory("kardex");
        setting(id, "EXPDIRSTOCKHANDLING", "S", dir.toString());
        inTransaction(con -> {
            // Each # becomes 660010, so the supplier, quality grade, purchase order and received
            // stock share that ID and point at one another; the product description also uses it
            // as its language ID.
            for (String sql : new String[] {
                    "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (#, #, 'Door mat')",
                    "insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (#, 42, 'Supplier')",
                    "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE) values (#, 'A')",
                    "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, SUPPLIER_ID, EXPORTBATCHNUMBER, REMARK) values (#, #, #, 7, 'urgent')",
                    "insert into RECEIVEINSTOCKHISTORY (RECEIVEINSTOCKHISTORY_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUALITYGRADE_ID, PURCHASEORDERHEADER_ID,"
                            + " PURCHASEORDERNUMBER, QUANTITY) values (#, #, #, #, #, #, 3)" }) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });

        long done = BillingProcessesTest.asBusinessUnit(id, () -> context.getBean(StockRoomMgr.class).exportKardexShuttle(id));

        // 1 is the number of received-stock rows exported.
        assertEquals(1L, done);
        // The fixed-width line holds the supplier number 42 padded to six digits, the product and
        // its description, the export batch 7 as 000007, the remark and the quantity 3. Each field
        // is padded with spaces to its width, and the line ends with CR LF.
        assertEquals("000042" + " ".repeat(9) + "660010JMAT660Door mat" + " ".repeat(22) + "L66A000007" + " ".repeat(24) + "urgent" + " ".repeat(74) + " 3\r\n",
                Files.readString(dir.resolve("SHUTTLE_PO.EXP")));
        // exported: a second run finds nothing and leaves the file as it was
        assertEquals(0L, (long) BillingProcessesTest.asBusinessUnit(id, () -> context.getBean(StockRoomMgr.class).exportKardexShuttle(id)));
    }

    /**
     * Reads DOCUWAREEXPORTDATE of the invoice. get(0) fails when the invoice row is missing, so a
     * null here means the column is empty.
     */
    private static Object docuwareExportDate(long invoiceID) throws Exception {
        return inTransaction(con -> DbUtils.queryRows("select DOCUWAREEXPORTDATE from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID).get(0)[0]);
    }

    @Test
    void plantProcess52MarksThePrintedInvoicesOfThePlantExportedToDocuware() throws Exception {
        long id = 660020;
        long invoiceID = BillingProcessesTest.generatedInvoice(id);
        // no export folder: the invoice stays pending
        runPlantProcess(id, 52, id);
        assertNull(docuwareExportDate(invoiceID));

        // With EXPDIRDOCUWARE set, the same run now sets the date, so the first run had left the
        // invoice for a later run.
        setting(id, "EXPDIRDOCUWARE", "S", Files.createTempDirectory("docuware").toString());
        runPlantProcess(id, 52, id);
        assertNotNull(docuwareExportDate(invoiceID));
    }

    @Test
    void theInvoiceAppendixIsExportedToACsvFileOfTheBillToCustomer() throws Exception {
        long id = 660030;
        long invoiceID = BillingProcessesTest.generatedInvoice(id);
        Path dir = Files.createTempDirectory("csv");
        // Files are written under a subfolder named by the ID, 660030, below CSVEXPORTDIR; the
        // file name is not checked beyond there being exactly one file.
        setting(id, "CSVEXPORTDIR", "S", dir.toString());
        setting(id, "CSVEXPFILENAMEPREFIX", "S", "INV");
        BillingMgr mgr = context.getBean(BillingMgr.class);
        BillingProcessesTest.asBusinessUnit(id, () -> {
            // The session number ties the steps together: prepareCSVExport prepares the invoice's
            // rows under it, and exportToCSV writes that session's rows to the file.
            long session = mgr.getCsvExportSessionNo();
            mgr.prepareCSVExport(BillingProcessesTest.invoice(invoiceID), session, 2, 30);
            mgr.exportToCSV(session);
            return null;
        });
        List<Path> files = Files.list(dir.resolve(String.valueOf(id))).toList();
        assertEquals(1, files.size());
        // The row holds the invoice number, the customer number 660030 twice, the product
        // MAT660030, and the amounts 10.00, 2.50 and 25.00; 10 × 2.50 gives the 25 of the
        // generated rent invoice.
        assertEquals(List.of(BillingProcessesTest.invoice(invoiceID).getInvoiceNumber()
                + ",660030,660030,\"Rent customer\",0,0,\"\",\"\",1,\"Rent\",\"\",\"\",\"MAT660030\",\"Mat\",\"\",\"\",10.00,\"\",2.50,25.00,\"\",0.00,\"\",\"\""),
                Files.readAllLines(files.get(0)));
        // the written rows are gone: a later export of the session writes them no more
        assertEquals(0L, (long) inTransaction(con -> DbUtils.queryLong(0, "select count(*) from CSVEXPORT where BILLTOCUSTOMERNO = '660030'")));
    }

    @Test
    void theRevenueOfAnInvoiceIsBookedOnTheLedgerAccountsOfItsTurnoverGroupsAndExported() throws Exception {
        long id = 660050;
        long invoiceID = BillingProcessesTest.generatedInvoice(id);
        Path dir = Files.createTempDirectory("revenue");
        setting(id, "FINEXPORTDIRECTORY", "S", dir.toString());
        setting(id, "FINEXPREVENUEFILENAME", "S", "revenue.txt");
        inTransaction(con -> {
            // As in the Kardex test, # becomes 660050, so the payment terms, turnover group,
            // ledger account and AR transaction all share that ID. The transaction's ID is
            // therefore 660050, which the booking check at the end queries.
            for (String sql : new String[] {
                    "update CUSTOMER set COUNTRY_ID = # where CUSTOMER_ID = #",
                    "update INVOICEHEADER set CURRENCY_ID = # where INVOICEHEADER_ID = " + invoiceID,
                    "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE) values (#, 'PT30')",
                    "update CUSTOMERBILLINGINFO set PAYMENTTERMS_ID = # where CUSTOMER_ID = #",
                    "insert into TURNOVERGROUP (TURNOVERGROUP_ID, CODE) values (#, 'RENT')",
                    "insert into LEDGERACCOUNT (LEDGERACCOUNT_ID, ACCOUNTNUMBER) values (#, '8000')",
                    "insert into LEDGERACCTSPERTURNOVERGROUP (LEDGERACCTSPERTURNOVERGROUP_ID, TURNOVERGROUP_ID, LEDGERACCOUNT_ID) values (#, #, #)",
                    // the revenue transaction as the finalization books it with turnover groups
                    "insert into ARTRANSACTION (ARTRANSACTION_ID, INVOICEHEADER_ID, DEBITCREDIT, AMOUNT, ARTRANSACTIONDATE, CURRENCY_ID, BUSINESSUNIT_ID,"
                            + " PROCESSBUSINESSUNIT_ID) values (#, " + invoiceID + ", 'D', 25, DATE '2026-01-15', #, #, #)",
                    "insert into ARTRANSACTIONDETAIL (ARTRANSACTIONDETAIL_ID, ARTRANSACTION_ID, TURNOVERGROUP_ID, BUSINESSUNIT_ID, AMOUNT) values (#, #, #, #, 25)" }) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });

        // as the invoice job's run with revenue export starts it for its finalized invoices
        InvoiceHeader ih = BillingProcessesTest.invoice(invoiceID);
        for (int run = 0; run < 2; run++) { // the second run finds the file of the name there and writes nothing
            // The export runs in a session of the unit and inside one transaction, with an empty
            // list as its last argument.
            BillingProcessesTest.asBusinessUnit(id, () -> inTransaction(con -> {
                context.getBean(ExportRevenueInvoices.class).exportInvoices(null, List.of(ih), List.of());
                return null;
            }));
        }

        List<String> lines = Files.readAllLines(dir.resolve("revenue.txt"));
        // The header line carries the invoice date as dd-MM-yyyy, so the expected text is
        // formatted from the loaded invoice rather than written out.
        String date = new java.text.SimpleDateFormat("dd-MM-yyyy").format(ih.getInvoiceDate());
        // There is one header line IH and one detail line ID, with ledger account 8000 and the
        // 25.00 of turnover group RENT; the second run added no lines.
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("IH;BU660050;") && lines.get(0).contains(";660050;" + date + ";D;E660050;25.00;0;PT30;"), lines.get(0));
        assertEquals("ID;8000;25.00;;0.00;N;BU660050", lines.get(1));
        // Transaction 660050 is booked on one ledger account once, even after two runs.
        assertEquals(1L, (long) inTransaction(con -> DbUtils.queryLong(0, "select count(*) from ARTRANSLEDGERACCOUNTS where ARTRANSACTION_ID = ?", id)));
    }

    @Test
    void aProductsLedgerAccountsAreReadWithTheirTypeAndAccount() throws Exception {
        // Ledger type REV and account 8000 are linked to product 990301 with stock type 1.
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into LEDGERACCNTTYPE (LEDGERACCNTTYPE_ID, CODE, ACTIVE) values (990301, 'REV', 'Y')");
            st.executeUpdate("insert into LEDGERACCOUNTS (LEDGERACCOUNTS_ID, ACCOUNTNUMBER) values (990301, '8000')");
            return st.executeUpdate("insert into LEDGERACCNTSPERPRODUCT (LEDGERACCNTTYPE_ID, LEDGERACCOUNTS_ID, PRODUCT_ID, STOCKTYPE_ID) values (990301, 990301, 990301, 1)");
        });
        List<obvatia.bl.billing.LedgerAccountsPerProduct> accounts = inTransaction(con -> context.getBean(BillingMgr.class).getAllLedgerAccPerProdStock(990301, 1, -1));
        assertEquals("REV 8000", accounts.get(0).getLedgerAccntType().getCode() + " " + accounts.get(0).getLedgerAccnts().getAccountNumber());
        // a type's link is found for the stock type alone or with it, not for another stock type
        BillingMgr billingMgr = context.getBean(BillingMgr.class);
        // Stock type 2 finds nothing, while -1 as the first argument still finds the row of stock
        // type 1.
        assertTrue(billingMgr.existLedgerAccPerProd(990301, 1));
        assertFalse(billingMgr.existLedgerAccPerProd(990301, 2));
        assertTrue(billingMgr.existLedgerAccPerProd(-1, 1));
    }

    /** The customer that an invoice is printed for comes with its language and billing info, which the invoice exports read. */
    @Test
    void theCustomerOfAnInvoicesPrintHasItsLanguageAndBillingInfo() throws Exception {
        // The language and billing info rows both carry 'Y' flags, which the customer read for
        // print has to show as true.
        inTransaction(con -> {
            DbUtils.update("insert into LANGUAGES (LANGUAGE_ID, CODE, TRANSLATEDESCRIPTION) values (924901, 'fr', 'Y')");
            DbUtils.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, LANGUAGE_ID) values (924901, 924901, 'Debtor', 924901)");
            DbUtils.update("insert into CUSTOMERBILLINGINFO (CUSTOMERBILLINGINFO_ID, CUSTOMER_ID, CONSOLIDATEDINVOICE) values (924901, 924901, 'Y')");
            return DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, BILLTOCUSTOMER_LINK_ID) values (924901, 924901)");
        });
        // Invoice 924901 has only its bill-to customer set, and the result is cast to Customer to
        // read its language and billing info.
        obvatia.bl.customer.Customer customer = (obvatia.bl.customer.Customer) inTransaction(con -> context.getBean(BillingMgr.class).getCustomerInfoForPrint(924901));
        assertEquals(List.of("fr", true, true), List.of(customer.getLanguage().getCode(), customer.getLanguage().isTranslateDescription(),
                customer.getCustomerBillingInfo().isConsolidatedInvoice()));
    }
}
