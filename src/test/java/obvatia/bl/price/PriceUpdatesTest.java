/*
 * Checks CustomerMgr's price updates, the plant process that raises contract price lists by their
 * price index, and StockRoomMgr's average purchase price update, against rows inserted with
 * DbUtils. The old price row stays in each case, and a row with the raised price and its own start
 * date is added. The tests therefore compare a list's rows ordered by start date through prices.
 * The manager calls run in a nested session that is started for the plant and ended in finally.
 */
package obvatia.bl.price;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.customer.CustomerMgr;
import obvatia.bl.delivery.DeliveryTestData;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The price update of the client's price update dialog (CustomerMgr.updatePrices): the price lists of the selection get raised prices from the start date. */
class PriceUpdatesTest extends DeliveryTestData {

    @Test
    void theRentPriceListsInTheCodeRangeGetPricesRaisedByThePercentageFromTheStartDate() throws Exception {
        long id = 670300;
        createPlantAndCustomer(id);
        setting(id, "LOGDESTINATION", "I", "1");
        inTransaction(con -> {
            // Creates two lists, RL670300 and RL670301, each with a rent price of 2.5 for product
            // 670300 since 2020-01-01; 'RL' || ? builds each code from its number.
            for (long list = id; list <= id + 1; list++) {
                DbUtils.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (?, 'RL' || ?, 'Rent', 2, 'Y')", list, list);
                DbUtils.update("insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, PRICE, STARTDATE) values (?, ?, ?, 2.5, DATE '2020-01-01')", list, list, id);
            }
            return null;
        });
        // The new prices start a week ahead, and the update receives that date as the long value
        // from ABSDateUtils.
        LocalDate start = LocalDate.now().plusDays(7);

        // startSession before the call pairs with endNestedSession in finally, so the nested
        // session ends even when updatePrices throws.
        startSession(id);
        try {
            // price lists RL670300 to RL670300 of type 2 (rent), all of their products, + 10 %
            context.getBean(CustomerMgr.class).updatePrices(null, id, true, 2, true, null, null, false, "RL" + id, "RL" + id, true, null, null, true, null, null,
                    true, 0, 0, true, true, true, true, true, true, true, true, true, null, null, null, null, null, null, null, null, null, null, 0, 0, 0, 0,
                    null, null, null, null, null, null, false, false, true, 10, false, 0, false, 0, ABSDateUtils.fromDateToLong(Date.valueOf(start)), false, false,
                    false, true, "PriceUpdate", true, 0, 0);
        } finally {
            ServerSessionMgr.endNestedSession();
        }

        // RL670300 keeps its 2.5 row and gains 2.5 * 1.10 = 2.75 from the start date.
        assertEquals(List.of(List.of(2.5, "2020-01-01"), List.of(2.75, start.toString())), prices(id));
        // RL670301 lies outside the code range RL670300 to RL670300, so it keeps its single row.
        assertEquals(List.of(List.of(2.5, "2020-01-01")), prices(id + 1));
    }

    @Test
    void theContractPriceUpdateRaisesThePlantsContractPriceListsByTheirIndexFromItsStartDate() throws Exception {
        long a = 670700, b = 670710;
        createPlantAndCustomer(a);
        createPlantAndCustomer(b);
        inTransaction(con -> {
            DbUtils.update("insert into PRICEINDEX (PRICEINDEX_ID, CODE) values (?, 'IX')", a);
            // the rent increase of 10 % since 2024 and a planned one of 50 % next month (not yet)
            DbUtils.update("insert into PRICEINDEXHISTORY (PRICEINDEX_ID, STARTDATE, PERCRENT, PERCWASHLOG) values (?, DATE '2024-01-01', 10, 20), (?, current_date + 30, 50, 50)", a, a);
            // plant A's contract: a list with automatic price update and one without; plant B's contract: one with
            for (long[] list : new long[][] { { a, a, 1 }, { a + 1, a, 0 }, { b, b, 1 } }) {
                // Each entry holds the list ID, the contract and product ID, and the automatic
                // update flag. List a + 1, under contract a, has the flag off.
                DbUtils.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, ACTIVE, AUTOPRICEUPDATE, PRICEINDEXCODE) values (?, 'CL' || ?, 2, 'Y', ?, 'IX')",
                        list[0], list[0], list[2] == 1 ? "Y" : "N");
                DbUtils.update("insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, PRICE, STARTDATE) values (?, ?, ?, 2.5, DATE '2020-01-01')",
                        list[0], list[0], list[1]);
                // Each list is attached to its contract from 2020-01-01, and the CONTRACTCUSTOMER
                // rows below tie contract a to customer a and contract b to customer b.
                DbUtils.update("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, PRICETYPE, STARTDATE) values (?, ?, ?, 2, DATE '2020-01-01')",
                        list[0], list[1], list[0]);
            }
            DbUtils.update("insert into CONTRACT (CONTRACT_ID, CODE, STARTDATE) values (?, 'C' || ?, DATE '2020-01-01'), (?, 'C' || ?, DATE '2020-01-01')", a, a, b, b);
            return DbUtils.update("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE) values (?, ?, ?, DATE '2020-01-01'),"
                    + " (?, ?, ?, DATE '2020-01-01')", a, a, a, b, b, b);
        });

        runPlantProcess(a + 64, 64, a);
        runPlantProcess(a + 64, 64, a); // a second run finds the increase applied

        // Only the 10 % step already in force applies: 2.5 * 1.10 = 2.75 from the index date
        // 2024-01-01. The 50 % step starting in 30 days is not used, and the second run adds no
        // third row.
        assertEquals(List.of(List.of(2.5, "2020-01-01"), List.of(2.75, "2024-01-01")), prices(a));
        // List a + 1 has automatic price update off, so it is untouched.
        assertEquals(List.of(List.of(2.5, "2020-01-01")), prices(a + 1));
        // List b belongs to plant b's contract, so plant a's run leaves it untouched.
        assertEquals(List.of(List.of(2.5, "2020-01-01")), prices(b));
    }

    @Test
    void aRepairPriceUpdateRaisesOnlyThePerMinutePriceWhenOnlyThatIsAsked() throws Exception {
        long id = 910100;
        createPlantAndCustomer(id);
        setting(id, "LOGDESTINATION", "I", "1");
        inTransaction(con -> {
            // Repair list RP910100 of price type 6, with a fixed price of 3 and a price per minute
            // of 0.1.
            DbUtils.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (?, 'RP' || ?, 'Repair', 6, 'Y')", id, id);
            DbUtils.update("insert into GENERALREPAIRPRICE (GENERALREPAIRPRICE_ID, GENERALPRICELIST_ID, REPAIRTYPE_ID, PRICE, PRICEPERMINUTE, STARTDATE)"
                    + " values (?, ?, ?, 3, 0.1, DATE '2020-01-01')", id, id, id);
            return null;
        });
        startSession(id);
        try {
            // repair price list RP910100, not the fixed price, the price per minute + 10 %
            context.getBean(CustomerMgr.class).updatePrices(null, id, true, 6, true, null, null, false, "RP" + id, "RP" + id, true, null, null, true, null, null,
                    true, 0, 0, true, true, true, true, true, true, true, true, true, null, null, null, null, null, null, null, null, null, null, 0, 0, 0, 0,
                    null, null, null, null, null, null, false, true, true, 10, false, 0, false, 0, ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now().plusDays(7))),
                    false, false, false, true, "PriceUpdate", true, 0, 0);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // The old row stays, and the new row keeps the fixed price 3.0 while the per-minute price
        // becomes 0.1 * 1.10 = 0.11.
        assertEquals(List.of(List.of(3.0, 0.1), List.of(3.0, 0.11)), inTransaction(con -> DbUtils.queryRows("select PRICE, PRICEPERMINUTE from GENERALREPAIRPRICE"
                + " where GENERALPRICELIST_ID = ? order by STARTDATE", id).stream().map(r -> List.<Object>of(DbUtils.asDouble(r[0]), DbUtils.asDouble(r[1]))).toList()));
    }

    @Test
    void theStockOfTheProductGetsTheNewAveragePurchasePrice() throws Exception {
        long id = 670400;
        createPlantAndCustomer(id);
        inTransaction(con -> {
            // Every # becomes the ID, and '# + 1' becomes, for example, '670400 + 1' = 670401, so
            // the three stock rooms share the product, size and grade.
            for (String sql : new String[] {
                    "insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS) values (#, 'C#', 2)",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (#, 'S#')",
                    "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, NEWGARMENT) values (#, 'G#', 'Y')",
                    // the product's stock of the size and grade in three stock rooms: 4 and 1 at 2.00, and none
                    "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID) values (#, #, #), (# + 1, #, #), (# + 2, #, #)",
                    "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID) values (#, #, #), (# + 1, # + 1, #), (# + 2, # + 2, #)",
                    "insert into STOCKVALUEAVGPP (STOCKVALUEAVGPP_ID, STOCKRESERVATIONPERGRADE_ID, QTYACTUALSTOCK, AVERAGEPRICE) values (#, #, 4, 2), (# + 1, # + 1, 1, 2), (# + 2, # + 2, 0, 2)" }) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });

        startSession(id);
        try {
            // as the client's dialog: all sizes and grades of the product, new value 3.00
            context.getBean(obvatia.bl.garment.StockRoomMgr.class).updateAvgPrices(new obvatia.callback.CallbackObject("avg" + id), id, true, true, null, null, null, null,
                    "PR" + id, id, id, "8.00", "4", 0, "", 0, "2.00", 3, 0, "New value", true);
        } finally {
            ServerSessionMgr.endNestedSession();
        }

        // the stock with a quantity has the new price (a transaction of type 3), the empty one not
        assertEquals(List.of(List.of(id, 4L, 3.0), List.of(id + 1, 1L, 3.0)), inTransaction(con -> DbUtils.queryRows("select STOCKRESERVATIONPERGRADE_ID,"
                + " QTYACTUALSTOCK, AVERAGEPRICE from STOCKVALUEAVGPP where STOCKRESERVATIONPERGRADE_ID - ? in (0, 1, 2) and TRANSACTIONTYPE = 3 order by 1", id).stream()
                .map(r -> List.<Object>of(DbUtils.asLong(r[0]), DbUtils.asLong(r[1]), DbUtils.asDouble(r[2]))).toList()));
    }

    /**
     * Reads one list's rent prices ordered by start date as pairs of price and date. substring(0,
     * 10) keeps the yyyy-MM-dd part, so '2020-01-01 00:00:00.0' compares as '2020-01-01' whether
     * the driver answers a date or a timestamp.
     */
    private static List<List<Object>> prices(long listID) throws Exception {
        return inTransaction(con -> DbUtils.queryRows("select PRICE, STARTDATE from GENERALRENTPRICE where GENERALPRICELIST_ID = ? order by STARTDATE", listID).stream()
                .map(r -> List.<Object>of(DbUtils.asDouble(r[0]), String.valueOf(r[1]).substring(0, 10))).toList());
    }
}
