/*
 * Inserts a purchase order and a stock definition, points the stock handling export folder setting
 * at a temporary directory, and checks the fixed-format text files that two exporters write there.
 * Each test runs inside a scan test session opened on the transaction's connection and ended in
 * finally. The setting is changed before each export call, and the output follows it, so it must
 * be set first.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import obvatia.AbsServerTestBase;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.session.ServerSessionMgr;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The purchase order export to the Kardex shuttle (SHUTTLE_PO.EXP in the stock handling export folder). */
class ExportKardexShuttleTest extends AbsServerTestBase {

    @Test
    void purchaseOrderLinesAreWrittenAsShuttleLines() throws Exception {
        // A fresh directory per test keeps a SHUTTLE_PO.EXP from an earlier run from satisfying
        // the read below.
        Path dir = Files.createTempDirectory("kardex");
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                con.createStatement().execute("insert into SUPPLIER (SUPPLIER_ID, SUPPLIERNUMBER, NAME) values (800010, 4711, 'Shuttle supplier')");
                con.createStatement().execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (800010, 'KX1', 'Coat')");
                con.createStatement().execute("insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (800010, 1, 'White coat')");
                con.createStatement().execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (800010, 'XL')");
                con.createStatement().execute("insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, SUPPLIER_ID, REMARK)"
                        + " values (800010, 12345678, 800010, 'urgent')");
                con.createStatement().execute("insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID,"
                        + " QUANTITYORDERED) values (800010, 800010, 800010, 800010, 25)");
                // No lines are set on this object, so the product, description, size and quantity
                // in the file come from the rows inserted above under ID 800010.
                PurchaseOrderHeader po = new PurchaseOrderHeader(800010);
                po.setPurchaseOrderNumber(12345678);
                po.setRemark("urgent");
                po.setSupplier(new Supplier(800010));

                // no export folder set: nothing is written
                ScanTestSession.setting("EXPDIRSTOCKHANDLING", "S", dir.resolve("missing").toString());
                // The folder named by the setting does not exist, and the export must create no
                // file inside it.
                context.getBean(ExportKardexShuttle.class).exportPurchaseOrder(po);
                assertFalse(Files.exists(dir.resolve("missing").resolve("SHUTTLE_PO.EXP")));

                ScanTestSession.setting("EXPDIRSTOCKHANDLING", "S", dir.toString());
                context.getBean(ExportKardexShuttle.class).exportPurchaseOrder(po);
                // The file is read as ISO-8859-1.
                List<String> lines = Files.readAllLines(dir.resolve("SHUTTLE_PO.EXP"), StandardCharsets.ISO_8859_1);
                // One purchase order line produces exactly one shuttle line.
                assertEquals(1, lines.size());
                String line = lines.get(0);
                // supplier number, the last six digits of the order number, product, description, size and quantity
                assertTrue(line.startsWith("4711"), line);
                // Order number 12345678 keeps its last six digits, 345678, followed by J.
                assertTrue(line.contains("345678J"), line);
                // KX1 is the product code, White coat the language description rather than the
                // short one, and XL the size code.
                assertTrue(line.contains("KX1") && line.contains("White coat") && line.contains("XL"), line);
                // Quantity ordered is 25.
                assertTrue(line.contains("25"), line);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    @Test
    void productsInStockGoToTheLiftInTheSameFolder() throws Exception {
        Path dir = Files.createTempDirectory("leanlift");
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                con.createStatement().execute("insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION) values (940010, 'LL940', 'Lift coat')");
                con.createStatement().execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (940010, 'L94')");
                con.createStatement().execute("insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID)"
                        + " values (940010, 940010, 940010, 940010)");
                ScanTestSession.setting("EXPDIRSTOCKHANDLING", "S", dir.toString());
                context.getBean(obvatia.bl.product.ProductMgr.class).exportProductsToLeanLift(true);
                try (var files = Files.list(dir)) {
                    // Only the ARTICLES_ prefix of the file name is fixed; orElseThrow fails the
                    // test when no such file was written.
                    Path out = files.filter(f -> f.getFileName().toString().startsWith("ARTICLES_")).findFirst().orElseThrow();
                    // Readlines here uses UTF-8. The line must match exactly, trailing spaces
                    // included: code, size code and short description laid out in space-padded
                    // columns.
                    assertTrue(Files.readAllLines(out).contains("LL940 L94Lift coat                     "), Files.readAllLines(out).toString());
                }
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
