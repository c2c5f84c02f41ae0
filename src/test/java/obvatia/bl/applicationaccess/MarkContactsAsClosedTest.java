/*
 * Runs plant process 153 against rows made by the DeliveryTestData helpers and reads the outcome
 * back from CONTACT. Each test makes its own plant and customer under its own ID, inserts two
 * contacts linked to it, runs the process for that plant, and checks both statuses with one
 * weighted sum. The second test adds an H2 row trigger on CONTACT before the run and drops it in a
 * finally block, so later updates of CONTACT in the same database are not refused.
 */
package obvatia.bl.applicationaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.SQLException;

import obvatia.bl.delivery.DeliveryTestData;

import org.h2.api.Trigger;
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

        // The first contact is weighted by 1000 so one sum checks both: 6 * 1000 + 2 = 6002 means
        // status 4 became 6 and status 2 was left alone.
        assertEquals(6002, count("select sum(case CONTACT_ID when 980101 then STATUS * 1000 else STATUS end) from CONTACT where CONTACT_ID in (980101, 980102)"));
    }

    /** The database refuses the update of contact 5008001 with a message without a colon (as a dropped connection's "Connection reset"). */
    public static class RefuseContact implements Trigger {
        @Override
        public void fire(Connection con, Object[] oldRow, Object[] newRow) throws SQLException {
            // Compares the old row's first column, so only the update of the row 5008001 throws;
            // the other row passes unchanged.
            if (((Number) oldRow[0]).longValue() == 5008001) {
                throw new SQLException("Connection reset");
            }
        }
    }

    @Test
    void aContactThatFailsToCloseIsLoggedAndTheNextIsStillClosed() throws Exception {
        long id = 5008000;
        createPlantAndCustomer(id);
        inTransaction(con -> con.createStatement().executeUpdate("insert into CONTACT (CONTACT_ID, CALLNUMBER, STATUS, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, BUSINESSUNIT_ID)"
                + " values (5008001, 5008001, 4, 5008000, 5008000, 5008000), (5008002, 5008002, 5, 5008000, 5008000, 5008000)"));
        // Created after the insert has committed; since it fires before update only, the inserts
        // it would refuse are already in.
        inTransaction(con -> con.createStatement().executeUpdate("create trigger REFUSECONTACT5008001 before update on CONTACT for each row call \""
                + RefuseContact.class.getName() + "\""));
        try {
            runPlantProcess(id, 153, id);
        } finally {
            inTransaction(con -> con.createStatement().executeUpdate("drop trigger REFUSECONTACT5008001"));
        }

        // 4 * 1000 + 6 = 4006: the refused contact keeps status 4 and the next one still goes from
        // 5 to 6.
        assertEquals(4006, count("select sum(case CONTACT_ID when 5008001 then STATUS * 1000 else STATUS end) from CONTACT where CONTACT_ID in (5008001, 5008002)"));
    }
}
