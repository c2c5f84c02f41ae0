package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.pwb.PDClient;

import org.junit.jupiter.api.Test;

/** Moving a client to another residential-care customer (PWBMgr.moveClient): the checks first, then the move. */
class ClientMoveTest extends AbsServerTestBase {

    @Test
    void clientMovesOnlyToAnotherResidentialCustomer() throws Exception {
        long clientID = inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID) values (500711), (500712)");
            ClientPrivatePerson person = new ClientPrivatePerson();
            person.setCustomer(new Customer(500711));
            person.setClientNumber(3);
            person.setName("Mover");
            long id = context.getBean(PDClient.class).create(person);
            con.createStatement().executeUpdate("insert into CLIENTCONTACTPERSON (CLIENTCONTACTPERSON_ID, CLIENT_ID, NAME) values (500711, " + id + ", 'Son')");
            return id;
        });
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
        BusinessUnit bu = new BusinessUnit(500711);
        bu.setPlant(new Plant(500711));
        session.setBusinessUnit(bu);
        ServerSessionMgr.startNestedSession(session);
        try {
            PWBMgr pwbMgr = context.getBean(PWBMgr.class);
            assertTrue(pwbMgr.moveClient(clientID, 500711, -1, -1, 3, -1, false, -1, -1).contains("already belongs to this customer"));
            assertTrue(pwbMgr.moveClient(clientID, 500713, -1, -1, 8, -1, false, -1, -1).contains("not a residential customer"));
            assertEquals(1, count("select count(*) from CLIENT where CLIENT_ID = " + clientID + " and CUSTOMER_ID = 500711"));

            assertEquals("", pwbMgr.moveClient(clientID, 500712, -1, -1, 9, -1, false, -1, 4));
            assertEquals(1, count("select count(*) from CLIENT where CLIENT_ID = " + clientID + " and CUSTOMER_ID = 500712 and CLIENTNUMBER = 9 "
                    + "and PRESORTNUMBER = 4"));
            assertEquals(0, count("select count(*) from CLIENTCONTACTPERSON where CLIENT_ID = " + clientID));
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }
}
