/*
 * Builds one customer with two product-list lines for product 580100, one charging loss for pool
 * items after 10 days and one not, and six unique items that each meet or miss one condition. It
 * then runs process 104 and reads which open losses the customer has.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;
import org.junit.jupiter.api.Test;

/** Plant process 104: pool items away longer than their product list line allows get an open loss (PROCESSLOSSFORPOOLITEMS). */
class LossForPoolItemsProcessTest extends DeliveryTestData {

    @Test
    void poolItemsAwayTooLongGetALoss() throws Exception {
        createPlantAndCustomer(580100);
        inTransaction(con -> {
            DbUtils.update("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, CHARGELOSSFORPOOL,"
                    + " CHARGELOSSUNIQUEPOOLDAYS, DATEACTIVE) values (580100, 580100, 580100, 580100, 'Y', 10, DATE '2020-01-01'),"
                    + " (580101, 580100, 580100, 580101, 'N', 10, DATE '2020-01-01')");
            // item, pool item, size, days since out-scan, days since last scan
            DbUtils.update("insert into UNIQUEITEM (UNIQUEITEM_ID, POOLITEM, SIZEDEFINITION_ID, LASTOUTSCANDATE, LASTSCANDATE, BUSINESSUNIT_ID, CUSTOMER_ID,"
                    + " PRODUCT_ID) select X, P, S, trunc(sysdate) - O, trunc(sysdate) - L, 580100, 580100, 580100 from (values (580101, 1, 580100, 20, 20),"
                    + " (580102, 1, 580100, 5, 5), (580103, 1, 580100, 20, 3), (580104, 2, 580100, 20, 20), (580105, 1, 580101, 20, 20),"
                    + " (580106, 1, 580100, 20, 20)) V(X, P, S, O, L)");
            // Item 580106 already has an open loss (no RETURNEDDATE), so the process must not add
            // a second one.
            DbUtils.update("insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, UNIQUEITEM_ID, CUSTOMER_ID, LOSSDATE) values (580106, 580106, 580100, DATE '2026-01-01')");
            return null;
        });

        // Traced over the items: 580101 has been away 20 days, more than 10, on a charging line,
        // so it gets a loss; 580102 has been away only 5 days; 580103 was scanned 3 days ago;
        // 580104 has POOLITEM 2, not 1; 580105 is on the non-charging size.
        runPlantProcess(580100, 104, 580100);

        // only the pool item delivered 20 days ago, not seen since, of a line charging loss after 10 days; the open loss stays the only one
        assertEquals(List.of(580101L, 580106L), inTransaction(con -> DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEMLOSS where CUSTOMER_ID = 580100"
                + " and RETURNEDDATE is null and (LOSSDATE = trunc(sysdate) or UNIQUEITEMLOSS_ID = 580106) order by 1")));
    }
}
