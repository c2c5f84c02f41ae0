package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.util.ABSDateUtils;

import java.sql.Date;

import org.junit.jupiter.api.Test;

/** A customer's delivery days (CustomerService): the next delivery date after a day, and whether a day is one. */
class CustomerServiceTest extends AbsServerTestBase {

    @Test
    void nextDeliveryDateComesFromGarmentThenLinenDaysElseTheFirstOpenDay() throws Exception {
        inTransaction(con -> {
            for (String sql : new String[] {"insert into DAY (DAY_ID, CODE, DAYNUMBER) values (500151, 'TU', 2), (500152, 'TH', 4)",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (500151, 500151, 'Garments thursday', 'Y'), "
                            + "(500152, 500152, 'Linen tuesday', 'Y'), (500153, 500153, 'No days', 'Y')",
                    "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (500151, 500152, 2, 'D'), "
                            + "(500151, 500151, 1, 'D'), (500152, 500151, 1, 'D')",
                    "insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, CUSTOMER_ID, NONBUSINESSDAY, CLOSESTATUS) values (500151, 500153, date '2030-01-08', 1)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        Date monday = Date.valueOf("2030-01-07");
        inTransaction(con -> {
            CustomerService customerService = context.getBean(CustomerService.class);
            // the garment day wins over an earlier linen day
            assertEquals(Date.valueOf("2030-01-10"), customerService.getNextDeliveryDateForCustomer(500151, monday));
            assertEquals(Date.valueOf("2030-01-08"), customerService.getNextDeliveryDateForCustomer(500152, monday));
            // no delivery days: the first day the customer is not closed
            assertEquals(Date.valueOf("2030-01-09"), customerService.getNextDeliveryDateForCustomer(500153, monday));

            assertTrue(customerService.isCustomerDeliveredOnDate(500151, ABSDateUtils.fromDateToLong(Date.valueOf("2030-01-10"))));
            assertFalse(customerService.isCustomerDeliveredOnDate(500151, ABSDateUtils.fromDateToLong(Date.valueOf("2030-01-11"))));
            return null;
        });
    }
}
