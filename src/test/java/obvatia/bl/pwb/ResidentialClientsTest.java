package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.Customer;
import obvatia.dal.pwb.PDClient;
import obvatia.util.SelectionCriteria;

import org.junit.jupiter.api.Test;

/** The clients of a residential-care customer: residents in a room and private persons, with their billing info. */
class ResidentialClientsTest extends AbsServerTestBase {

    @Test
    void residentsAndPrivatePersonsKeepTheirKindAndBillingInfo() throws Exception {
        inTransaction(con -> {
            PDClient pdClient = context.getBean(PDClient.class);
            ClientResident resident = new ClientResident();
            resident.setCustomer(new Customer(5001));
            resident.setClientNumber(1);
            resident.setName("Smith");
            resident.setDepartmentRoom(new DepartmentRoom(12));
            resident.setLaundryServicesParticipant(true);
            ClientBillingInfo billingInfo = new ClientBillingInfo();
            billingInfo.setLabelsFreeOfCharge(3);
            resident.setBillingInfo(billingInfo);
            long residentID = pdClient.create(resident);

            ClientPrivatePerson person = new ClientPrivatePerson();
            person.setCustomer(new Customer(5001));
            person.setClientNumber(2);
            person.setName("Brown");
            long personID = pdClient.create(person);

            Client loaded = pdClient.getClientByID(residentID);
            assertInstanceOf(ClientResident.class, loaded);
            assertEquals(12, ((ClientResident) loaded).getDepartmentRoom().getID());
            assertTrue(((ClientResident) loaded).isLaundryServicesParticipant());
            assertInstanceOf(ClientPrivatePerson.class, pdClient.getClientByID(personID));
            assertEquals(1, pdClient.isClientResidentOrPrivatePerson(residentID));
            assertEquals(2, pdClient.isClientResidentOrPrivatePerson(personID));
            assertEquals(0, pdClient.isClientResidentOrPrivatePerson(-1));
            assertNull(pdClient.getClientByID(-1));

            // a label printed free of charge uses one of the free labels of the billing info
            pdClient.loadDetails(loaded);
            assertEquals(3, loaded.getBillingInfo().getLabelsFreeOfCharge());
            loaded.getBillingInfo().setLabelsFreeOfCharge(2);
            pdClient.store(loaded);
            Client reloaded = pdClient.getClientByID(residentID);
            pdClient.loadDetails(reloaded);
            assertEquals(2, reloaded.getBillingInfo().getLabelsFreeOfCharge());

            SelectionCriteria sc = new SelectionCriteria();
            sc.addEqualCondition("customer", 5001L);
            sc.addEqualCondition("clientNumber", 2L);
            assertEquals(personID, pdClient.getCollection(sc).get(0).getID());
            return null;
        });
    }
}
