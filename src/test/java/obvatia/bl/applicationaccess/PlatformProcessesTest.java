package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.bl.delivery.DeliveryTestData;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The platform's scheduled plant processes, each run as the load balancer's process executor runs it. */
class PlatformProcessesTest extends DeliveryTestData {

    private static final long PLANT = 400201;

    @BeforeAll
    static void plant() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into LANGUAGES (LANGUAGE_ID, CODE) values (400201, 'EN')");
            con.createStatement().executeUpdate("insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, TIMEZONEHRSDIFF) values (400201, '400201', 'Plant 400201', 400201, 0)");
            con.createStatement().executeUpdate("insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (400201, 400201, '400201')");
            con.createStatement().executeUpdate("insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID) values (400201, 'WS400201', 'Workstation', 400201, 400201)");
            return null;
        });
    }

    private static long status(int processID) throws Exception {
        return count("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = " + (400000 + processID));
    }

    @Test
    void createCreditCardTransactions() throws Exception {
        runPlantProcess(400155, 155, PLANT);
        assertEquals(2, status(155));
    }

    @Test
    void exportInvoicesToPDFStopsWithoutItsFolder() throws Exception {
        // no PDFEXPORTPATH setting: the run stops before it asks the report server
        assertThrows(Exception.class, () -> runPlantProcess(400108, 108, PLANT));
        assertNotEquals(2, status(108));
    }

    @Test
    void sendDeliveryNotesByEmailStopsWithoutMailSettings() throws Exception {
        // no MAILPORT setting: the process is marked failed and sends nothing
        runPlantProcess(400100, 100, PLANT);
        assertEquals(3, status(100));
    }
}
