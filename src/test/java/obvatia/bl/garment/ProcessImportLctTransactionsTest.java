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

    @Test
    void transactionFileCreatesBagWearersAndIsMovedToDone() throws Exception {
        Path dir = Files.createTempDirectory("lctin");
        Files.writeString(dir.resolve("TRANSVL.ASC"), "LCT customer 800030\r\n0503\r\n"
                + String.format("%-15s%-15s%-6s", "T-1", "31", "LCT30") + "\r\n"
                + String.format("%-15s%-15s%-6s", "T-2", "32", "LCT31") + "\r\n");
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                ScanTestSession.setting("IMPORTDIRLCTTRANS", "S", dir.toString() + File.separator);
                var st = con.createStatement();
                st.execute("insert into GENDER (GENDER_ID, CODE) select 800030, 'M' from DUAL where not exists (select 1 from GENDER where CODE = 'M')");
                st.execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (800030, 800030, 'LCT customer 800030', 'Y')");
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (800030, 'LCT30'), (800031, 'LCT31')");
                st.execute("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (800030, 800030, 800030)");

                ScanTestSession.runPlantProcess(con, 870096, 96, "null");

                var rs = st.executeQuery("select FIRSTNAME, SEARCHNAME, (select count(*) from WEARERINVENTORY WI join WEAREREMPLOYMENT WE"
                        + " on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID where WE.WEARER_ID = W.WEARER_ID and WI.PRODUCT_ID = 800030)"
                        + " from WEARER W where CUSTOMER_ID = 800030 order by WEARERNUMBER");
                assertTrue(rs.next());
                assertEquals("BAG", rs.getString(1));
                assertEquals("T-1", rs.getString(2));
                assertEquals(1, rs.getInt(3));
                // the second bag's product is not in the customer's list: the wearer is made, without inventory
                assertTrue(rs.next());
                assertEquals("T-2", rs.getString(2));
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
}
