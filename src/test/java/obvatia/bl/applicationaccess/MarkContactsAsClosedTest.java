/*
 * Inserts one completed contact (status 4) and one open contact (status 2) for a new plant and
 * customer, runs process 153 and reads both statuses back in one query.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.delivery.DeliveryTestData;

import org.junit.jupiter.api.Test;

/** Plant process 153: the plant's completed contacts (status 4, 5) are closed (6), the others stay. */
class MarkContactsAsClosedTest extends DeliveryTestData {

    @Test
    void completedContactsOfThePlantAreClosed() throws Exception {
        long id = 980100;
        createPlantAndCustomer(id);
        inTransaction(con -> con.createStatement().executeUpdate("insert into CONTACT (CONTACT_ID, CALLNUMBER, STATUS, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, BUSINESSUNIT_ID)"
                + " values (980101, 980101, 4, 980100, 980100, 980100), (980102, 980102, 2, 980100, 980100, 980100)"));

        runPlantProcess(id, 153, id);

        // Contact 980101 weighs 1000 per status point and 980102 counts once, so 6002 means 980101
        // is now 6 and 980102 is still 2.
        assertEquals(6002, count("select sum(case CONTACT_ID when 980101 then STATUS * 1000 else STATUS end) from CONTACT where CONTACT_ID in (980101, 980102)"));
    }
}
