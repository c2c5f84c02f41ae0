package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The route order transactions of a route control, processed by its automatic settlement (plant process 161). */
class RouteOrderTransactionProcessingTest extends DeliveryTestData {

    @Test
    void theSettlementBooksAnInventoryIncreaseAndMarksAnUnknownProductInError() throws Exception {
        long id = 670001;
        InvoiceJobGeneratorTest.createRentCustomer(id);
        inTransaction(con -> {
            for (String sql : new String[] {
                    "insert into WORKSTATION (WORKSTATION_ID, PLANT_ID, BUSINESSUNIT_ID, CODE) values (#, #, #, 'W#')",
                    "insert into ROUTE (ROUTE_ID, CODE, DESCRIPTION, PLANT_ID) values (#, 'R#', 'Route', #)",
                    // a driven route, ready for its settlement
                    "insert into ROUTECONTROL (ROUTECONTROL_ID, CODE, DRIVINGDATE, ROUTE_ID, PLANT_ID, DTOPLANT_ID, SETTLEMENTSTATUS) values (#, 'RC#', ?, #, #, #, 1)",
                    // a reason that changes the current rental quantity
                    "insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER) values (#, 'INC#', 1)",
                    "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (309, '309', 'Increase inventory')",
                    "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (308, '308', 'Decrease inventory')",
                    // approved increases by 3: of the customer's mat, and of a product not in its list; a decrease of the mat by 1
                    "insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTETRANSACTIONTYPE_ID, ROUTECONTROL_ID, CUSTOMERLINK_ID, APPROVALSTATUS, PROCESSSTATUS,"
                            + " NUMBERVALUE1, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, REASONCODE_ID, DATEVALUE1, SYSTEMUSER_ID, TIMESTAMP) values (#, 309, #, #, 1, 0, 3, #, #, #, #, ?, 1, current_timestamp)",
                    "insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTETRANSACTIONTYPE_ID, ROUTECONTROL_ID, CUSTOMERLINK_ID, APPROVALSTATUS, PROCESSSTATUS,"
                            + " NUMBERVALUE1, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, REASONCODE_ID, DATEVALUE1, SYSTEMUSER_ID, TIMESTAMP) values (# + 1, 309, #, #, 1, 0, 3, # + 9, #, #, #, ?, 1, current_timestamp)",
                    "insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTETRANSACTIONTYPE_ID, ROUTECONTROL_ID, CUSTOMERLINK_ID, APPROVALSTATUS, PROCESSSTATUS,"
                            + " NUMBERVALUE1, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, REASONCODE_ID, DATEVALUE1, SYSTEMUSER_ID, TIMESTAMP) values (# + 2, 308, #, #, 1, 0, 1, #, #, #, #, ?, 1, current_timestamp)" }) {
                String statement = sql.replace("#", String.valueOf(id));
                if (statement.contains("?")) {
                    DbUtils.update(statement, Date.valueOf(LocalDate.now()));
                } else {
                    DbUtils.update(statement);
                }
            }
            return null;
        });

        runPlantProcess(id, 161, id);

        List<Object[]> rts = inTransaction(con -> DbUtils.queryRows("select PROCESSSTATUS, PROCESSERRORMESSAGE from ROUTETRANSACTION where ROUTECONTROL_ID = ? order by ROUTETRANSACTION_ID", id));
        assertEquals(2L, DbUtils.asLong(rts.get(0)[0]));
        assertEquals(3L, DbUtils.asLong(rts.get(1)[0]));
        assertTrue(((String) rts.get(1)[1]).contains("product list per distribution point was not found"));
        assertEquals(2L, DbUtils.asLong(rts.get(2)[0]));
        // the mat's rental quantity: 10 and 2 samples, 3 more and 1 less (a decrease is negative)
        assertEquals(14L, obvatia.AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select sum(QUANTITY) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", id)));
        assertEquals(3L, obvatia.AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select SETTLEMENTSTATUS from ROUTECONTROL where ROUTECONTROL_ID = ?", id)));
    }
}
