/*
 * Integration tests that insert fixture rows with plain SQL inside inTransaction, call
 * PWBMgr.moveClient or DeliveryMgr.moveClientDeliveryNote, and check the resulting rows with count
 * queries. Each test uses its own ID range (500711…, 500731…, 500741…), so the rows of one test do
 * not overlap those of another. Every manager call runs inside a nested session started with
 * ServerSessionMgr.startNestedSession. That session is always ended in a finally block, so a
 * failed assertion or an exception does not leave it open for the next test.
 */
package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.DeliveryMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;

import org.junit.jupiter.api.Test;

/**
 * Moving a client to another residential-care customer (PWBMgr.moveClient): the checks first, then the move. Moving a
 * client delivery note to another client (DeliveryMgr.moveClientDeliveryNote): its scanned items go along.
 */
class ClientMoveTest extends AbsServerTestBase {

    @Test
    void clientMovesOnlyToAnotherResidentialCustomer() throws Exception {
        // The setup runs in its own transaction and returns the new client's ID for the checks.
        // Customers 500711 and 500712 get a CUSTOMERRESIDENTIALSETTINGS row and 500713 gets none,
        // which is what the second move below runs into.
        long clientID = inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID) values (500711), (500712)");
            ClientPrivatePerson person = new ClientPrivatePerson();
            person.setCustomer(new Customer(500711));
            person.setClientNumber(3);
            person.setName("Mover");
            long id = context.getBean(PDClient.class).create(person);
            // A contact person is attached to the client so the test can show what a successful
            // move does with it.
            con.createStatement().executeUpdate("insert into CLIENTCONTACTPERSON (CLIENTCONTACTPERSON_ID, CLIENT_ID, NAME) values (500711, " + id + ", 'Son')");
            return id;
        });
        // moveClient is called with a session whose business unit has a plant; only the IDs are
        // set, and no rows for them are inserted here.
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
        BusinessUnit bu = new BusinessUnit(500711);
        bu.setPlant(new Plant(500711));
        session.setBusinessUnit(bu);
        ServerSessionMgr.startNestedSession(session);
        try {
            PWBMgr pwbMgr = context.getBean(PWBMgr.class);
            // A refused move returns a message instead of throwing, so the check looks for text in
            // the returned string. Here the target is the client's own customer 500711.
            assertTrue(pwbMgr.moveClient(clientID, 500711, -1, -1, 3, -1, false, -1, -1).contains("already belongs to this customer"));
            // Customer 500713 has no residential settings row, so the move is refused.
            assertTrue(pwbMgr.moveClient(clientID, 500713, -1, -1, 8, -1, false, -1, -1).contains("not a residential customer"));
            // Neither refused call changed the client's customer.
            assertEquals(1, count("select count(*) from CLIENT where CLIENT_ID = " + clientID + " and CUSTOMER_ID = 500711"));

            // An empty string means the move went through. The fifth argument, 9, becomes the
            // client number and the last argument, 4, becomes the presort number, as the next
            // query shows.
            assertEquals("", pwbMgr.moveClient(clientID, 500712, -1, -1, 9, -1, false, -1, 4));
            assertEquals(1, count("select count(*) from CLIENT where CLIENT_ID = " + clientID + " and CUSTOMER_ID = 500712 and CLIENTNUMBER = 9 "
                    + "and PRESORTNUMBER = 4"));
            // Contact persons do not follow the client: after the move, none are left for it.
            assertEquals(0, count("select count(*) from CLIENTCONTACTPERSON where CLIENT_ID = " + clientID));
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    @Test
    void clientDeliveryNoteMovesWithItsScannedItems() throws Exception {
        // Client 500731 has a note with one line, and two of its items were scanned out on that
        // line. Item 500731 has a product part and item 500733 has none.
        inTransaction(con -> {
            var st = con.createStatement();
            st.executeUpdate("insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME) values (500731, 2, 500731, 1, 'From'), "
                    + "(500732, 2, 500731, 2, 'To')");
            st.executeUpdate("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENT_LINK_ID, CUSTOMER_LINK_ID, CLIENTDELIVERYNOTENUMBER, NAME, TIMESTAMP) "
                    + "values (500731, 500731, 500731, 731, 'From', current_timestamp)");
            st.executeUpdate("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERYNOTE_ID, PRODUCT_ID) values (500731, 500731, 500731)");
            // the second item has no product record: it moves all the same
            st.executeUpdate("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID) values (500731, 'R500731', 500731), "
                    + "(500733, 'R500733', 500731)");
            st.executeUpdate("insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID) values (500731, 500731)");
            return st.executeUpdate("insert into CLIENTDELIVERYNOTELINESCAN (CLIENTDELIVERYNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_ID, "
                    + "OUTSCANCLIENTDELIVERYNOTELINE_ID) values (500731, 500731, 500731), (500733, 500733, 500731)");
        });
        // The note is loaded and moved to client 500732 in a session of its own.
        moveNote(500731, 500732);
        // Both items now belong to the target client, including the one without a product part.
        assertEquals(2, count("select count(*) from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID in (500731, 500733) and CLIENT_ID = 500732"));
        // The item with a product gets a scan row that ties it to the target client, the note line
        // and product 500731, with transaction type 83.
        assertEquals(1, count("select count(*) from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_ID = 500731 and CLIENT_ID = 500732 "
                + "and TRANSACTIONTYPE_ID = 83 and CLIENTDELIVERYNOTELINE_ID = 500731 and PRODUCT_ID = 500731"));
        // The note itself now points at the new client, records the client it came from and a move
        // date, and carries the target client's name.
        assertEquals(1, count("select count(*) from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 500731 and CLIENT_LINK_ID = 500732 "
                + "and MOVEDFROMCLIENT_ID = 500731 and MOVEDDATE is not null and NAME = 'To'"));
    }

    @Test
    void aResidentsNoteWithAnInvoicedLineKeepsItsClient() throws Exception {
        inTransaction(con -> {
            var st = con.createStatement();
            // Same shape as the test above, but the note line carries an INVOICELINE_ID.
            st.executeUpdate("insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME) values (500741, 1, 500741, 1, 'From'), "
                    + "(500742, 1, 500741, 2, 'To')");
            st.executeUpdate("insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENT_LINK_ID, CUSTOMER_LINK_ID, CLIENTDELIVERYNOTENUMBER, NAME, TIMESTAMP) "
                    + "values (500741, 500741, 500741, 741, 'From', current_timestamp)");
            st.executeUpdate("insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERYNOTE_ID, PRODUCT_ID, INVOICELINE_ID) "
                    + "values (500741, 500741, 500741, 500749)");
            st.executeUpdate("insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID) values (500741, 'R500741', 500741)");
            return st.executeUpdate("insert into CLIENTDELIVERYNOTELINESCAN (CLIENTDELIVERYNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_ID, "
                    + "OUTSCANCLIENTDELIVERYNOTELINE_ID) values (500741, 500741, 500741)");
        });
        moveNote(500741, 500742);
        // the item moves; the invoiced note only gets its moved date
        assertEquals(1, count("select count(*) from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = 500741 and CLIENT_ID = 500742"));
        // CLIENT_LINK_ID is still 500741, the original client, even though MOVEDDATE is now set.
        assertEquals(1, count("select count(*) from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 500741 and CLIENT_LINK_ID = 500741 "
                + "and MOVEDDATE is not null"));
    }

    /** Moves the client delivery note (loaded first, as the client hands it over) to the client, in a session of its own. */
    private static void moveNote(long noteID, long toClientID) throws Exception {
        // A dummy session with no plant is enough here; it is ended in finally even if loading or
        // moving fails.
        ServerSessionMgr.startNestedSession(context.getBean(ServerSessionMgr.class).createDummySession(null));
        try {
            ClientDeliveryNote cdn = new ClientDeliveryNote(noteID);
            // loadInfo runs in its own transaction and fills the note object from its row before
            // moveClientDeliveryNote reads it.
            inTransaction(con -> {
                context.getBean(PDClientDeliveryNote.class).loadInfo(cdn);
                return null;
            });
            context.getBean(DeliveryMgr.class).moveClientDeliveryNote(cdn, toClientID, -1, "W" + noteID);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }
}
