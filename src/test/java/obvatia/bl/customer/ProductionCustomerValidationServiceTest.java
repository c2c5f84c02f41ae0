/*
 * Checks which customer a production customer number resolves to when several business units use
 * the same number. The customerNameIn helper runs the lookup inside a nested session for the
 * chosen business unit. The test then compares a unit that has its own entry, a unit that has
 * none, and a number that is not known at all.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import obvatia.AbsServerTestBase;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;

import org.junit.jupiter.api.Test;

/** The customer that a production customer number stands for: the one of the session's business unit, else the first. */
class ProductionCustomerValidationServiceTest extends AbsServerTestBase {

    /**
     * Sets the dummy session's business unit before starting it as a nested session, so the
     * service resolves the number for that unit. The finally block always ends the session, even
     * when the lookup throws. A null lookup result gives a null name.
     */
    private static String customerNameIn(long businessUnitID, long productionCustomerNumber) throws Exception {
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(new BusinessUnit(businessUnitID));
        ServerSessionMgr.startNestedSession(session);
        try {
            var info = inTransaction(con -> context.getBean(ProductionCustomerValidationService.class)
                    .getProductionCustomerValidationInfo(productionCustomerNumber));
            return info == null ? null : info.getCustomerName();
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    @Test
    void customerOfTheSessionsBusinessUnitComesFirst() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (500801, 500801, 'In unit 2', 'Y'), "
                    + "(500802, 500802, 'In unit 3', 'Y')");
            return con.createStatement().executeUpdate("insert into PRODUCTIONCUSTOMER (PRODUCTIONCUSTOMER_ID, PRODUCTIONCUSTOMERNUMBER, BUSINESSUNIT_ID, "
                    + "CUSTOMER_ID) values (500801, 500801, 500802, 500801), (500802, 500801, 500803, 500802)");
        });
        // Both rows share number 500801. Unit 500803 has its own entry, customer 500802; unit
        // 500899 has no entry and falls back to the other customer; an unknown number gives null.
        assertEquals("In unit 3", customerNameIn(500803, 500801));
        assertEquals("In unit 2", customerNameIn(500899, 500801));
        assertNull(customerNameIn(500803, 599999));
    }
}
