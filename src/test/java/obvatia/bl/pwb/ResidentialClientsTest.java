/*
 * Checks the residential-client parts of PWBMgr and PDClient against rows inserted with plain SQL.
 * It covers client kinds and billing info, end-user price lists, inventory categories, sort
 * sessions, web scans and moves, taking items out of circulation, product changes, item creation
 * and label reprints. Fixtures come from itemOfAClient or from each test's own list of inserts.
 * Status and stay rows are inserted only where no row with that type and code exists, and several
 * tests then rebuild ApplicationAccessMgr's lists. Manager calls run inside a nested dummy session
 * ended in a finally block, and outcomes are checked with count queries on the tables written.
 */
package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.pwb.PDClient;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.junit.jupiter.api.Test;

/** The clients of a residential-care customer: residents in a room and private persons, with their billing info. */
class ResidentialClientsTest extends AbsServerTestBase {

    /**
     * Customer ID with clients ID ('From') and ID + 1 ('To'), product ID of the code and item ID of client ID in circulation (UR 10) with that product,
     * then the rows of the statements.
     */
    private static void itemOfAClient(long id, String productCode, String... statements) throws Exception {
        // Status UR 10 and the item are inserted by select. An existing UR 10 row is reused, and
        // the item takes whatever STATUS_ID that row has. The item is in business unit 1, and its
        // product part shares its ID.
        java.util.List<String> sqls = new java.util.ArrayList<>(java.util.List.of("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (" + id + ", " + id + ", 'Home')",
                "insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME) values (" + id + ", 1, " + id + ", 1, 'From'), (" + (id + 1) + ", 1, " + id + ", 2, 'To')",
                "insert into PRODUCT (PRODUCT_ID, CODE) values (" + id + ", '" + productCode + "')",
                "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4950010, '10', 'UR' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'UR' and CODE = '10')",
                "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID) select " + id + ", 'R" + id + "', " + id + ", 1, STATUS_ID "
                        + "from STATUS where STATUSTYPE = 'UR' and CODE = '10'",
                "insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID) values (" + id + ", " + id + ")"));
        // The extra statements run after the base rows in the same transaction, so they can refer
        // to the customer, both clients, the product and the item.
        sqls.addAll(java.util.List.of(statements));
        inTransaction(con -> {
            for (String sql : sqls) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
    }

    /** The item moved to the client with the flags chosen, as the web portal asks. */
    private static void moveFromWeb(long clientID, long itemID, java.util.List<UniqueResidentialItemFlag> flags) throws Exception {
        // The move runs in a dummy session without a plant. Ending it in finally keeps a failing
        // move from leaving the nested session open.
        ServerSessionMgr.startNestedSession(context.getBean(ServerSessionMgr.class).createDummySession(null));
        try {
            // The flags are copied into a new ArrayList, so the List.of values the tests pass are
            // not handed over themselves. 'webuser' is what the move's scan records as its
            // station.
            context.getBean(PWBMgr.class).moveUniqueResidentialItemFromWeb(clientID, itemID, 0, new java.util.ArrayList<>(flags), "webuser", false);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    /**
     * Business unit ID's workstation ID (of plant 1) with a printer of label layout ID (printing into target; codes of the layout and the printer end in
     * the code given), and a session of plant 1 at that workstation of the business unit; the caller ends it.
     */
    private static void startSessionAtLabelPrinter(long id, String code) throws Exception {
        // The printer configuration ties printer, layout and workstation to the same ID. The
        // reprint test's queue row shows its label going to that printer.
        inTransaction(con -> {
            for (String sql : new String[] {"insert into WORKSTATION (WORKSTATION_ID, CODE, PLANT_ID, BUSINESSUNIT_ID) values (" + id + ", 'W" + id + "', 1, " + id + ")",
                    "insert into LABELLAYOUT (LABELLAYOUT_ID, CODE) values (" + id + ", 'L" + code + "')",
                    "insert into LABELPRINTER (LABELPRINTER_ID, CODE, PLANT_ID, PRINTDIRECTORY) values (" + id + ", 'LP" + code + "', 1, 'target')",
                    "insert into LABELPRINTERCONFIG (LABELPRINTER_ID, LABELLAYOUT_ID, WORKSTATION_ID) values (" + id + ", " + id + ", " + id + ")"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Unlike moveFromWeb, this helper leaves the session open, so each caller must end it in
        // its own finally block.
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(new Plant(1));
        session.setBusinessUnit(new BusinessUnit(id));
        session.setWorkstation(new obvatia.bl.applicationaccess.Workstation(id));
        ServerSessionMgr.startNestedSession(session);
    }

    @Test
    void residentsAndPrivatePersonsKeepTheirKindAndBillingInfo() throws Exception {
        // Both clients belong to customer 5001. All creates and reads of this test run in this one
        // transaction.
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
            // The resident goes in with its department room 12, the laundry-services flag and
            // billing info holding 3 free labels.
            long residentID = pdClient.create(resident);

            ClientPrivatePerson person = new ClientPrivatePerson();
            person.setCustomer(new Customer(5001));
            person.setClientNumber(2);
            person.setName("Brown");
            long personID = pdClient.create(person);

            // getClientByID returns the subclass that was stored, and the casts below depend on
            // that.
            Client loaded = pdClient.getClientByID(residentID);
            assertInstanceOf(ClientResident.class, loaded);
            assertEquals(12, ((ClientResident) loaded).getDepartmentRoom().getID());
            assertTrue(((ClientResident) loaded).isLaundryServicesParticipant());
            assertInstanceOf(ClientPrivatePerson.class, pdClient.getClientByID(personID));
            // The answer is 1 for a resident, 2 for a private person and 0 for an unknown ID such
            // as -1. getClientByID gives null for that ID.
            assertEquals(1, pdClient.isClientResidentOrPrivatePerson(residentID));
            assertEquals(2, pdClient.isClientResidentOrPrivatePerson(personID));
            assertEquals(0, pdClient.isClientResidentOrPrivatePerson(-1));
            assertNull(pdClient.getClientByID(-1));

            // a label printed free of charge uses one of the free labels of the billing info
            pdClient.loadDetails(loaded);
            // The billing info is read only after loadDetails has filled it.
            assertEquals(3, loaded.getBillingInfo().getLabelsFreeOfCharge());
            // Going from 3 to 2 free labels stands for one label used. store writes the change,
            // and a fresh load followed by loadDetails shows 2.
            loaded.getBillingInfo().setLabelsFreeOfCharge(2);
            pdClient.store(loaded);
            Client reloaded = pdClient.getClientByID(residentID);
            pdClient.loadDetails(reloaded);
            assertEquals(2, reloaded.getBillingInfo().getLabelsFreeOfCharge());

            SelectionCriteria sc = new SelectionCriteria();
            // Customer 5001 with client number 2 matches only the private person, so the first
            // result is its ID.
            sc.addEqualCondition("customer", 5001L);
            sc.addEqualCondition("clientNumber", 2L);
            assertEquals(personID, pdClient.getCollection(sc).get(0).getID());
            return null;
        });
    }

    @Test
    void invoiceOfACustomerWithEndUserPriceListGivesTheCustomer() throws Exception {
        inTransaction(con -> {
            // Customer 920501 has ENDUSERPRICELIST 'Y' and customer 920502 has 'N'. Each invoice's
            // DELTOCUSTOMER_LINK_ID points at the customer with the same number.
            con.createStatement().executeUpdate("insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, ENDUSERPRICELIST) values (920501, 'Y'), (920502, 'N')");
            return con.createStatement().executeUpdate("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER, DELTOCUSTOMER_LINK_ID) values "
                    + "(920501, 920501, 920501), (920502, 920502, 920502)");
        });
        PWBMgr pwbMgr = context.getBean(PWBMgr.class);
        // Invoice 920501 leads to customer 920501, which has the list, so that customer is
        // returned. Invoice 920502's customer has 'N', and the answer is zero or less.
        assertEquals(920501, pwbMgr.getCustomerForEndUserPriceListDefined(920501));
        assertTrue(pwbMgr.getCustomerForEndUserPriceListDefined(920502) <= 0);
    }

    @Test
    void productsOfACategoryAreCopiedUnlessTheCustomerHasThemInAnother() throws Exception {
        inTransaction(con -> {
            // Source category 920511 (customer 920511) holds products 920511 and 920512. Target
            // 920512 belongs to customer 920512, whose other category 920513 already holds product
            // 920512.
            for (String sql : new String[] {"insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (920511, 'P920511', 'Y'), (920512, 'P920512', 'Y')",
                    "insert into INVENTORYCATEGORY (INVENTORYCATEGORY_ID, CUSTOMER_ID, CATEGORYCODE, USEFORINVOICING) values (920511, 920511, 'FROM', '1'), "
                            + "(920512, 920512, 'TO', '1'), (920513, 920512, 'OTHER', '1')",
                    "insert into INVENTORYCATEGORYPRODUCT (INVENTORYCATEGORY_ID, PRODUCT_ID) values (920511, 920511), (920511, 920512), (920513, 920512)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        context.getBean(PWBMgr.class).copyProductsFromInventoryCategory(new obvatia.callback.CallbackObject("copy-920511"), 920511, 920512, 920512, false, 1);
        // Only product 920511 is added to category 920512. Product 920512 is left out because
        // customer 920512 already has it in category 920513.
        assertEquals(1, count("select count(*) from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = 920512 and PRODUCT_ID = 920511"));
        assertEquals(0, count("select count(*) from INVENTORYCATEGORYPRODUCT where INVENTORYCATEGORY_ID = 920512 and PRODUCT_ID = 920512"));
    }

    @Test
    void productsAvailableForACategoryAreListedWhenNoTaxGroupIsChosen() throws Exception {
        inTransaction(con -> {
            // The product has a tax group for country 4986100 and a line in customer 4986100's
            // product list whose active period spans the present.
            for (String sql : new String[] {"insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, TYPEOFMERCHANDISE) values (4986100, 'P4986100', 'Y', 1)",
                    "insert into PRODUCTTAX (PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID) values (4986100, 4986100, 4986100)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE, DATEINACTIVE) "
                            + "values (4986100, 4986100, 4986100, DATE '2000-01-01', DATE '2999-12-31')"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        Plant plant = new Plant(1);
        // The plant's country is the country of the product's PRODUCTTAX row, and language 1 is
        // set on the plant.
        plant.setCountry(new obvatia.bl.customer.Country(4986100));
        plant.setLanguage(new Language(1));
        ServerSessionMgr.startNestedSession(context.getBean(ServerSessionMgr.class).createDummySession(plant));
        try {
            // tax group 0: any tax group of the plant's country
            java.util.List<InventoryCategoryProduct> products = context.getBean(PWBMgr.class).getAllAvailableProductsPerInventoryCategory(4986100, 4986100, 0, 0);
            assertEquals(1, products.size());
            assertEquals("P4986100", products.get(0).getProduct().getCode());
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    @Test
    void offLoadOfASortSessionGivesRoomsOnlyToTheNotesSortedInIt() throws Exception {
        inTransaction(con -> {
            // Batch 4986200 holds two notes with rooms 'R1' and 'R2'. Note 4986201 is sorted into
            // room '12' in a location of session 4986201, and note 4986202 into room '34' in a
            // location of session 4986202.
            for (String sql : new String[] {"insert into BATCH (BATCH_ID, BATCHNUMBER, STATUS) values (4986200, 4986200, 4)",
                    "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, BATCH_ID, ROOMNUMBER) values (4986201, 4986200, 'R1'), (4986202, 4986200, 'R2')",
                    "insert into LTXSORTSESSIONLOCATION (LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID) values (4986201, 4986201), (4986202, 4986202)",
                    "insert into LTXSORTSESSIONLOCCONTENTS (LTXSORTSESSIONLOCCONTENTS_ID, CLIENTDELIVERYNOTE_ID, ROOM, LTXSORTSESSIONLOCATION_ID) "
                            + "values (4986201, 4986201, '12', 4986201), (4986202, 4986202, '34', 4986202)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        context.getBean(PWBMgr.class).offLoadSessionForSortDeviceScan(4986200, 4986201);
        // Off-loading session 4986201 copies room '12' onto note 4986201, replacing 'R1'.
        assertEquals(1, count("select count(*) from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 4986201 and ROOMNUMBER = '12'"));
        // the other note was sorted in another session only: its room stays
        assertEquals(1, count("select count(*) from CLIENTDELIVERYNOTE where CLIENTDELIVERYNOTE_ID = 4986202 and ROOMNUMBER = 'R2'"));
    }

    @Test
    void sortDeviceScanOfAClientWithoutLocationAtAFullStationSaysThereAreNoLocations() throws Exception {
        // Client 5009010 ('From') has item 5009010 in circulation, plus batch 5009010. The
        // station's single location (row 1, position 1) is already used by client 5009011 ('To'),
        // so no location is left for client 5009010.
        itemOfAClient(5009010, "P5009010",
                "insert into BATCH (BATCH_ID, BATCHNUMBER, STATUS) values (5009010, 5009010, 3)",
                // the station's one location is taken by the location of another client in the session
                "insert into LTXSORTINGSTATIONLOCATION (LTXSORTINGSTATIONLOCATION_ID, LTXSORTINGSTATION_ID, ROWCODE, POSITIONCODE) values (5009010, 5009010, 1, 1)",
                "insert into LTXSORTSESSIONLOCATION (LTXSORTSESSIONLOCATION_ID, LTXSORTSESSION_ID, SORTINGSTATIONLOCATION_ID, ROWCODE, POSITIONCODE, ITEMSINLOCATION)"
                        + " values (5009010, 5009010, 5009010, '1', '1', 1)",
                "insert into LTXSORTSESSIONLOCCONTENTS (LTXSORTSESSIONLOCCONTENTS_ID, CLIENT_ID, LTXSORTSESSIONLOCATION_ID) values (5009010, 5009011, 5009010)");
        // The scan fails with a ServerArchipelException whose message is exactly 'No Locations'.
        ServerArchipelException full = org.junit.jupiter.api.Assertions.assertThrows(ServerArchipelException.class,
                () -> context.getBean(PWBMgr.class).processURIforSortDeviceScan(null, 5009010, 5009010, 5009010, 5009010));
        assertEquals("No Locations", full.getMessage());
    }

    @Test
    void webScanOfAnItemRecordsTheScanAndShowsItsClientCurrencyAndProduct() throws Exception {
        inTransaction(con -> {
            // Item 4923001 has a price, 4 washes and a product part with product, size and
            // finishing method. Item 4943001 has no product part and an inscan date of now. Stay
            // type 5, number 30 is inserted only if missing.
            for (String sql : new String[] {"insert into CURRENCY (CURRENCY_ID, CODE) values (4923001, 'CHF')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, CURRENCY_ID) values (4923001, 4923001, 'Home', 4923001)",
                    "insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME) values (4923001, 1, 4923001, 17, 'Resident')",
                    "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, NUMBEROFWASHES, PRICE) values (4923001, 'R4923001', 4923001, 4, 12.5)",
                    "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, LASTINSCANDATE) values (4943001, 'R4943001', 4923001, sysdate)",
                    "insert into WASHINGPROCESS (WASHINGPROCESS_ID, CODE) values (4943001, 'W60')", "insert into WASHINGPROCESS_DESC (WASHINGPROCESS_ID, LANGUAGE_ID, DESCRIPTION) values (4943001, 1, 'Sixty')",
                    "insert into COLOR (COLOR_ID, CODE) values (4939001, 'BL')", "insert into COLOR_DESC (COLOR_ID, LANGUAGE_ID, DESCRIPTION) values (4939001, 1, 'Blue')",
                    "insert into PRODUCT (PRODUCT_ID, CODE, COLOR_ID, WASHINGPROCESS_ID) values (4939001, 'P4939', 4939001, 4943001)", "insert into PRODUCT_DESC (PRODUCT_ID, LANGUAGE_ID, DESCRIPTION) values (4939001, 1, 'Shirt')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4939001, 'XL')", "insert into SIZEDEFINITION_DESC (SIZEDEFINITION_ID, LANGUAGE_ID, DESCRIPTION) values (4939001, 1, 'Extra large')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4939001, 'FOLD')", "insert into FINISHINGMETHOD_DESC (FINISHINGMETHOD_ID, LANGUAGE_ID, DESCRIPTION) values (4939001, 1, 'Folded')",
                    "insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (4923001, 4939001, 4939001, 4939001)",
                    "insert into STAY (STAY_ID, STAYTYPE, STAYNR) select 4923001, 5, 30 from DUAL where not exists (select 1 from STAY where STAYTYPE = 5 and STAYNR = 30)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // The stays list is rebuilt after the insert so it can hold stay 5/30, which the scan
        // gives the item.
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStaysList();
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
        // The session's language is 1, the language all the texts were inserted in. Its business
        // unit 1 is put on plant 1.
        session.updateCurrentLanguage(new Language(1));
        session.setBusinessUnit(new BusinessUnit(1));
        session.getCurrentBusinessUnit().setPlant(new Plant(1));
        ServerSessionMgr.startNestedSession(session);
        try {
            // the web user's language (2) has no colour and washing process texts: those of the plant's language (1) are shown
            var answer = context.getBean(PWBMgr.class).processURIScanFromWebAndGetURIAndFlags(4923001, "R4923001", new WebLanguagesDTO(2, 1), "webuser-of-the-home");
            // The first entry of the answer is the item's DTO.
            DTOUniqueResidentialItemWeb dto = (DTOUniqueResidentialItemWeb) answer.get(0);
            assertEquals("CHF", dto.getCurrency());
            assertEquals("Resident", dto.getClientName());
            assertEquals(17, dto.getClientNumber());
            // The price 12.5 comes from the item row. The currency 'CHF' is reached through the
            // customer's CURRENCY_ID.
            assertEquals(12.5, dto.getPrice());
            assertEquals("P4939 Shirt Blue Extra large Folded Sixty", dto.getProductCode() + " " + dto.getProductDesc() + " " + dto.getColorDesc() + " "
                    + dto.getSizeDefinitionDesc() + " " + dto.getFinishingMethodDesc() + " " + dto.getWashingProcessDesc());
            // the client's item lists hold its item without product too
            assertEquals(2, context.getBean(PWBMgr.class).getAllUniqueResidentialItems(4923001).size());
            // The first delayed entry for the client is item 4943001, the one without a product
            // part.
            assertEquals(4943001, ((UniqueResidentialItem) context.getBean(PWBMgr.class).getDelayedProductsPerClient(4923001, false).get(0)).getID());
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // The scan is stored with transaction type 6. Its station is the web user name cut to its
        // first 12 characters: 'webuser-of-the-home' becomes 'webuser-of-t'.
        assertEquals(1, count("select count(*) from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_ID = 4923001 and CLIENT_ID = 4923001 and CUSTOMER_ID = 4923001 "
                + "and TRANSACTIONTYPE_ID = 6 and SCANSTATION = 'webuser-of-t'"));
        // The scan also puts the item in stay 5/30 with today's date as its last stay date, and
        // leaves it with client 4923001.
        assertEquals(1, count("select count(*) from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = 4923001 and STAY_ID = (select STAY_ID from STAY "
                + "where STAYTYPE = 5 and STAYNR = 30) and LASTSTAYDATE = trunc(sysdate) and CLIENT_ID = 4923001"));
    }

    @Test
    void definitiveTakeOutOfCirculationListsEachItemWithItsActionAndDeletesTheItemsToDelete() throws Exception {
        inTransaction(con -> {
            // Statuses UR 10 and 30 and stays 20, 60 and 90 of type 5 are inserted where missing.
            // The merge gives stay 20 the description 'Ward' in language 1, whether or not a
            // description was already there.
            for (String sql : new String[] {"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4933001, 4933001, 'Home')",
                    "insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME) values (4933001, 1, 4933001, 21, 'Resident')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4933010, '10', 'UR' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'UR' and CODE = '10')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4933030, '30', 'UR' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'UR' and CODE = '30')",
                    "insert into STAY (STAY_ID, STAYTYPE, STAYNR) select 4933000 + STAYNR, 5, STAYNR from (select 20 STAYNR from DUAL union all select 60 from DUAL "
                            + "union all select 90 from DUAL) N where not exists (select 1 from STAY where STAYTYPE = 5 and STAYNR = N.STAYNR)",
                    "merge into STAY_DESC (STAY_ID, LANGUAGE_ID, DESCRIPTION) key (STAY_ID, LANGUAGE_ID) select STAY_ID, 1, 'Ward' from STAY where STAYTYPE = 5 and STAYNR = 20",
                    "insert into PRODUCT (PRODUCT_ID, CODE) values (4933001, 'P4933')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4933001, 'XL')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4933001, 'FOLD')",
                    "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, STATUS_ID, STAY_ID) select case S.STAYNR when 20 then 4933002 else 4933009 end, "
                            + "case S.STAYNR when 20 then 'R4933002' else 'R4933009' end, 4933001, (select STATUS_ID from STATUS where STATUSTYPE = 'UR' and CODE = '10'), S.STAY_ID from STAY S where S.STAYTYPE = 5 and S.STAYNR in (20, 90)",
                    "insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                            + "select UNIQUERESIDENTIALITEM_ID, 4933001, 4933001, 4933001 from UNIQUERESIDENTIALITEM where CLIENT_ID = 4933001"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Both lists are rebuilt after the inserts so they can hold the new statuses and stays.
        // Item R4933002 is in stay 20 and item R4933009 in stay 90; both start in status 10, and
        // each has a product part sharing its ID.
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStaysList();
        // The callback collects the printed list, and its messages are read after the run.
        CallbackObject progress = new CallbackObject("take-out-4933001");
        SelectionCriteria sc = new SelectionCriteria();
        // The criteria select both items of client 4933001.
        sc.addEqualCondition("client", 4933001L);
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
        session.updateCurrentLanguage(new Language(1));
        ServerSessionMgr.startNestedSession(session);
        try {
            context.getBean(PWBMgr.class).takeOutOfCirculationResidential(progress, sc, false);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // Each item line holds the ID code, customer, client number, product, size, finishing
        // method, stay description and action. Stay 90 has no description, so that column is blank
        // for R4933009.
        String list = String.join("\n", progress.takeMessages());
        assertTrue(list.contains("R4933002                 4933001        21             P4933       XL        FOLD      Ward                Taken out of circulation"), list);
        assertTrue(list.contains("R4933009                 4933001        21             P4933       XL        FOLD                          Deleted"), list);
        // The totals count one item taken out (R4933002) and one deleted (R4933009).
        assertTrue(list.contains("Total number of items taken out of circulation                         : 1"), list);
        assertTrue(list.contains("Total number of items deleted                                          : 1"), list);
        // The deleted item goes together with its product part, while the item taken out moves to
        // status 30.
        assertEquals(0, count("select count(*) from UNIQUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = 4933009"));
        assertEquals(1, count("select count(*) from UNIQUERESIDENTIALITEM U join STATUS S on S.STATUS_ID = U.STATUS_ID where U.UNIQUERESIDENTIALITEM_ID = 4933002 and S.CODE = '30'"));
        assertEquals(0, count("select count(*) from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEMPRODUCT_ID = 4933009"));
    }

    @Test
    void aProductAssignedToAnItemWithoutProductGoesOnThatItemWhichComesIntoCirculation() throws Exception {
        inTransaction(con -> {
            // Items R4950001 and R4950002 of client 4950001 are in status 20 and have no product
            // part. Status 10 is inserted where missing.
            for (String sql : new String[] {"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4950001, 4950001, 'Home')",
                    "insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME) values (4950001, 1, 4950001, 1, 'Resident')",
                    "insert into PRODUCT (PRODUCT_ID, CODE) values (4950001, 'P4950')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4950001, 'XL')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4950010, '10', 'UR' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'UR' and CODE = '10')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4950020, '20', 'UR' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'UR' and CODE = '20')",
                    "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID) select 4950000 + N.X, 'R495000' || N.X, 4950001, 1, S.STATUS_ID "
                            + "from STATUS S, (select 1 X from DUAL union all select 2 from DUAL) N where S.STATUSTYPE = 'UR' and S.CODE = '20'"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // The statuses list is rebuilt so that it can hold the statuses 10 and 20 just inserted.
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(new BusinessUnit(1));
        ServerSessionMgr.startNestedSession(session);
        try {
            PWBMgr pwbMgr = context.getBean(PWBMgr.class);
            pwbMgr.assignProduct(4950001, 4950001, 4950001, -1, -1, -1);
            // the client's item dialog: the item as looked up by its ID code, with a product set
            UniqueResidentialItemProduct item = (UniqueResidentialItemProduct) pwbMgr.getUniqueResidentialItem("R4950002");
            item.setProduct(new obvatia.bl.product.Product(4950001));
            item.setSizeDefinition(new obvatia.bl.product.SizeDefinition(4950001));
            // updateResidentialItem stores the product and size set on the item that was looked
            // up.
            pwbMgr.updateResidentialItem(item);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // After assignProduct and the dialog update, both items still exist under their own ID
        // codes.
        assertEquals(2, count("select count(*) from UNIQUERESIDENTIALITEM where PRIMARYID in ('R4950001', 'R4950002')"));
        // Each item now has a product part with product 4950001 and today as its assign date.
        assertEquals(2, count("select count(*) from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEMPRODUCT_ID in (4950001, 4950002) and PRODUCT_ID = 4950001 "
                + "and ASSIGNDATE = trunc(sysdate)"));
        // Each item is now in status 10 and keeps status 20 as its last status.
        assertEquals(2, count("select count(*) from UNIQUERESIDENTIALITEM U join STATUS S on S.STATUS_ID = U.STATUS_ID join STATUS L on L.STATUS_ID = U.LASTSTATUS_ID "
                + "where U.UNIQUERESIDENTIALITEM_ID in (4950001, 4950002) and S.CODE = '10' and L.CODE = '20'"));
        // Each item gets a scan with transaction type 80 or 81 carrying the product.
        assertEquals(2, count("select count(*) from RESIDENTIALITEMSCAN where UNIQUERESIDENTIALITEM_ID in (4950001, 4950002) and TRANSACTIONTYPE_ID in (80, 81) and PRODUCT_ID = 4950001"));
    }

    @Test
    void itemMovedFromTheWebGoesToTheClientInCirculationWithItsScan() throws Exception {
        // Item 4950011 of client 4950011 ('From'), with product P4951, is moved to client 4950012
        // ('To') with no flags chosen.
        itemOfAClient(4950011, "P4951");
        moveFromWeb(4950012, 4950011, java.util.List.of());
        // After the move the item belongs to client 4950012 and is in status UR 10.
        assertEquals(1, count("select count(*) from UNIQUERESIDENTIALITEM U join STATUS S on S.STATUS_ID = U.STATUS_ID where U.UNIQUERESIDENTIALITEM_ID = 4950011 "
                + "and U.CLIENT_ID = 4950012 and S.STATUSTYPE = 'UR' and S.CODE = '10'"));
        // The move records one scan for the new client with transaction type 83, station 'webuser'
        // and status 10.
        assertEquals(1, count("select count(*) from RESIDENTIALITEMSCAN R join STATUS S on S.STATUS_ID = R.STATUS_ID where R.UNIQUERESIDENTIALITEM_ID = 4950011 "
                + "and R.CLIENT_ID = 4950012 and R.TRANSACTIONTYPE_ID = 83 and R.SCANSTATION = 'webuser' and S.CODE = '10'"));
    }

    @Test
    void flagsChosenOnTheWebWithoutAFlagIDAreStoredAsChosen() throws Exception {
        // Flag 4967011 is inserted with the item's fixture. It is chosen on the web with today as
        // its start date and DbFlag 'I'.
        itemOfAClient(4967011, "P4967F", "insert into FLAG (FLAG_ID, CODE) values (4967011, 'F4967')");
        UniqueResidentialItemFlag flag = new UniqueResidentialItemFlag(4967011);
        flag.setStartDate(java.sql.Date.valueOf(java.time.LocalDate.now()));
        flag.setDbFlag('I');
        moveFromWeb(4967012, 4967011, java.util.List.of(flag));
        assertEquals(1, count("select count(*) from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = 4967011 and FLAG_ID = 4967011"));
        // The second count shows that the chosen flag is the item's only flag row.
        assertEquals(1, count("select count(*) from UNIQUERESIDENTIALITEMFLAG where UNIQUERESIDENTIALITEM_ID = 4967011"));
    }

    @Test
    void anItemWhoseProductChangesOnItsNoteLeavesTheLineOfItsOldProduct() throws Exception {
        inTransaction(con -> {
            for (String sql : new String[] {"insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4967001, 4967001, 'Home')",
                    "insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME) values (4967001, 1, 4967001, 1, 'Resident')",
                    "insert into PRODUCT (PRODUCT_ID, CODE) values (4967001, 'P4967A'), (4967002, 'P4967B')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4967001, 'XL')", "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4967001, 'FOLD')",
                    "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4950010, '10', 'UR' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'UR' and CODE = '10')",
                    "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID, STATUS_ID) select 4967001, 'R4967001', 4967001, 1, STATUS_ID "
                            + "from STATUS where STATUSTYPE = 'UR' and CODE = '10'",
                    "insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) values (4967001, 4967001, 4967001, 4967001)",
                    "insert into CLIENTDELIVERYNOTE (CLIENTDELIVERYNOTE_ID, CLIENT_LINK_ID, CUSTOMER_LINK_ID, CLIENTDELIVERYNOTENUMBER, NAME, TIMESTAMP) "
                            + "values (4967001, 4967001, 4967001, 4967001, 'Resident', current_timestamp)",
                    // the item was scanned in on the note, on the line of its product
                    "insert into CLIENTDELIVERYNOTELINE (CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERYNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QTYSCANNEDIN, ORIGIN) "
                            + "values (4967001, 4967001, 4967001, 4967001, 4967001, 1, 1)",
                    "insert into CLIENTDELIVERYNOTELINESCAN (CLIENTDELIVERYNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_ID, INSCANCLIENTDELIVERYNOTELINE_ID) values (4967001, 4967001, 4967001)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // The statuses list is rebuilt so that it can hold status 10 if it was just inserted.
        context.getBean(ApplicationAccessMgr.class).createOrUpdateStatusesList();
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(new BusinessUnit(1));
        ServerSessionMgr.startNestedSession(session);
        try {
            context.getBean(PWBMgr.class).modifyProduct(4967001, 4967002, 4967001, 4967001, -1, -1, 4967001, false);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // The old product's line drops to quantity 0 while the note's total stays 1, so the
        // scan-in is moved rather than added. The item's scan now points at a line of product
        // 4967002 with quantity 1.
        assertEquals(0, count("select QTYSCANNEDIN from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = 4967001"));
        assertEquals(1, count("select sum(QTYSCANNEDIN) from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTE_ID = 4967001"));
        assertEquals(1, count("select count(*) from CLIENTDELIVERYNOTELINESCAN S join CLIENTDELIVERYNOTELINE L on L.CLIENTDELIVERYNOTELINE_ID = S.INSCANCLIENTDELIVERYNOTELINE_ID "
                + "where S.UNIQUERESIDENTIALITEM_ID = 4967001 and L.PRODUCT_ID = 4967002 and L.QTYSCANNEDIN = 1"));
    }

    @Test
    void itemsCreatedWithAProductGetTheirProductPartAndEachItsOwnIDCode() throws Exception {
        inTransaction(con -> {
            // Business unit 4952001 of plant 1 gets an ID-code configuration for package type 5.
            // It has length 8, range 49520000 to 49520999 and GENERATEIDCODES 'Y'. The customer
            // gets a residential settings row with only its ID.
            for (String sql : new String[] {"insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4952001, 1, 'B52')",
                    "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, LENGTH, MINIMUMRANGE, MAXIMUMRANGE, GENERATEIDCODES) "
                            + "values (4952001, 4952001, 5, 8, '49520000', '49520999', 'Y')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4952001, 4952001, 'Home')",
                    "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID) values (4952001)",
                    "insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME) values (4952001, 1, 4952001, 1, 'Resident')",
                    "insert into PRODUCT (PRODUCT_ID, CODE) values (4952001, 'P4952')", "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4952001, 'XL')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4952001, 'FOLD')"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // The session sits at workstation 4952001, and that workstation has a printer for layout
        // 4952001.
        startSessionAtLabelPrinter(4952001, "4952");
        try {
            PWBMgr pwbMgr = context.getBean(PWBMgr.class);
            // the client's label dialog: two new items of the client with a product, size and finishing method
            UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct();
            urip.setClient(new Client(4952001));
            urip.setBusinessunit(new BusinessUnit(4952001));
            urip.setProduct(new obvatia.bl.product.Product(4952001));
            urip.setSizeDefinition(new obvatia.bl.product.SizeDefinition(4952001));
            urip.setFinishingMethod(new obvatia.bl.product.FinishingMethod(4952001));
            // Two items are asked for, and two come back.
            assertEquals(2, pwbMgr.createUniqueResidentialItems(urip, 2, false, 4952001, false, false).size());
            // P4952 is the first product listed for the client's residential items.
            assertEquals("P4952", pwbMgr.getAllProductsPerClientForResidentialItems(4952001).get(0).getCode());
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // Each item gets its own ID code: there are two distinct PRIMARYIDs for the client in that
        // business unit.
        assertEquals(2, count("select count(distinct PRIMARYID) from UNIQUERESIDENTIALITEM where CLIENT_ID = 4952001 and BUSINESSUNIT_ID = 4952001"));
        // Each item's product part shares its ID and holds the product, size and finishing method
        // given on the template.
        assertEquals(2, count("select count(*) from UNIQUERESIDENTIALITEM U join UNIQUERESIDENTIALITEMPRODUCT P on P.UNIQUERESIDENTIALITEMPRODUCT_ID = U.UNIQUERESIDENTIALITEM_ID "
                + "where U.CLIENT_ID = 4952001 and P.PRODUCT_ID = 4952001 and P.SIZEDEFINITION_ID = 4952001 and P.FINISHINGMETHOD_ID = 4952001"));
        // Creation records one scan per item with transaction type 34 and the product.
        assertEquals(2, count("select count(*) from RESIDENTIALITEMSCAN where CLIENT_ID = 4952001 and TRANSACTIONTYPE_ID = 34 and PRODUCT_ID = 4952001"));
    }

    @Test
    void aLabelOfAnInactiveClientIsReprintedWithoutANote() throws Exception {
        inTransaction(con -> {
            // Client 4967021 was active from 30 days ago until yesterday, so it is inactive today.
            // Its item R4967021 is in business unit 4967021.
            for (String sql : new String[] {"insert into BUSINESSUNIT (BUSINESSUNIT_ID, PLANT_ID, CODE) values (4967021, 1, 'B4967')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4967021, 4967021, 'Home')",
                    // inactive clients of the customer get the client of the note
                    "insert into CUSTOMERRESIDENTIALSETTINGS (CUSTOMER_ID, ALLOWINACTIVECLIENTS, LABELLAYOUT_ID) values (4967021, 1, 4967021)",
                    "insert into CLIENT (CLIENT_ID, CLIENTTYPE, CUSTOMER_ID, CLIENTNUMBER, NAME, DATEACTIVE, DATEINACTIVE) "
                            + "values (4967021, 1, 4967021, 1, 'Resident', current_date - 30, current_date - 1)",
                    "insert into UNIQUERESIDENTIALITEM (UNIQUERESIDENTIALITEM_ID, PRIMARYID, CLIENT_ID, BUSINESSUNIT_ID) values (4967021, 'R4967021', 4967021, 4967021)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Printer, layout and workstation 4967021 are set up, and that layout is also the
        // LABELLAYOUT_ID in the customer's residential settings.
        startSessionAtLabelPrinter(4967021, "4967");
        try {
            // the client's item dialog: reprint, no note given
            context.getBean(PWBMgr.class).reprintLabel(4967021, 4967021, -1, -1);
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        // The reprint queues one label for the item and its client on printer 4967021, although
        // the client is inactive and no note was given.
        assertEquals(1, count("select count(*) from PRINTQUEUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = 4967021 and CLIENT_ID = 4967021 and LABELPRINTER_ID = 4967021"));
    }
}
