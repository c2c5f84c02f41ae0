/*
 * Writes an LCT transaction file into a fresh import directory, sets up that file's customer in a
 * scan test session, and runs plant process 96, which reads the file and creates bag wearers. The
 * first test checks the wearers and their inventory and that the file is moved into DONE; the
 * second shows that a row whose bag ID is not a number is dropped while the rows after it are
 * still read. transactionFile runs outside the transaction and customerOfTheFile inside it, both
 * before the process runs.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.session.ServerSessionMgr;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The plant process 96 (run by the scheduler): the LCT transaction file TRANSVL.ASC makes bag wearers with the products, then moves to DONE. */
class ProcessImportLctTransactionsTest extends AbsServerTestBase {

    /** A new import directory with the transaction file TRANSVL.ASC of the customer 'LCT customer <ID>': a row per name, bag ID and product code. */
    private static Path transactionFile(long customerID, String... nameBagProduct) throws Exception {
        Path dir = Files.createTempDirectory("lctin");
        // The first line is the customer name inserted by customerOfTheFile, then a fixed 0503
        // line; every line ends with CRLF.
        StringBuilder file = new StringBuilder("LCT customer " + customerID + "\r\n0503\r\n");
        for (int i = 0; i < nameBagProduct.length; i += 3) {
            // Arguments are read in threes as fixed columns of 15, 15 and 6 characters: "T-1",
            // "31", "LCT30" becomes "T-1" plus 12 spaces, "31" plus 13 spaces and "LCT30" plus one
            // space. A count that is not a multiple of three throws
            // ArrayIndexOutOfBoundsException.
            file.append(String.format("%-15s%-15s%-6s", nameBagProduct[i], nameBagProduct[i + 1], nameBagProduct[i + 2])).append("\r\n");
        }
        Files.writeString(dir.resolve("TRANSVL.ASC"), file);
        return dir;
    }

    /** In the session: the plant's import directory, the gender M (stored with the ID when missing) and the file's customer, active; a statement for the further rows. */
    private static java.sql.Statement customerOfTheFile(java.sql.Connection con, Path dir, long customerID) throws Exception {
        // The directory is stored with a trailing separator.
        ScanTestSession.setting("IMPORTDIRLCTTRANS", "S", dir.toString() + File.separator);
        var st = con.createStatement();
        // The insert-select adds gender M only when no row with that code exists, so a second call
        // or an existing M row causes no duplicate; its ID reuses customerID.
        st.execute("insert into GENDER (GENDER_ID, CODE) select " + customerID + ", 'M' from DUAL where not exists (select 1 from GENDER where CODE = 'M')");
        // NAME equals the first line of the file written by transactionFile.
        st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (" + customerID + ", " + customerID + ", 'LCT customer " + customerID + "', 'Y')");
        return st;
    }

    @Test
    void transactionFileCreatesBagWearersAndIsMovedToDone() throws Exception {
        // Two rows: bag 31 with product LCT30 and bag 32 with product LCT31.
        Path dir = transactionFile(800030, "T-1", "31", "LCT30", "T-2", "32", "LCT31");
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = customerOfTheFile(con, dir, 800030);
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (800030, 'LCT30'), (800031, 'LCT31')");
                // Only LCT30 is in the customer's product list; LCT31 exists as a product but not
                // on the list.
                st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (800030, 800030, 800030)");

                ScanTestSession.runPlantProcess(con, 870096, 96, "null");

                // Wearers are sorted by wearer number; the third column counts their inventories
                // of product 800030.
                var rs = st.executeQuery("select FIRSTNAME, SEARCHNAME, (select count(*) from WEARERINVENTORY WI join WEAREREMPLOYMENT WE"
                        + " on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID where WE.WEARER_ID = W.WEARER_ID and WI.PRODUCT_ID = 800030)"
                        + " from WEARER W where CUSTOMER_ID = 800030 order by WEARERNUMBER");
                assertTrue(rs.next());
                // The first name is BAG and the search name is the name column of the row.
                assertEquals("BAG", rs.getString(1));
                assertEquals("T-1", rs.getString(2));
                assertEquals(1, rs.getInt(3));
                // the second bag's product is not in the customer's list: the wearer is made, without inventory
                assertTrue(rs.next());
                assertEquals("T-2", rs.getString(2));
                // The original file is gone from the import directory and a TRANSVL_ file with the
                // .ASC extension is in its DONE subdirectory.
                assertFalse(Files.exists(dir.resolve("TRANSVL.ASC")));
                try (var done = Files.list(dir.resolve("DONE"))) {
                    assertTrue(done.anyMatch(f -> f.getFileName().toString().matches("TRANSVL_.*\\.ASC")));
                }
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** A row whose bag ID is not a number is skipped as a failed row; the rows after it are still imported. */
    @Test
    void aRowWithANonNumericBagIdIsSkippedAndTheNextRowsImported() throws Exception {
        // The first row's bag ID BAG-X is not numeric; the second row is valid.
        Path dir = transactionFile(4963020, "T-20", "BAG-X", "LCT20", "T-21", "21", "LCT20");
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                var st = customerOfTheFile(con, dir, 4963020);
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (4963020, 'LCT20')");

                ScanTestSession.runPlantProcess(con, 4963020, 96, "null");

                var rs = st.executeQuery("select WEARERNUMBER, SEARCHNAME from WEARER where CUSTOMER_ID = 4963020");
                assertTrue(rs.next());
                // The one wearer has the bag ID 21 as wearer number and T-21 as search name.
                assertEquals("21 T-21", rs.getLong(1) + " " + rs.getString(2));
                // No wearer came from the BAG-X row.
                assertFalse(rs.next());
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
