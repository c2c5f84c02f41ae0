package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.pwb.PDClient;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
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

    @Test
    void invoiceOfACustomerWithEndUserPriceListGivesTheCustomer() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, ENDUSERPRICELIST) values (920501, 'Y'), (920502, 'N')");
            return con.createStatement().executeUpdate("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID) values "
                    + "(920501, 920501, 920501), (920502, 920502, 920502)");
        });
        PWBMgr pwbMgr = context.getBean(PWBMgr.class);
        assertEquals(920501, pwbMgr.getCustomerForEndUserPriceListDefined(920501));
        assertTrue(pwbMgr.getCustomerForEndUserPriceListDefined(920502) <= 0);
    }

    @Test
    void productsOfACategoryAreCopiedUnlessTheCustomerHasThemInAnother() throws Exception {
        inTransaction(con -> {
            for (String sql : new String[] {"insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (920511, 'P920511', 'Y'), (920512, 'P920512', 'Y')",
                    "insert into INVENTORYCATEGORY (INVENTORYCATEGORY_ID, CUSTOMER_ID, CATEGORYCODE, USEFORINVOICING) values (920511, 920511, 'FROM', '1'), "
                            + "(920512, 920512, 'TO', '1'), (920513, 920512, 'OTHER', '1')",
                    "insert into INVENTORYCATEGORYPRODUCT (INVENTORYCATEGORY_ID, PRODUCT_ID) values (920511, 920511), (920511, 920512), (920513, 920512)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        context.getBean(PWBMgr.class).copyProductsFromInventoryCategory(new obvatia.callback.CallbackObject("copy-920511"), 920511, 920512, 920512, false, 1);
        assertEquals(1, count("select count(*) from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = 920512 and PRODUCT_ID = 920511"));
        assertEquals(0, count("select count(*) from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = 920512 and PRODUCT_ID = 920512"));
    }

    @Test
    void webScanOfAnItemRecordsTheScanAndShowsItsClientAndCurrency() throws Exception {
        inTransaction(con -> {
            for (String sql : new String[] {"insert into CURRENCY (CURRENCY_ID, CODE) values (4923001, 'CHF')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID) values (4923001, 4923001, 'Home', 4923001)",
                    "insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME) values (4923001, 1, 4923001, 17, 'Resident')",
                    "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, NUMBEROFWASHES, PRICE) values (4923001, 'R4923001', 4923001, 4, 12.5)",
                    "insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID) values (4923001, 4923001)",
                    "insert into STAY (STAY_ID, STAYTYPE, STAYNR) select 4923001, 5, 30 from DUAL where not exists (select 1 from STAY where STAYTYPE = 5 and STAYNR = 30)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStaysList();
        ServerSessionMgr.startNestedSession(context.getBean(ServerSessionMgr.class).createDummySession(null));
        try {
            var answer = context.getBean(PWBMgr.class).processURIScanFromWebAndGetURIAndFlags(4923001, "R4923001", new WebLanguagesDTO(1, 1), "webuser-of-the-home");
            DTOUniqueResidentialItemWeb dto = (DTOUniqueResidentialItemWeb) answer.get(0);
            assertEquals("CHF", dto.getCurrency());
            assertEquals("Resident", dto.getClientName());
            assertEquals(17, dto.getClientNumber());
            assertEquals(12.5, dto.getPrice());
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        assertEquals(1, count("select count(*) from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_ID = 4923001 and CLIENT_ID = 4923001 and CUSTOMER_ID = 4923001 "
                + "and TRANSACTIONTYPE_ID = 6 and SCANSTATION = 'webuser-of-t'"));
        assertEquals(1, count("select count(*) from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = 4923001 and STAY_ID = (select STAY_ID from STAY "
                + "where STAYTYPE = 5 and STAYNR = 30) and LASTSTAYDATE = trunc(sysdate) and CLIENT_ID = 4923001"));
    }
}
