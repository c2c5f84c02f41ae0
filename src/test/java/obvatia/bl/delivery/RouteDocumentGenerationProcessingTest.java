/*
 * Runs plant process 176 on one queued route control and checks its side effects. The test sets
 * the plant's export path to a temporary directory and inserts a route, its control, a due queue
 * row and two stops. It then runs the process and reads three results: the queue row is stamped,
 * the unvisited stop is deleted, and the process log lists the export steps. value() returns a
 * single scalar from a query, used by all three checks.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The delivery documents of a queued route control (plant process 176): stamped, and its export run in the plant's language up to the report engine. */
class RouteDocumentGenerationProcessingTest extends DeliveryTestData {

    private static final long PLANT = 760000;

    @Test
    void queuedRouteControlIsProcessedAndStamped() throws Exception {
        createPlantAndCustomer(PLANT);
        // A fresh temporary directory gives the export a folder that exists, so the run does not
        // fail for lack of one.
        setting(PLANT, "DELIVERYDOCEXPORTPATH", "S", Files.createTempDirectory("deliverydocs").toString());
        setting(PLANT, "DELETENOTVISITEDSTOPS", "I", "3");
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into ROUTE (ROUTE_ID, CODE, DESCRIPTION, PLANT_ID, ROUTENUMBER) values (760000, 'R760000', 'Route', 760000, 76)");
            con.createStatement().executeUpdate("insert into ROUTECONTROL (ROUTECONTROL_ID, CODE, DRIVINGDATE, ROUTE_ID, PLANT_ID, INVOICESGENERATED) values (760000, 'RC760000', current_date, 760000, 760000, 1)");
            // The planned generation date is yesterday, so the row is already due when the process
            // runs.
            con.createStatement().executeUpdate("insert into ROUTEDOCUMENTGENERATIONQ (ROUTEDOCUMENTGENERATIONQ_ID, PLANT_ID, ROUTECONTROL_ID, DOCUMENTTYPE,"
                    + " PLANNEDGENERATIONDATE, TIMESTAMP) values (760000, 760000, 760000, 2, current_date - 1, current_timestamp)");
            // a stop not visited is deleted, a visited one stays
            con.createStatement().executeUpdate("insert into STOP (STOP_ID, ROUTECONTROL_ID, STOPNUMBER, STOPTYPE, STATUS) values (988100, 760000, 1, 0, 0), (988101, 760000, 2, 0, 1)");
            return null;
        });

        runPlantProcess(760000, 176, PLANT);

        // processed without errors: the queue row is stamped; the export finds no invoices nor soil tickets, and the route sheet ends at
        // the report engine, which is not available here (logged in the process's log, as the process does)
        assertEquals("1", value("select count(*) from ROUTEDOCUMENTGENERATIONQ where ROUTEDOCUMENTGENERATIONQ_ID = 760000 and GENERATEDTIMESTAMP is not null"));
        assertEquals("988101", value("select listagg(STOP_ID, ',') from STOP where STOP_ID in (988100, 988101)"));
        // Reads the log lines written after the last Start Processing Item line, ordered by id, so
        // messages from earlier runs do not count.
        assertEquals("Automated Docs Generation Finish Processing Item|Automated Docs Generation No Invoices|Automated Docs Generation No Soil Tickets"
                + "|Automated Docs Generation Error On Export", value("select listagg(MESSAGE, '|') within group (order by ABSLOGPROCESSJOBLINE_ID)"
                + " from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBPART_ID = (select max(ABSLOGPROCESSJOBPART_ID) from ABSLOGPROCESSJOBLINE"
                + " where MESSAGE like '%Start Processing Item') and ABSLOGPROCESSJOBLINE_ID > (select max(ABSLOGPROCESSJOBLINE_ID) from ABSLOGPROCESSJOBLINE"
                + " where MESSAGE like '%Start Processing Item')"));
    }

    /**
     * Returns the first column of the first row as a string, and assumes the query returns at
     * least one row.
     */
    private static String value(String sql) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(sql);
            rs.next();
            return rs.getString(1);
        });
    }
}
