package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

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
        Path dir = Files.createTempDirectory("kardex");
        setting(id, "EXPDIRSTOCKHANDLING", "S", dir.toString());
        inTransaction(con -> {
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

        assertEquals(1L, done);
        assertEquals("000042" + " ".repeat(9) + "660010JMAT660Door mat" + " ".repeat(22) + "L66A000007" + " ".repeat(24) + "urgent" + " ".repeat(74) + " 3\r\n",
                Files.readString(dir.resolve("SHUTTLE_PO.EXP")));
        // exported: a second run finds nothing and leaves the file as it was
        assertEquals(0L, (long) BillingProcessesTest.asBusinessUnit(id, () -> context.getBean(StockRoomMgr.class).exportKardexShuttle(id)));
    }

    private static Object docuwareExportDate(long invoiceID) throws Exception {
        return inTransaction(con -> DbUtils.queryRows("select DOCUWAREEXPORTDATE from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID).get(0)[0]);
    }

    @Test
    void plantProcess52ExportsThePrintedInvoicesOfThePlantToDocuwareOnce() throws Exception {
        long id = 660020;
        long invoiceID = BillingProcessesTest.generatedInvoice(id);
        // no export folder: the invoice stays pending
        runPlantProcess(id, 52, id);
        assertNull(docuwareExportDate(invoiceID));

        setting(id, "EXPDIRDOCUWARE", "S", Files.createTempDirectory("docuware").toString());
        runPlantProcess(id, 52, id);
        assertNotNull(docuwareExportDate(invoiceID));
    }

    @Test
    void theInvoiceAppendixIsExportedToACsvFileOfTheBillToCustomer() throws Exception {
        long id = 660030;
        long invoiceID = BillingProcessesTest.generatedInvoice(id);
        Path dir = Files.createTempDirectory("csv");
        setting(id, "CSVEXPORTDIR", "S", dir.toString());
        setting(id, "CSVEXPFILENAMEPREFIX", "S", "INV");
        BillingMgr mgr = context.getBean(BillingMgr.class);
        BillingProcessesTest.asBusinessUnit(id, () -> {
            long session = mgr.getCsvExportSessionNo();
            mgr.prepareCSVExport(BillingProcessesTest.invoice(invoiceID), session, 2, 30);
            mgr.exportToCSV(session);
            return null;
        });
        List<Path> files = Files.list(dir.resolve(String.valueOf(id))).toList();
        assertEquals(1, files.size());
        assertEquals(List.of(BillingProcessesTest.invoice(invoiceID).getInvoiceNumber()
                + ",660030,660030,\"Rent customer\",0,0,\"\",\"\",1,\"Rent\",\"\",\"\",\"MAT660030\",\"Mat\",\"\",\"\",10.00,\"\",2.50,25.00,\"\",0.00,\"\",\"\""),
                Files.readAllLines(files.get(0)));
        // the written rows are gone: a later export of the session writes them no more
        assertEquals(0L, (long) inTransaction(con -> DbUtils.queryLong(0, "select count(*) from CSVEXPORT where BILLTOCUSTOMERNO = '660030'")));
    }
}
