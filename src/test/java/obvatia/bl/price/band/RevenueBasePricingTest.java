/*
 * Runs plant process 186 on price lists that priceListWithBands seeds. It then checks which
 * revenue band becomes active, which wash prices the list ends up with, and what the calculation
 * history keeps. Each test seeds its own ID, which serves as plant, customer, price list and
 * product alike, and then queries the result tables directly through DbUtils. The last test
 * instead reads band prices through RevenuePriceBandMgr inside a session started for the ID and
 * ended in a finally block.
 */
package obvatia.bl.price.band;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The revenue based pricing (plant process 186): a customer's wash price list moves to the band that its daily revenue of the last periods reaches. */
class RevenueBasePricingTest extends DeliveryTestData {

    /**
     * A master account customer of the ID whose wash price list (band B1 from 50 a day, locked until the date or not; bands
     * B2 from 80 and B3 from 120) has had 100 a day of revenue last month; the list's price of the product is 0.70, B1's 0.75,
     * B2's 0.90.
     */
    private static void priceListWithBands(long id, Date lockedUntil) throws Exception {
        createPlantAndCustomer(id);
        // Last month is taken from today's date, so the invoice date and the month's length move
        // with the clock. The invoice amount below is scaled by that length so that it stays at
        // 100 a day, for example 100 * 30 for a 30-day month.
        YearMonth lastMonth = YearMonth.now().minusMonths(1);
        inTransaction(con -> {
            for (String sql : new String[] {
                    "insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (#, 'C#', #)",
                    "insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (#, 'E#', 2)",
                    "update PLANT set COUNTRY_ID = # where PLANT_ID = #",
                    // the band follows the revenue of 1 period (calendar days)
                    "update CUSTOMER set MASTERACCOUNT = 1 where CUSTOMER_ID = #",
                    "insert into CUSTOMEREXTRAINFO (CUSTOMER_ID, NUMBEROFPERIODS, REVENUECALCMETHOD) values (#, 1, 0)",
                    "insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (#, 'W#', 'Wash', 1, 'Y')",
                    "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY) values (#, #, #, 1, 1)",
                    "insert into GENERALPRICELISTRPBAND (GENERALPRICELIST_ID, CODE, DAILYREVENUETHRESHOLD, ACTIVE) values (#, 'B1', 50, 'Y'), (#, 'B2', 80, 'Y'), (#, 'B3', 120, 'Y')",
                    "insert into ACTIVEREVENUEPRICEBAND (GENERALPRICELIST_ID, BANDCODE, LOCKEDUNTIL) values (#, 'B1', ?)",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (#, 'F#')",
                    "insert into RPBANDPRICE (RPBANDPRICE_ID, GENERALPRICELIST_ID, CODE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICETYPE, PRICE, STARTDATE)"
                            + " values (#, #, 'B2', #, #, #, 1, 0.9, DATE '2020-01-01'), (# + 1, #, 'B1', #, #, #, 1, 0.75, DATE '2020-01-01')",
                    "insert into GENERALWASHPRICE (GENERALWASHPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICETYPE, PRICE, STARTDATE)"
                            + " values (#, #, #, #, #, 1, 0.7, DATE '2020-01-01')",
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (1, 'RENT', 'Rent', 1, 'Y')",
                    "insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICEDATE, DELTOCUSTOMER_LINK_ID) values (#, ?, #)",
                    "insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, AMOUNT) values (#, #, 1, 100 * " + lastMonth.lengthOfMonth() + ")" }) {
                // Every # becomes the ID, while '# + 1' is left for the database to add: for ID
                // 670500 the second band price row gets 670501.
                String statement = sql.replace("#", String.valueOf(id));
                // The band row's ? takes the lock date, which is null for an unlocked band. The
                // only other statement with ? is the invoice header, which gets day 2 of last
                // month so that its date falls inside that month.
                if (statement.contains("ACTIVEREVENUEPRICEBAND")) {
                    DbUtils.update(statement, lockedUntil);
                } else if (statement.contains("?")) {
                    DbUtils.update(statement, Date.valueOf(lastMonth.atDay(2)));
                } else {
                    DbUtils.update(statement);
                }
            }
            return null;
        });
    }

    @Test
    void aPriceListMovesUpToTheHighestBandThatItsWeakestPeriodReaches() throws Exception {
        long id = 670500;
        priceListWithBands(id, null);

        // The process runs for the ID as plant once all rows are in place.
        runPlantProcess(id, 186, id);

        // Revenue of 100 a day clears B2's threshold of 80 but not B3's 120, so the active band
        // moves from B1 to B2.
        assertEquals(List.of("B2"), inTransaction(con -> DbUtils.queryRows("select BANDCODE from ACTIVEREVENUEPRICEBAND where GENERALPRICELIST_ID = ?", id)
                .stream().map(r -> r[0]).toList()));
        // the list's wash price is the band's from now on; the calculation is kept
        assertEquals(List.of(0.7, 0.9), washPrices(id));
        // The history row keeps the band before, the band after and the average of the single
        // period. asDouble turns the numeric column into a Double so it compares with 100.0.
        assertEquals(List.of(List.of("B1", "B2", 100.0)), inTransaction(con -> DbUtils.queryRows("select CURRENTBANDCODE, NEWBANDCODE, AVERAGEREVENUEPERIOD1"
                + " from RPBANDCALCULATIONHIST where GENERALPRICELIST_ID = ?", id).stream().map(r -> List.of(r[0], r[1], DbUtils.asDouble(r[2]))).toList()));
    }

    @Test
    void aLockedBandStaysAndTheListTakesItsPrices() throws Exception {
        long id = 670510;
        // A lock date a month ahead keeps B1 active, although revenue of 100 a day would reach B2.
        priceListWithBands(id, Date.valueOf(LocalDate.now().plusMonths(1)));

        runPlantProcess(id, 186, id);

        assertEquals(List.of("B1"), inTransaction(con -> DbUtils.queryRows("select BANDCODE from ACTIVEREVENUEPRICEBAND where GENERALPRICELIST_ID = ?", id)
                .stream().map(r -> r[0]).toList()));
        // The list still gains B1's price of 0.75 next to its own 0.70, so the prices follow the
        // locked band.
        assertEquals(List.of(0.7, 0.75), washPrices(id));
    }

    /**
     * Answers the wash prices of the list for the product that shares its ID. Ordering by start
     * date and then price keeps rows with equal start dates in a fixed order.
     */
    private static List<Double> washPrices(long id) throws Exception {
        return inTransaction(con -> DbUtils.queryRows("select PRICE from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? order by STARTDATE, PRICE", id, id)
                .stream().map(r -> DbUtils.asDouble(r[0])).toList());
    }
    /** A band price of a size that the list has no wash price for yet gives the list that price; the list's other prices move as before. */
    @Test
    void aBandPriceWithoutAWashPriceOnTheListIsAdded() throws Exception {
        long id = 4963040;
        priceListWithBands(id, Date.valueOf(LocalDate.now().plusMonths(1)));
        inTransaction(con -> {
            // A second size, ID + 1, gets a B1 price of 0.80 but no wash price on the list.
            DbUtils.update("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (?, 'S4963041')", id + 1);
            DbUtils.update("insert into RPBANDPRICE (RPBANDPRICE_ID, GENERALPRICELIST_ID, CODE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PRICETYPE, PRICE, STARTDATE)"
                    + " values (?, ?, 'B1', ?, ?, ?, 1, 0.8, DATE '2020-01-01')", id + 2, id, id, id + 1, id);
            return null;
        });

        runPlantProcess(id, 186, id);

        // The new size adds 0.80, and the existing size still gains 0.75 from the locked B1,
        // giving 0.7, 0.75 and 0.8 in the query's order.
        assertEquals(List.of(0.7, 0.75, 0.8), washPrices(id));
        // The new size has exactly one wash price, the one taken from the band.
        assertEquals(List.of(0.8), inTransaction(con -> DbUtils.queryRows("select PRICE from GENERALWASHPRICE where GENERALPRICELIST_ID = ? and SIZEDEFINITION_ID = ?", id, id + 1)
                .stream().map(r -> DbUtils.asDouble(r[0])).toList()));
    }

    @Test
    void theActiveBandPricesOfAListShowTheCurrentPriceOfEachBand() throws Exception {
        long id = 4985400;
        // An unlocked list with B1 at 0.75 and B2 at 0.90, the same start date for both.
        priceListWithBands(id, null);
        // B1's price of the product is 0.80 since 2021, B2's 0.90 since 2020
        inTransaction(con -> DbUtils.update("insert into RPBANDPRICE (RPBANDPRICE_ID, GENERALPRICELIST_ID, CODE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                + " PRICETYPE, PRICE, STARTDATE) values (? + 2, ?, 'B1', ?, ?, ?, 1, 0.8, DATE '2021-01-01')", id, id, id, id, id));
        // The manager call runs in a session of the ID, which the finally block ends so that it
        // does not carry over into other tests.
        startSession(id);
        try {
            // B1 holds 0.75 and a later 0.80, and only the latest start counts, so B1 shows 0.8.
            // B2, with a single price, shows 0.9.
            assertEquals(List.of("B1 0.8", "B2 0.9"), context.getBean(RevenuePriceBandMgr.class).getBandPricesPerGeneralPriceList(id, true, null).stream()
                    .map(p -> p.getGeneralPriceListRPBand().getCode() + " " + p.getPrice()).toList());
        } finally {
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
        }
    }
}
