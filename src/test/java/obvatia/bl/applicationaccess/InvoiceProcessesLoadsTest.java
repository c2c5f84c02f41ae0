/*
 * Runs plant processes 181 and 108 against rows inserted for plants 951001 and 951003, then checks
 * the database. Rows are written inside inTransaction with DbUtils.update, which also takes bind
 * values after the SQL, as the packing note's status shows. Results are read with count, which
 * returns the single value of a one-row query and is used here for status IDs too. The PDF test
 * points the report sender at a local socket that is opened but never accepts, then resets it in
 * finally so later tests see no report server.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;
import obvatia.util.SendReportsFromServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Plant processes that read the customers of the invoices and packing notes they load (IDs 951000-951999). */
class InvoiceProcessesLoadsTest extends DeliveryTestData {

    @Test
    void routeFinalizationCancelsTheGeneratedInvoiceOfACustomerWithALateNote() throws Exception {
        createPlantAndCustomer(951001);
        // Both status IDs are looked up first: processed is bound into the packing note, and
        // cancelled is what the invoice's STATUS_ID must become.
        long processed = status("PN", "30", 951001);
        long cancelled = status("IN", "3", 951002);
        inTransaction(con -> {
            DbUtils.update("update CUSTOMER set DEFAULTINVOICEBUSINESSUNIT_ID = 951001 where CUSTOMER_ID = 951001");
            DbUtils.update("insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (951001, 951001, 'DP951001')");
            DbUtils.update("insert into ROUTE (ROUTE_ID, PLANT_ID, ROUTENUMBER, CODE) values (951001, 951001, 58, 'R951001')");
            // The route control drives today and already has INVOICESGENERATED 1; its
            // FINALIZATIONSTATUS starts at 1 and must be 2 after the run.
            DbUtils.update("insert into ROUTECONTROL (ROUTECONTROL_ID, ROUTE_ID, PLANT_ID, DRIVINGDATE, ORIGINALDRIVINGDATE, INVOICESGENERATED)"
                    + " values (951001, 951001, 951001, current_date, current_date, 1)");
            DbUtils.update("insert into ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, FINALIZATIONSTATUS) values (951001, 1)");
            DbUtils.update("insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID, STATUS) values (951001, 951001, 951001, 0)");
            // a processed note of the customer for the driving date, on no route control yet, and the invoice generated at the stop
            DbUtils.update("insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINT_ID, STATUS_ID, DELIVERYDATE)"
                    + " values (951001, 951001, 951001, 951001, 951001, ?, current_date)", processed);
            return DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, ROUTECONTROL_ID, STOP_ID, INVOICEDATE)"
                    + " values (951001, 951001, 951001, 951001, 951001, current_date)");
        });
        // a run that never ends fails here instead of hanging
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> runPlantProcess(951001, 181, 951001));
        // The invoice generated at the stop must now carry the cancelled status looked up at the
        // start.
        assertEquals(cancelled, count("select STATUS_ID from INVOICEHEADER where INVOICEHEADER_ID = 951001"));
        assertEquals(2, count("select FINALIZATIONSTATUS from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = 951001"));
    }

    @Test
    void exportInvoicesToPDFRendersAnInvoiceInItsCustomersLanguage() throws Exception {
        createPlantAndCustomer(951003);
        // PDFEXPORTPATH points at a fresh temporary directory, so the run writes nothing into the
        // working tree.
        setting(951003, "PDFEXPORTPATH", "S", Files.createTempDirectory("pdf").toString());
        inTransaction(con -> {
            // The customer gets a language of its own, 951004, which the render must get past.
            DbUtils.update("insert into LANGUAGES (LANGUAGE_ID, CODE) values (951004, 'FI')");
            DbUtils.update("update CUSTOMER set LANGUAGE_ID = 951004 where CUSTOMER_ID = 951003");
            DbUtils.update("insert into INVOICEFREQUENCY (INVOICEFREQUENCY_ID, CODE, INVOICEFREQUENCYNUMBER) values (951003, 'D', 0)");
            return DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID, INVOICEBUSINESSUNIT_ID, INVOICEFREQUENCY_ID,"
                    + " INVOICEDATE, PRINTDATE) values (951003, 951003, 951003, 951003, 951003, current_date, current_date)");
        });
        // The REPORTPARAM count is taken before the run, so the test needs exactly one new row
        // whatever rows already exist.
        long params = count("select count(*) from REPORTPARAM");
        try (ServerSocket reportServer = new ServerSocket(0)) {
            // Port 0 lets the system pick a free port, and the socket stays open while the process
            // runs so the report sender has a listening address.
            SendReportsFromServer.setReportServerRMIportAndHost("localhost", reportServer.getLocalPort());
            runPlantProcess(951003, 108, 951003);
        } finally {
            // Resetting to null and 0 in finally keeps this socket's port from reaching later
            // tests, even when the run throws.
            SendReportsFromServer.setReportServerRMIportAndHost(null, 0);
        }
        // past the customer's language: the invoice's report run is stored for the report engine (which is not here)
        assertEquals(params + 1, count("select count(*) from REPORTPARAM"));
    }
}
