/*
 * Shared set-up helpers for the client REST tests. sql runs several statements in one transaction,
 * and value reads a single value. customer seeds, once per JVM, a customer with its department,
 * delivery and distribution points, a product with size and finishing method, and a set of
 * container stays. All state here is static and shared by every subclass, which is why customer
 * guards itself with a flag.
 */
package obvatia.rest.client;

import obvatia.AbsServerTestBase;

/** Base of the workstation client REST tests (test data IDs 1000000-1099999). */
public abstract class ClientRestTestBase extends AbsServerTestBase {

    /** Runs the SQL statements (set-up data) in one transaction. */
    protected static void sql(String... statements) throws Exception {
        inTransaction(con -> {
            for (String s : statements) {
                con.createStatement().executeUpdate(s);
            }
            return null;
        });
    }

    /** A query's first column of its first row. */
    protected static Object value(String query) throws Exception {
        return inTransaction(con -> {
            var rs = con.createStatement().executeQuery(query);
            // Also null when the first row's first column is SQL NULL, so null does not by itself
            // mean there was no row.
            return rs.next() ? rs.getObject(1) : null;
        });
    }

    /**
     * Set once customer() has started seeding. The flag is set before the inserts run, so a set-up
     * that throws is not attempted again by later calls.
     */
    private static boolean customer;
    /** The stay of containers inscanned at the plant (type 2, number 10). */
    protected static long stay;

    /** Customer 1000000 with its department, delivery and distribution point and product 1000000 (size and finishing method 1000000), once. */
    protected static synchronized void customer() throws Exception {
        if (!customer) {
            customer = true;
            // Creates stays for type 2 with numbers 20, 51, 53, 55, 61 and 70 and for type 4 with
            // number 30. Only the last call's result, for type 2 number 10, is kept in stay.
            stay = inTransaction(con -> {
                for (int nr : new int[] {20, 51, 53, 55, 61, 70}) {
                    obvatia.bl.scan.ScanTestSession.stay(con, 2, nr);
                }
                obvatia.bl.scan.ScanTestSession.stay(con, 4, 30);
                return obvatia.bl.scan.ScanTestSession.stay(con, 2, 10);
            });
            sql("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, DEFAULTBUSINESSUNIT_ID, ACTIVE) values (1000000, 1000000, 'Rest customer', 1, 'Y')",
                "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, DEPARTMENTNUMBER, DESCRIPTION, ACTIVE, ALLOWEDFORSOILWEIGHING) values (1000000, 1000000, 1, 'Rest dept', 'Y', 'Y')",
                "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE, ACTIVE) values (1000000, 1000000, 'RDP', 'Y')",
                "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINTNUMBER, DESCRIPTION) values (1000000, 1000000, 1000000, 1, 'Rest DP')",
                "insert into PRODUCT (PRODUCT_ID, CODE) values (1000000, 'RESTPR')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, ACTIVE) values (1000000, 'RXL', 'Y')",
                "insert into PRODUCTSIZE (SIZEDEFINITION_ID, PRODUCT_ID, SEQUENCENUMBER, ACTIVE) values (1000000, 1000000, 1, 'Y')",
                "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (1000000, 'RFOLD')",
                "insert into PRODUCTFINISHINGMETHOD (FINISHINGMETHOD_ID, PRODUCT_ID, SEQUENCENUMBER) values (1000000, 1000000, 1)");
        }
    }
}
