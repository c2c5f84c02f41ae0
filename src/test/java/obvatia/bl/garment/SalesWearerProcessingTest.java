/*
 * Checks that the sales wearer job adds one sales wearer per distinct wearer full name of a
 * customer, skipping names already present in any letter case, and reports how many it added.
 */
package obvatia.bl.garment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;

import org.junit.jupiter.api.Test;

/** Sales wearers made from the customer's wearers. */
class SalesWearerProcessingTest extends AbsServerTestBase {

    @Test
    void eachNewWearerNameBecomesASalesWearerOnce() throws Exception {
        inTransaction(con -> {
            con.createStatement().execute("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (800001, 800001, 'Sales wearers')");
            con.createStatement().execute("insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, FULLNAME) values (800001, 800001, 1, 'Ann Smith'), (800002, 800001, 2, 'Bob Jones'),"
                    + " (800003, 800001, 3, 'Bob Jones')");
            con.createStatement().execute("insert into SALESWEARER (SALESWEARER_ID, CUSTOMER_ID, NAME) values (800001, 800001, 'ANN SMITH')");
            SalesWearerProcessing job = context.getBean(SalesWearerProcessing.class);
            // Ann exists already (names match in any case); Bob's two wearers give one name
            assertEquals(1, job.addCustomerWearersToSalesWearers(800001));
            // A second run returns 0 because the name the first run added now exists. Repeating
            // the job therefore adds nothing twice.
            assertEquals(0, job.addCustomerWearersToSalesWearers(800001));
            return null;
        });
    }
}
