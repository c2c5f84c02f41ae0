package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.scan.ScanTestSession;
import obvatia.bl.session.ServerSessionMgr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The plant processes 20 (import) and 19 (export) of the garment dispensers, run by the scheduler for each interface. */
class GarmentDispenserFactoryTest extends AbsServerTestBase {

    @Test
    void dispenserFilesAreReadAndPendingTransactionsSent() throws Exception {
        Path dir = Files.createTempDirectory("gd");
        Files.write(dir.resolve("ABSStandard_IN_1.txt"), List.of("GD800210;GD-ITEM-1;2", "GD800210;GD-ITEM-2;x", ";"));
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                ScanTestSession.setting("GDEXCHANGEDIR", "S", dir.toString());
                // import (interface 5, ABSStandard): a transaction per line with an ID code, the file marked done
                ScanTestSession.runPlantProcess(con, 870020, 20, "null");
                var rs = con.createStatement().executeQuery("select PRIMARYID, CREDIT, SENT from GDTRANSACTION where GARMENTDISPENSERCODE = 'GD800210' order by PRIMARYID");
                rs.next();
                assertEquals("GD-ITEM-1", rs.getString(1));
                assertEquals(2, rs.getInt(2));
                rs.next();
                assertEquals(0, rs.getInt(2));
                assertTrue(Files.exists(dir.resolve("ABSStandard_IN_1.txt.done")));

                // export: the transactions not sent yet of the interface's dispensers (a general pool item's, type 21) go to them in one file
                con.createStatement().execute("insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CODE, INTERFACEI) values (940210, 'GD800211', 5)");
                con.createStatement().execute("insert into GDTRANSACTION (GDTRANSACTION_ID, GARMENTDISPENSERCODE, PRIMARYID, GDTRANSACTIONTYPE, CREDIT)"
                        + " values (800211, 'GD800211', 'GD-OUT-1', 21, 1)");
                ScanTestSession.runPlantProcess(con, 870019, 19, "null");
                try (var files = Files.list(dir)) {
                    Path out = files.filter(f -> f.getFileName().toString().startsWith("ABSStandard_OUT_")).findFirst().orElseThrow();
                    assertTrue(Files.readAllLines(out).contains("GD800211;;GD-OUT-1;;;;;1"), Files.readAllLines(out).toString());
                }
                rs = con.createStatement().executeQuery("select SENT from GDTRANSACTION where GDTRANSACTION_ID = 800211");
                rs.next();
                assertEquals("Y", rs.getString(1));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }
    /** A dispenser file that cannot be renamed to done is not read: its transactions come in once, by the run that marks it done. */
    @Test
    void aFileThatCannotBeMarkedDoneIsNotRead() throws Exception {
        Path dir = Files.createTempDirectory("gd");
        Files.write(dir.resolve("ABSStandard_IN_7.txt"), List.of("GD4963030;GD-ITEM-4963030;1"));
        Files.createDirectories(dir.resolve("ABSStandard_IN_7.txt.done").resolve("locked"));
        inTransaction(con -> {
            ScanTestSession.start(con);
            try {
                ScanTestSession.setting("GDEXCHANGEDIR", "S", dir.toString());
                ScanTestSession.runPlantProcess(con, 4963030, 20, "null");
                var rs = con.createStatement().executeQuery("select count(*) from GDTRANSACTION where GARMENTDISPENSERCODE = 'GD4963030'");
                rs.next();
                assertEquals(0, rs.getInt(1));
                assertTrue(Files.exists(dir.resolve("ABSStandard_IN_7.txt")));
            } finally {
                ServerSessionMgr.endNestedSession();
            }
            return null;
        });
    }

    /** A dispenser date of year, month and day (GarmentDispenserUtil.getDateFromString, modulo 8) reads as that date, as day, month and year do with modulo 9. */
    @Test
    void aYearMonthDayDateIsReadAsThatDate() {
        assertEquals("2024-03-15", String.valueOf(GarmentDispenserUtil.getDateFromString("20240315", 8)));
        assertEquals("2024-03-15", String.valueOf(GarmentDispenserUtil.getDateFromString("15032024", 9)));
    }
}
