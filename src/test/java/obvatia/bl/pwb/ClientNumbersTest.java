/*
 * Tests how PWBMgr derives client numbers for a customer whose clients are numbered 1, 2 and 4,
 * including the number a moved-in client gets under each value of the DEFAULTCLIENTNR system
 * setting. The setting is changed between calls through the settings manager. It is stored for
 * plant 500701, the plant of the session the manager calls run in.
 */
package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.pwb.PDClient;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.junit.jupiter.api.Test;

/** The numbers of a residential-care customer's clients (PWBMgr): the next, the first free, and the one a moved client gets. */
class ClientNumbersTest extends AbsServerTestBase {

    /**
     * Stores DEFAULTCLIENTNR as an integer setting ("I") of plant 500701, so the next
     * getClientNumberToMove call runs with the new value.
     */
    private static void defaultClientNumber(String value) {
        SystemSetting ss = new SystemSetting();
        ss.setPlant(new Plant(500701));
        ss.setName("DEFAULTCLIENTNR");
        ss.setDataType("I");
        ss.setValue(value);
        context.getBean(SystemSettingsAndModulesMgr.class).updateSystemSettingsList(ss);
    }

    @Test
    void clientNumbersOfACustomer() throws Exception {
        inTransaction(con -> {
            PDClient pdClient = context.getBean(PDClient.class);
            // Numbers 1, 2 and 4 leave a gap at 3, and the highest number is 4.
            for (long number : new long[] {1, 2, 4}) {
                ClientPrivatePerson person = new ClientPrivatePerson();
                person.setCustomer(new Customer(500701));
                person.setClientNumber(number);
                person.setName("Client " + number);
                pdClient.create(person);
            }
            return null;
        });
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
        BusinessUnit bu = new BusinessUnit(500701);
        bu.setPlant(new Plant(500701));
        session.setBusinessUnit(bu);
        ServerSessionMgr.startNestedSession(session);
        try {
            PWBMgr pwbMgr = context.getBean(PWBMgr.class);
            // The next number is one past the highest: 4 + 1 = 5.
            assertEquals(5, pwbMgr.getNextClientNumber(500701));
            // The first free number is the lowest unused one: 1 and 2 are taken, so the answer is
            // 3.
            assertEquals(3, pwbMgr.getFirstFreeClientNumber(500701));
            // A customer with no clients starts at 1.
            assertEquals(1, pwbMgr.getFirstFreeClientNumber(500799));
            assertTrue(pwbMgr.existsClientNoForCustomer(500701, 4));
            assertFalse(pwbMgr.existsClientNoForCustomer(500701, 3));

            // a client moved in under a number that is free keeps it (-1); a taken one is replaced as DEFAULTCLIENTNR says
            assertEquals(-1, pwbMgr.getClientNumberToMove(500701, 7));
            defaultClientNumber("1");
            // With setting 1, the taken number 2 is replaced by the first free number, 3.
            assertEquals(3, pwbMgr.getClientNumberToMove(500701, 2));
            defaultClientNumber("2");
            // With setting 2, it is replaced by the next number, 4 + 1 = 5.
            assertEquals(5, pwbMgr.getClientNumberToMove(500701, 2));
            defaultClientNumber("0");
            // With setting 0, the result is 0.
            assertEquals(0, pwbMgr.getClientNumberToMove(500701, 2));
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }
}
