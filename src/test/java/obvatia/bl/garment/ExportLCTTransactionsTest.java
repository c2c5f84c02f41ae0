/*
 * Builds a bag wearer whose inventory holds two unique items, each delivery-scanned on one packing
 * note, then exports that note's transactions through the delivery manager. It checks the file
 * written to the folder named by EXPORTDIRLCTTRANS and then the database, reading through the same
 * connection so the changes made inside the open transaction are visible.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.delivery.DeliveryMgr;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.session.ServerSessionMgr;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The LCT transactions of a packing note (the bag wearers' items) exported to TRANSSC<note>.ASC, their inventories then cleared. */
class ExportLCTTransactionsTest extends AbsServerTestBase {

    /**
     * Returns the first column of the first row, or null when no row matches; the tests read null
     * as deleted and non-null as set.
     */
    private static Object value(Connection con, String sql) throws Exception {
        var rs = con.createStatement().executeQuery(sql);
        return rs.next() ? rs.getObject(1) : null;
    }

    @Test
    void bagItemsOfThePackingNoteAreExportedAndLeaveTheInventory() throws Exception {
        Path dir = Files.createTempDirectory("lct");
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                // The export folder is set inside the session before the export is called.
                ScanTestSession.setting("EXPORTDIRLCTTRANS", "S", dir.toString());
                var st = con.createStatement();
                st.execute("insert into PRODUCT (PRODUCT_ID, CODE) values (800020, 'LCT1')");
                // The note number 820, not the note ID, gives the file name TRANSSC820.ASC read
                // below.
                st.execute("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, DELIVERYDATE) values (800020, 820, DATE '2026-03-05')");
                st.execute("insert into WEARER (WEARER_ID, FIRSTNAME, FULLNAME) values (800020, 'Bag', 'Bag 17')");
                st.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (800020, 800020)");
                // The search name BAG17 of the employment link is what each item line must start
                // with.
                st.execute("insert into WEAREREMPLOYMENT_LINK (WEAREREMPLOYMENT_LINK_ID, WEARERSEARCHNAME) values (800020, 'BAG17')");
                st.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, CIRCINVENTORY) values (800020, 800020, 2)");
                // Loop values 21 and 22 build the IDs 800021 and 800022 by string concatenation,
                // and the primary IDs LCT-21 and LCT-22.
                for (int i = 21; i <= 22; i++) {
                    st.execute("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID) values (8000" + i + ", 'LCT-" + i + "')");
                    st.execute("insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, UNIQUEITEM_ID) values (8000" + i + ", 8000" + i + ")");
                    st.execute("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) values (8000" + i + ", 800020, 800020)");
                    st.execute("insert into DELIVERYSCAN (DELIVERYSCAN_ID, PACKINGNOTE_ID, WEAREREMPLOYMENT_LINK_ID, UNIQUEITEM_LINK_ID, PRODUCT_LINK_ID)"
                            + " values (8000" + i + ", 800020, 800020, 8000" + i + ", 800020)");
                }

                context.getBean(DeliveryMgr.class).exportLCTTransactions(800020);

                // Read as ISO-8859-1; a missing file makes readAllLines throw and the test fail.
                List<String> lines = Files.readAllLines(dir.resolve("TRANSSC820.ASC"), StandardCharsets.ISO_8859_1);
                // header, date line (delivery date, count of items), a line per item
                assertEquals(4, lines.size());
                assertTrue(lines.get(0).startsWith("KLM"));
                assertTrue(lines.get(1).startsWith("05030000"), lines.get(1));
                // contains("LCT-2") matches either item's primary ID, so the check does not depend
                // on which item is written first.
                assertTrue(lines.get(2).startsWith("BAG17") && lines.get(2).contains("LCT-2") && lines.get(2).contains("LCT1"), lines.get(2));
                // the items are gone, the emptied inventory is removed and the bag wearer made inactive
                assertNull(value(con, "select UNIQUEITEM_ID from UNIQUEITEM where UNIQUEITEM_ID = 800021"));
                assertNull(value(con, "select UNIQUEITEM_ID from UNIQUEITEM_LINK where UNIQUEITEM_LINK_ID = 800021"));
                assertNull(value(con, "select WEARERINVENTORY_ID from WEARERINVENTORY where WEARERINVENTORY_ID = 800020"));
                // The wearer row itself stays, with an inactive date set.
                assertNotNull(value(con, "select DATEINACTIVE from WEARER where WEARER_ID = 800020"));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
}
