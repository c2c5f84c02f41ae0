package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Plant processes on the plant's wearer items: 50 (move garments to their original customer) and 29 (seasonal flag). */
class ItemFlagAndOwnerProcessesTest extends DeliveryTestData {

    @Test
    void garmentsInTheLaundryOfThePlantGoBackToTheirOriginalCustomer() throws Exception {
        long a = 980700, b = 980710;
        createPlantAndCustomer(a);
        createPlantAndCustomer(b);
        long atCustomer = stays(2, 980700, 980700);
        // plant A: pool flag not set and 0 (both move), one at the customer (stays); plant B: one (stays)
        inTransaction(con -> {
            DbUtils.update("insert into UNIQUEITEM (UNIQUEITEM_ID, PRIMARYID, CUSTOMER_ID, RELATEDCUSTOMER_ID, BUSINESSUNIT_ID, POOLITEM, STAY_ID) values"
                    + " (980701, 'O980701', 980700, 980709, 980700, null, null), (980702, 'O980702', 980700, 980709, 980700, 0, null),"
                    + " (980703, 'O980703', 980700, 980709, 980700, null, ?), (980711, 'O980711', 980710, 980719, 980710, null, null)", atCustomer);
            return DbUtils.update("insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID) values (980701), (980702), (980703), (980711)");
        });

        runPlantProcess(a, 50, a);

        assertEquals(List.of(980709L, 980709L, 980700L, 980710L), inTransaction(con -> DbUtils.queryLongs("select CUSTOMER_ID from UNIQUEITEM"
                + " where UNIQUEITEM_ID in (980701, 980702, 980703, 980711) order by UNIQUEITEM_ID")));
    }

    @Test
    void theSeasonalFlagEndsWithAnErrorThatItsRuleIsNotInTheCode() throws Exception {
        long a = 980720;
        createPlantAndCustomer(a);
        Exception e = assertThrows(Exception.class, () -> runPlantProcess(a, 29, a));
        assertTrue(e.getMessage().contains("not available in this build"), e.getMessage());
        assertEquals(3, count("select STATUS from PLANTPROCESS where PLANTPROCESS_ID = " + a)); // failed, not done (2)
    }
}
