/*
 * Tests plant processes 68, which writes the plant's processed, not yet exported delivery notes to
 * a file in the folder set as EXPDIRTVN, and 66, which imports order lines from the folder set as
 * IMPDIRTVN. The helper notes inserts packing notes with a status and an export mark, and
 * notExported reads back the note numbers still unmarked, so a test can see which notes a run
 * took. Each test sets up its plant and customer, stores the folder setting, runs the process,
 * then checks the folder's files and the database rows.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Plant process 68: the plant's processed delivery notes that are not exported yet go to a file of the folder EXPDIRTVN, once. */
class ExportDeliveryNotesTest extends DeliveryTestData {

    /** Notes of the plant: number, status code, exported. */
    private static void notes(long plant, Object[]... notes) throws Exception {
        // Status code "30" gets the processed status the export takes; any other code in a row
        // gets the printed status, which the export leaves.
        long processed = status("PN", "30", 700030);
        long printed = status("PN", "20", 700031);
        inTransaction(con -> {
            for (Object[] n : notes) {
                // The reference carries a semicolon, the export file's own separator; the expected
                // line shows 'REF;700041' written as REF700041.
                try (var st = con.prepareStatement("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, STATUS_ID, EXPORTED, DISTRIBUTIONPOINT_ID, PROCESSBUSINESSUNIT_ID,"
                        + " DELIVERYDATE, REFERENCENUMBER, TOTALAMOUNT) values (?, ?, ?, ?, ?, ?, date '2026-01-15', 'REF;' || ?, 12.5)")) {
                    // The first value is both the ID and the note number; a null third value
                    // leaves EXPORTED null, so the note counts as not exported.
                    st.setObject(1, n[0]);
                    st.setObject(2, n[0]);
                    st.setLong(3, "30".equals(n[1]) ? processed : printed);
                    st.setObject(4, n[2]);
                    // The plant's ID doubles as distribution point and process business unit, and
                    // notExported filters on the distribution point.
                    st.setLong(5, plant);
                    st.setLong(6, plant);
                    st.setObject(7, n[0]);
                    st.executeUpdate();
                }
            }
            return null;
        });
    }

    /**
     * Note numbers, ascending, whose EXPORTED is still null at the plant's distribution point.
     */
    private static List<Long> notExported(long plant) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select NOTENUMBER from PACKINGNOTE where EXPORTED is null and DISTRIBUTIONPOINT_ID = " + plant + " order by 1");
            List<Long> result = new java.util.ArrayList<>();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
            return result;
        });
    }

    @Test
    void processedNotesAreExportedOnce() throws Exception {
        createPlantAndCustomer(700040);
        notes(700040, new Object[] { 700041, "30", null }, new Object[] { 700042, "20", null }, new Object[] { 700043, "30", "2026-01-01" });
        Path folder = Files.createTempDirectory("expdirtvn");
        setting(700040, "EXPDIRTVN", "S", folder.toString());

        runPlantProcess(700040, 68, 700040);
        runPlantProcess(700040, 68, 700040); // nothing left: no second file

        List<Path> files = Files.list(folder).toList();
        assertEquals(1, files.size());
        // Only 700041 is processed and unmarked, giving one line: delivery date as month-day-year,
        // then plant, reference, total and note number, each ending in a semicolon.
        assertEquals(List.of("01-15-2026;700040;REF700041;12.5;700041;"), Files.readAllLines(files.get(0)));
        // 700042 is only printed and 700043 already carries an export date, so 700042 alone keeps
        // EXPORTED null.
        assertEquals(List.of(700042L), notExported(700040));
    }

    @Test
    void withoutAnExportFolderNothingIsMarkedExported() throws Exception {
        createPlantAndCustomer(700050);
        notes(700050, new Object[] { 700051, "30", null });
        // With an empty folder setting the run must mark no note.
        setting(700050, "EXPDIRTVN", "S", "");

        runPlantProcess(700050, 68, 700050);

        assertEquals(List.of(700051L), notExported(700050));
    }

    /** Plant process 66, the order import from the folder IMPDIRTVN: a file whose first line is a header still has its order lines imported. */
    @Test
    void orderFileWithAHeaderLineIsImported() throws Exception {
        createPlantAndCustomer(4961400);
        Path folder = Files.createTempDirectory("tvnimport");
        setting(4961400, "IMPDIRTVN", "S", folder.toString());
        // A header line, then one order: customer, department, point, product code, size code S1,
        // quantity 3 and date 20260302, read as 2026-03-02.
        Files.writeString(folder.resolve("orders.csv"), "customer;department;distribution point;product;size;quantity;date\r\n4961400;1;1;PR4961400;S1;3;20260302\r\n");
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4961400, 'S1')");
            return st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " FINISHINGMETHOD_ID) values (4961400, 4961400, 4961400, 4961400, 0)");
        });

        runPlantProcess(4961400, 66, 4961400);

        assertEquals(3, count("select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 4961400 and ORIGIN = 6 and DELIVERYDATE = date '2026-03-02'"));
        // The read file ends up in the folder's processed subfolder.
        assertEquals(true, Files.exists(folder.resolve("processed").resolve("orders.csv")));
    }

    /** Plant process 66 after a PDS import (process 81, which reads the same import from the folder PDSIMPORTDIR) still reads the folder IMPDIRTVN. */
    @Test
    void theOrderImportReadsItsOwnFolderAfterAPdsImport() throws Exception {
        createPlantAndCustomer(5026200);
        Path pds = Files.createTempDirectory("pdsimport");
        Path folder = Files.createTempDirectory("tvnimport");
        setting(5026200, "PDSIMPORTDIR", "S", pds.toString());
        setting(5026200, "IMPDIRTVN", "S", folder.toString());
        // No header line here; the PDS folder stays empty, so only this file can yield the 4.
        Files.writeString(folder.resolve("orders.csv"), "5026200;1;1;PR5026200;S5026200;4;20260302\r\n");
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (5026200, 'S5026200')");
            return st.executeUpdate("insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " FINISHINGMETHOD_ID) values (5026200, 5026200, 5026200, 5026200, 0)");
        });

        runPlantProcess(5026201, 81, 5026200);
        runPlantProcess(5026200, 66, 5026200);

        assertEquals(4, count("select sum(AMOUNT) from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = 5026200 and ORIGIN = 6 and DELIVERYDATE = date '2026-03-02'"));
        assertEquals(true, Files.exists(folder.resolve("processed").resolve("orders.csv")));
    }
}
