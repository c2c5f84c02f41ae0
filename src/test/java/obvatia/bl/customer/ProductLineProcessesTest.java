/*
 * Seeds a plant, its customer and the customer's product lines with raw SQL, then runs plant
 * processes 48, 53 and 164, the plant-specific settings update and the BM6 recalculation, and
 * checks each result by reading the database back. The first test depends on order: each process
 * works on the rows the earlier steps left behind. All of its setup is inserted before the first
 * process runs. The two BM6 tests seed their own rows under separate ids, so they share no rows
 * with the first test.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.customer.PDProductListPerCustomer;

import org.junit.jupiter.api.Test;

/** The product lines of a plant's customers: the plant processes on them (run as the load balancer's process executor runs them), their plant settings, the BM6 recalculation. */
class ProductLineProcessesTest extends DeliveryTestData {

    /**
     * Used as the plant id of the seeded rows and as the base of runPlantProcess's first argument,
     * which adds the process number so each run gets its own value.
     */
    private static final long PLANT = 920001;

    @Test
    void soilCountEndsAverageDeliveriesAndAutoSoilFollowRent() throws Exception {
        // The rows are inserted in a transaction of their own, and it ends before runPlantProcess
        // is first called.
        inTransaction(con -> {
            for (String sql : new String[] {"insert into LANGUAGES (LANGUAGE_ID, CODE) values (920001, 'NL')",
                    "insert into PLANT (PLANT_ID, CODE, NAME, LANGUAGE_ID, TIMEZONEHRSDIFF) values (920001, '920001', 'Plant 920001', 920001, 0)",
                    "insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (920001, 920001, '920001')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID) values (920001, 920001, 'Lines', 'Y', 920001)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, SOILCOUNTMETHOD, DATEINACTIVE, PRODUCT_ID) values "
                            + "(920001, 920001, 2, current_date - 1, null), (920002, 920001, 2, date '2099-12-31', 920001)",
                    "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (920001, 920001)",
                    "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERCUSTOMER_ID, AMOUNT, FIXEDRENTQUANTITY) "
                            + "values (920001, 920001, 920002, 0, 4)",
                    "insert into PACKINGNOTE (PACKINGNOTE_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE) values (920001, 920001, current_date - 7), "
                            + "(920002, 920001, current_date - 14)",
                    "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCTLISTPERCUSTOMER_ID, DELIVEREDAMOUNT) values "
                            + "(920001, 920001, 920002, 10), (920002, 920002, 920002, 20)",
                    "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DISTRIBUTIONPOINT_ID) values (920001, 920002, 920001)",
                    "insert into AUTOSOILQUANTITY (PRODUCTLISTPERCUSTOMER_ID, DAY, QUANTITY) values (920002, 2, 0)",
                    "insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, QUANTITY) values (920001, 920001, 3)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // 48: the ended line of the plant's customer loses its soil count per product, the running one keeps it
        runPlantProcess(PLANT + 48, 48, PLANT);
        // Reset from 2 to 0 because its DATEINACTIVE lies before today.
        assertEquals(0, count("select SOILCOUNTMETHOD from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 920001"));
        assertEquals(2, count("select SOILCOUNTMETHOD from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 920002"));
        // 53: the standard delivery becomes the average delivered of the last 13 weeks
        runPlantProcess(PLANT + 53, 53, PLANT);
        // The two notes in the window delivered 10 and 20, so the stored amount goes from 0 to
        // their average of 15.
        assertEquals(15, count("select AMOUNT from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = 920001"));
        // 164: the automatic soil quantity is the fixed rent plus the rental quantity adjustments
        runPlantProcess(PLANT + 164, 164, PLANT);
        // The fixed rent of 4 on the standard delivery line plus the adjustment of 3 on the line's
        // distribution point row gives 7, replacing the seeded 0.
        assertEquals(7, count("select QUANTITY from AUTOSOILQUANTITY where PRODUCTLISTPERCUSTOMER_ID = 920002"));
        // a plant's put-up type of the product goes to the lines of the plant's customers
        inTransaction(con -> {
            context.getBean(PDProductListPerCustomer.class).updateForPlantSpecificSettings(PLANT, 920001, 3, -1);
            return null;
        });
        assertEquals(3, count("select SPECIFICPUTUPTYPE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 920002"));
    }

    @Test
    void billingMethod6RecalculationSetsTheCirculationInventory() throws Exception {
        // The seeded row has weekly usage 0 and percentage 50, so the factor read before any
        // recalculation must already be 50.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID) values (920011, 920011)");
            con.createStatement().executeUpdate("insert into PLPCBM6 (PRODUCTLISTPERCUSTOMER_ID, WEEKLYUSAGE, INVENTORYMAINTPERC) values (920011, 0, 50)");
            PDProductListPerCustomer pdProductListPerCustomer = context.getBean(PDProductListPerCustomer.class);
            assertEquals(50, pdProductListPerCustomer.getBM6InventoryMaintPercFactor(920011));
            // The input asks for weekly usage 10 at 50 percent; the lambda returns the call's
            // result, but the test does not use it.
            PLPCBM6 bm6 = new PLPCBM6(920011);
            bm6.setWeeklyUsage(10);
            bm6.setInventoryMaintPerc(50);
            return pdProductListPerCustomer.callRecalculation(bm6);
        });
        assertEquals(10, count("select WEEKLYUSAGE from PLPCBM6 where PRODUCTLISTPERCUSTOMER_ID = 920011"));
        // 15 is the weekly usage of 10 plus 50 percent of it.
        assertEquals(15, count("select TOTALINCIRCULATION from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = 920011"));
    }

    /** Storing a new weekly usage keeps both history rows of the change: the stored values and the recalculation's. */
    @Test
    void storedWeeklyUsageKeepsItsHistory() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE) values (5019010, 'PR5019010')");
            con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (5019010, 5019010, 5019010)");
            // The seeded row has weekly usage 0, so both history rows counted below can only come
            // from storing 10.
            con.createStatement().executeUpdate("insert into PLPCBM6 (PRODUCTLISTPERCUSTOMER_ID, WEEKLYUSAGE, INVENTORYMAINTPERC, TIMESTAMP) values (5019010, 0, 50, current_timestamp)");
            return null;
        });
        // Called without the test's transaction wrapper, so the count below sees only what the
        // manager itself persisted.
        context.getBean(obvatia.bl.billing.bm6.BillingMethod6Mgr.class).callRecalculationAndGetPlpcBM6Info(5019010, 5019010, 10);
        assertEquals(2, count("select count(*) from PLPCBM6HISTORY where PRODUCTLISTPERCUSTOMER_ID = 5019010 and WEEKLYUSAGE = 10"));
    }
}
