/*
 * Checks how ServiceEventMgr picks the current price of a service event type for customer 500201.
 * The customer's own prices compete with the prices of its general price list of type 16, and the
 * lower priority number wins. The first test saves two own prices, reads the winners one by one
 * and as a map, then deletes one own price through the same save call. The second test shows that
 * a general price whose end date has passed is not current, even though it started later.
 */
package obvatia.bl.customer.serviceevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.price.GenericPrice;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The service event prices of a customer: its own prices against those of its general price list, by priority. */
class ServiceEventPricesTest extends AbsServerTestBase {

    /**
     * Builds an own price flagged 'I' that started yesterday, so that saving it creates a price
     * that is already current.
     */
    private static CustomerServiceEventPrice ownPrice(int eventType, double price, int priority) {
        CustomerServiceEventPrice own = new CustomerServiceEventPrice();
        own.setDbFlag('I');
        own.setCustomerGeneral(new CustomerGeneral(500201));
        own.setEventType(eventType);
        own.setPrice(price);
        own.setPriority(priority);
        own.setStartDate(Date.valueOf(LocalDate.now().minusDays(1)));
        return own;
    }

    @Test
    void lowerPriorityNumberWinsAndTheGeneralPriceWinsATie() throws Exception {
        inTransaction(con -> {
            // General list 500201 has priority 3, with event 1 at 5 and event 2 at 7.
            con.createStatement().executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, "
                    + "PRIORITY, DATEACTIVE) values (500201, 500201, 500201, 16, 3, date '2020-01-01')");
            return con.createStatement().executeUpdate("insert into GENERALSERVICEEVENTPRICE (GENERALSERVICEEVENTPRICE_ID, GENERALPRICELIST_ID, EVENTTYPE, "
                    + "PRICE, STARTDATE) values (500201, 500201, 1, 5, date '2020-01-01'), (500202, 500201, 2, 7, date '2020-01-01')");
        });
        ServiceEventMgr mgr = context.getBean(ServiceEventMgr.class);
        CustomerServiceEventPrice cheaper = ownPrice(1, 4, 2);
        // For event 1 the own price has priority 2, below 3, so its 4 wins. For event 2 the own
        // priority 3 equals the list's 3, and the general 7 wins the tie.
        mgr.saveCustomerServiceEventPrices(List.of(cheaper, ownPrice(2, 6, 3)));

        GenericPrice increase = mgr.getCurrentServiceEventPrice(500201, 1);
        assertInstanceOf(CustomerServiceEventPrice.class, increase);
        assertEquals(4, increase.getPrice());
        Map<Integer, GenericPrice> current = mgr.getCurrentServiceEventPricesMap(500201);
        assertEquals(2, current.size());
        assertEquals(7, current.get(2).getPrice());
        assertInstanceOf(GeneralServiceEventPrice.class, current.get(2));
        // Neither list has a price for event type 3.
        assertNull(mgr.getCurrentServiceEventPrice(500201, 3));

        // removing the customer's own price brings back the general one
        cheaper.setDbFlag('D');
        mgr.saveCustomerServiceEventPrices(List.of(cheaper));
        assertEquals(5, mgr.getCurrentServiceEventPrice(500201, 1).getPrice());
        // Only the own price of event 2 remains.
        assertEquals(1, mgr.getCustomerSpecificServiceEventPricesForCustomer(500201, true).size());
    }

    @Test
    void anExpiredGeneralPriceIsNotTheCurrentOne() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, "
                    + "PRIORITY, DATEACTIVE) values (4982001, 4982001, 4982001, 16, 1, date '2020-01-01')");
            // Price 9 started after price 5 but ended on 2021-12-31, so the open-ended 5 is the
            // current price.
            return con.createStatement().executeUpdate("insert into GENERALSERVICEEVENTPRICE (GENERALSERVICEEVENTPRICE_ID, GENERALPRICELIST_ID, EVENTTYPE, "
                    + "PRICE, STARTDATE, ENDDATE) values (4982001, 4982001, 1, 5, date '2020-01-01', null), (4982002, 4982001, 1, 9, date '2021-01-01', date '2021-12-31')");
        });
        assertEquals(5, context.getBean(ServiceEventMgr.class).getCurrentServiceEventPrice(4982001, 1).getPrice());
    }
}
