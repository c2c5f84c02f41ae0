/*
 * Seeds contracts with a 10 percent anniversary adjustment together with rent, replacement and
 * emblem template prices, runs plant process 15, and reads the price rows back by start date. For
 * a due customer, the current price must end the day before today and be followed by an open-ended
 * row raised by the percentage. Customers not yet due keep their prices. The prices helper reduces
 * rows to a price and a date string, so the expectations can be plain lists.
 */
package obvatia.dal.priceupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The anniversary price update (plant process 15): the prices of the customers whose contract anniversary has come. */
class AnniversaryPriceUpdateProcessTest extends DeliveryTestData {

    @Test
    void theDueCustomersPricesRiseByTheContractsPercentageFromTheAnniversary() throws Exception {
        long id = 670100;
        createPlantAndCustomer(id);
        LocalDate today = LocalDate.now();
        inTransaction(con -> {
            // customer # is due today (+10 %), customer # + 1 in a month
            DbUtils.update("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (? + 1, ? + 1, 'Later')", id, id);
            // Both customers get the same 10 percent and the same replacement price of 20; only
            // the anniversary date differs: today for id, a month ahead for id + 1.
            for (long c = id; c <= id + 1; c++) {
                DbUtils.update("insert into CONTRACTSPERCUSTOMER (CONTRACTSPERCUSTOMER_ID, CUSTOMER_ID, ANNIVERSARYPRICEADJ, NEXTANNIVERSARYDATE) values (?, ?, 10, ?)",
                        c, c, Date.valueOf(c == id ? today : today.plusMonths(1)));
                DbUtils.update("insert into CUSTOMERREPLACEMENTPRICE (CUSTOMERREPLACEMENTPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE)"
                        + " values (?, ?, ?, ?, 20, DATE '2020-01-01')", c, c, id, id);
            }
            // the rent price of the customer's product list line
            DbUtils.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (?, ?, ?)", id, id, id);
            DbUtils.update("insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, CHANGESPERWEEK, TYPEOFRENT,"
                    + " INVOICEFREQUENCYNUMBER) values (?, ?, 2.5, DATE '2020-01-01', 1, 1, 1)", id, id);
            // the price of the customer's emblem template
            DbUtils.update("insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, CUSTOMER_ID, CODE) values (?, ?, 'E')", id, id);
            DbUtils.update("insert into EMBLEMTEMPLATEPRICE (EMBLEMTEMPLATEPRICE_ID, EMBLEMTEMPLATE_ID, PRICE, STARTDATE) values (?, ?, 1, DATE '2020-01-01')", id, id);
            return null;
        });

        runPlantProcess(id, 15, id);

        // Rent 2.5 raised by 10 percent gives 2.75; the old row ends yesterday and the new one has
        // no end date, shown as "-".
        assertEquals(List.of(List.of(2.5, today.minusDays(1).toString()), List.of(2.75, "-")),
                prices("select PRICE, ENDDATE from CUSTOMERRENTPRICE where PRODUCTLISTPERCUSTOMER_ID = ? order by STARTDATE", id));
        // Replacement price 20 becomes 22 the same way, and the emblem template's 1 becomes 1.1.
        assertEquals(List.of(List.of(20.0, today.minusDays(1).toString()), List.of(22.0, "-")),
                prices("select PRICE, ENDDATE from CUSTOMERREPLACEMENTPRICE where CUSTOMER_ID = ? order by STARTDATE", id));
        assertEquals(List.of(List.of(1.0, today.minusDays(1).toString()), List.of(1.1, "-")),
                prices("select PRICE, ENDDATE from EMBLEMTEMPLATEPRICE where EMBLEMTEMPLATE_ID = ? order by STARTDATE", id));
        // The customer due next month still has its single open 20.0 row.
        assertEquals(List.of(List.of(20.0, "-")), prices("select PRICE, ENDDATE from CUSTOMERREPLACEMENTPRICE where CUSTOMER_ID = ?", id + 1));
        // the next anniversary is a year later; the later one stays
        assertEquals(List.of(List.of(0.0, today.plusYears(1).toString()), List.of(0.0, today.plusMonths(1).toString())),
                prices("select 0, NEXTANNIVERSARYDATE from CONTRACTSPERCUSTOMER where CUSTOMER_ID - ? in (0, 1) order by CUSTOMER_ID", id));
    }

    @Test
    void eachSizeOfARentLineGetsItsOwnPriceAndOneAlreadyEnteredStays() throws Exception {
        long id = 4985000;
        createPlantAndCustomer(id);
        LocalDate today = LocalDate.now();
        inTransaction(con -> {
            DbUtils.update("insert into CONTRACTSPERCUSTOMER (CONTRACTSPERCUSTOMER_ID, CUSTOMER_ID, ANNIVERSARYPRICEADJ, NEXTANNIVERSARYDATE) values (?, ?, 10, ?)",
                    id, id, Date.valueOf(today));
            DbUtils.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (?, ?, ?)", id, id, id);
            // size # + 1 has its price from the anniversary already, size # + 2 not
            Object[][] rows = {{id, id + 1, 2.0, Date.valueOf("2020-01-01")}, {id + 1, id + 1, 3.0, Date.valueOf(today)}, {id + 2, id + 2, 4.0, Date.valueOf("2020-01-01")}};
            // Each row is id, size, price and start date: size id + 1 has 2.0 from 2020 and 3.0
            // from today, while size id + 2 has only 4.0 from 2020.
            for (Object[] r : rows) {
                DbUtils.update("insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, SIZEDEFINITION_ID, PRICE, STARTDATE, CHANGESPERWEEK, TYPEOFRENT,"
                        + " INVOICEFREQUENCYNUMBER) values (?, ?, ?, ?, ?, 1, 1, 1)", r[0], id, r[1], r[2], r[3]);
            }
            return null;
        });

        runPlantProcess(id, 15, id);

        String sql = "select PRICE, ENDDATE from CUSTOMERRENTPRICE where SIZEDEFINITION_ID = ? order by STARTDATE";
        // Size id + 1 already has a row starting today, so nothing is added and even its 2020 row
        // is not ended.
        assertEquals(List.of(List.of(2.0, "-"), List.of(3.0, "-")), prices(sql, id + 1));
        // Size id + 2 is raised on its own: 4.0 ends yesterday and 4.4 follows, so each size of
        // the same product list line is priced separately.
        assertEquals(List.of(List.of(4.0, today.minusDays(1).toString()), List.of(4.4, "-")), prices(sql, id + 2));
    }

    /**
     * Runs the query with its single bind value, which may be a customer, product list line,
     * emblem template or size key depending on the SQL. Each row becomes the price as a double
     * plus the first ten characters of the date's string form (yyyy-MM-dd, as LocalDate prints
     * it), or "-" when there is no date.
     */
    private static List<List<Object>> prices(String sql, long customerID) throws Exception {
        return inTransaction(con -> DbUtils.queryRows(sql, customerID).stream().map(r -> List.<Object>of(DbUtils.asDouble(r[0]),
                r[1] == null ? "-" : String.valueOf(r[1]).substring(0, 10))).toList());
    }
}
