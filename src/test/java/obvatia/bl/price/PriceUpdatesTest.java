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
            for (long list = id; list <= id + 1; list++) {
                DbUtils.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (?, 'RL' || ?, 'Rent', 2, 'Y')", list, list);
                DbUtils.update("insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, PRICE, STARTDATE) values (?, ?, ?, 2.5, DATE '2020-01-01')", list, list, id);
            }
            return null;
        });
        LocalDate start = LocalDate.now().plusDays(7);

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

        assertEquals(List.of(List.of(2.5, "2020-01-01"), List.of(2.75, start.toString())), prices(id));
        assertEquals(List.of(List.of(2.5, "2020-01-01")), prices(id + 1));
    }

    private static List<List<Object>> prices(long listID) throws Exception {
        return inTransaction(con -> DbUtils.queryRows("select PRICE, STARTDATE from GENERALRENTPRICE where GENERALPRICELIST_ID = ? order by STARTDATE", listID).stream()
                .map(r -> List.<Object>of(DbUtils.asDouble(r[0]), String.valueOf(r[1]).substring(0, 10))).toList());
    }
}
