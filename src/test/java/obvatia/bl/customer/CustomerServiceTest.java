/*
 * Runs customer-related business and data-access operations against the test database and checks
 * both what they return and what they store. Each test seeds its rows with plain SQL inside
 * inTransaction, using an id range of its own so the tests do not see each other's data. It then
 * calls a manager, service or PD bean from the base class's context. Afterwards it either compares
 * the result or queries the tables again. Tests that need a current business unit first create a
 * dummy session holding a BusinessUnit and a Plant, start it as a nested session, and end it in a
 * finally block, so a failed assertion does not leave it active.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A customer's delivery days (CustomerService): the next delivery date after a day, and whether a day is one. */
class CustomerServiceTest extends AbsServerTestBase {

    /** A new customer (CustomerMgr.addCustomer) of a number another customer has: without the CRM interface no other number is taken, it is refused. */
    @Test
    void aNewCustomerOfAnExistingNumberIsRefused() throws Exception {
        // Seeds the customer whose number 4430000 the new customer will try to reuse.
        inTransaction(con -> con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4430000, 4430000, 'U43 first')"));
        Customer customer = new Customer();
        customer.setNumber(4430000);
        customer.setName("U43 second");
        // All optional arguments are null, 0 or false, so only the duplicate number decides the
        // outcome, and the call is expected to throw UniqueConstrainedException.
        assertThrows(UniqueConstrainedException.class, () -> context.getBean(CustomerMgr.class).addCustomer(null, customer, null, null, null, null, null, null, null, null, 0, null, false));
        // The count stays at 1, so the refused customer was not stored under that number.
        assertEquals(1L, (long) inTransaction(con -> DbUtils.queryLong(0, "select count(*) from CUSTOMER where CUSTOMERNUMBER = 4430000")));
    }

    /** Updating departments (CustomerMgr.updateDepartments) stores the customer's delivery days that the department selects. */
    @Test
    void aDepartmentKeepsTheSelectedDaysOfItsCustomer() throws Exception {
        // The customer delivers on Tuesday (day 4959001) and Thursday (day 4959002), both with
        // merchandise type 1 and type 'D'. The department starts with occupancy 100.
        inTransaction(con -> {
            for (String sql : new String[] {"insert into DAY (DAY_ID, CODE, DAYNUMBER) values (4959001, 'TU', 2), (4959002, 'TH', 4)",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (4959001, 4959001, 'Two days', 'Y')",
                    "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (4959001, 4959001, 1, 'D'), "
                            + "(4959001, 4959002, 1, 'D')",
                    "insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID, OCCUPANCY, ACTIVE) values (4959001, 4959001, 100, 'Y')"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        Department department = new Department(4959001);
        department.setCustomer(new Customer(4959001));
        department.setOccupancy((short) 80);
        // The department selects only Tuesday, one of the customer's two days, and changes its
        // occupancy to 80.
        department.setAllDeliveryDays(List.of(new Day(4959001)));
        context.getBean(CustomerMgr.class).updateDepartments(List.of(department));
        // The max and the count together pin the stored set to exactly day 4959001, so the
        // customer's Thursday is not copied to the department.
        assertEquals(4959001L, (long) inTransaction(con -> DbUtils.queryLong(0, "select max(DAY_ID) from DEPARTMENTDELIVERYDAY where DEPARTMENT_ID = 4959001")));
        assertEquals(1L, (long) inTransaction(con -> DbUtils.queryLong(0, "select count(*) from DEPARTMENTDELIVERYDAY where DEPARTMENT_ID = 4959001")));
    }

    /** A non-garment make-buy-out that the invoicing marks invoiced (PDNonGarmentMBYO.updateMBYOInvoiceLine) counts as invoiced for its working order (CustomerMgr.existsInvoicedNonGarmentMBYO). */
    @Test
    void aNonGarmentBuyOutMarkedInvoicedIsInvoicedForItsWorkingOrder() throws Exception {
        CustomerMgr customerMgr = context.getBean(CustomerMgr.class);
        // Both existence checks and the invoicing update run in one inTransaction, so each check
        // sees the seeded row and the update.
        boolean invoiced = inTransaction(con -> {
            con.createStatement().executeUpdate("insert into NONGARMENTMBYO (NONGARMENTMBYO_ID, RQA_ID, CUSTOMER_ID, MBYODATE, INVOICED) values (4992020, 4992020, 4992020, DATE '2020-01-01', 'N')");
            // Before invoicing, the row has INVOICED 'N', so no invoiced buy-out exists yet.
            assertFalse(customerMgr.existsInvoicedNonGarmentMBYO(4992020));
            var pd = context.getBean(obvatia.dal.scan.PDNonGarmentMBYO.class);
            // The lines to invoice up to 2020-01-31 include the row dated 2020-01-01. They are
            // copied into an ArrayList<Object> because that is what updateMBYOInvoiceLine takes.
            pd.updateMBYOInvoiceLine(new java.util.ArrayList<Object>(pd.getLinesToInvoice(4992020, Date.valueOf("2020-01-31"))));
            return customerMgr.existsInvoicedNonGarmentMBYO(4992020);
        });
        assertTrue(invoiced);
    }

    @Test
    void nextDeliveryDateComesFromGarmentThenLinenDaysElseTheFirstOpenDay() throws Exception {
        // Day 500151 is Tuesday and 500152 is Thursday. Customer 500151 has Thursday with
        // merchandise type 2 and Tuesday with type 1; customer 500152 has only Tuesday with type
        // 1; customer 500153 has no delivery days and is closed on 2030-01-08.
        inTransaction(con -> {
            for (String sql : new String[] {"insert into DAY (DAY_ID, CODE, DAYNUMBER) values (500151, 'TU', 2), (500152, 'TH', 4)",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (500151, 500151, 'Garments thursday', 'Y'), "
                            + "(500152, 500152, 'Linen tuesday', 'Y'), (500153, 500153, 'No days', 'Y')",
                    "insert into CUSTOMERDELIVERYDAY (CUSTOMER_ID, DAY_ID, TYPEOFMERCHADISE, DELIVERYTYPE) values (500151, 500152, 2, 'D'), "
                            + "(500151, 500151, 1, 'D'), (500152, 500151, 1, 'D')",
                    "insert into NONBUSINESSDAY (NONBUSINESSDAY_ID, CUSTOMER_ID, NONBUSINESSDAY, CLOSESTATUS) values (500151, 500153, date '2030-01-08', 1)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // 2030-01-07 is a Monday, so Tuesday is the 8th, Wednesday the 9th and Thursday the 10th.
        Date monday = Date.valueOf("2030-01-07");
        inTransaction(con -> {
            CustomerService customerService = context.getBean(CustomerService.class);
            // the garment day wins over an earlier linen day
            assertEquals(Date.valueOf("2030-01-10"), customerService.getNextDeliveryDateForCustomer(500151, monday));
            // Customer 500152 has only the Tuesday day, so the next delivery after Monday the 7th
            // is the 8th.
            assertEquals(Date.valueOf("2030-01-08"), customerService.getNextDeliveryDateForCustomer(500152, monday));
            // no delivery days: the first day the customer is not closed
            assertEquals(Date.valueOf("2030-01-09"), customerService.getNextDeliveryDateForCustomer(500153, monday));

            // The date goes in as a long made by ABSDateUtils.fromDateToLong. Thursday the 10th is
            // one of customer 500151's delivery days; Friday the 11th is not.
            assertTrue(customerService.isCustomerDeliveredOnDate(500151, ABSDateUtils.fromDateToLong(Date.valueOf("2030-01-10"))));
            assertFalse(customerService.isCustomerDeliveredOnDate(500151, ABSDateUtils.fromDateToLong(Date.valueOf("2030-01-11"))));
            return null;
        });
    }

    @Test
    void customersLanguageGarmentsAndInvoiceUnitOfAProductsActivity() throws Exception {
        // Customer 920201 has language DE and a list product of merchandise type 2 in a group of
        // activity 920201; customer 920202 has no language and a product of type 1. Activity
        // 920201 of customer 920201 invoices through unit 920209, and two invoices are dated
        // February and January 2030.
        inTransaction(con -> {
            for (String sql : new String[] {"insert into LANGUAGES (LANGUAGE_ID, CODE) values (920201, 'DE')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, LANGUAGE_ID) values (920201, 920201, 'Garments', 'Y', 920201), "
                            + "(920202, 920202, 'Linen', 'Y', null)",
                    "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (920201, 'G920201', 920201)",
                    "insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, PRODUCTGROUP_ID, TYPEOFMERCHANDISE) values (920201, 'P920201', 'Y', 920201, 2), "
                            + "(920202, 'P920202', 'Y', 920201, 1)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID) values (920201, 920201, 920201), (920202, 920202, 920202)",
                    "insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, CUSTOMER_ID, ACTIVITY_ID, INVOICEBUSINESSUNIT_ID) values (920201, 920201, 920201, 920209)",
                    "insert into INVOICEHEADER (INVOICEHEADER_ID, DELTOCUSTOMER_LINK_ID, INVOICEDATE) values (920201, 920201, date '2030-02-01'), "
                            + "(920202, 920201, date '2030-01-01')"}) {
                con.createStatement().executeUpdate(sql);
            }
            // The February invoice is the later date, even though the January one has the higher
            // invoice id.
            assertEquals(Date.valueOf("2030-02-01"), context.getBean(obvatia.dal.customer.PDCustomer.class).getLastInvoiceDate(920201));
            return null;
        });
        CustomerMgr customerMgr = context.getBean(CustomerMgr.class);
        assertEquals("DE", customerMgr.getCustomerLanguageCode(920201));
        // Only the customer whose list product has merchandise type 2 counts as a garment
        // customer.
        assertTrue(customerMgr.isGarmentCust(920201));
        assertFalse(customerMgr.isGarmentCust(920202));
        // The customer and the activity are both 920201 here, and 920209 is the
        // INVOICEBUSINESSUNIT_ID of that CUSTOMERACTIVITIES row.
        assertEquals(920209, context.getBean(obvatia.bl.delivery.DeliveryMgr.class).getInvoiceBUForSalesNote(920201, 920201));
    }

    @Test
    void weighingCategoryOfACustomerIsStoredAndFoundWithItsCostSpecification() throws Exception {
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE) values (920221, 'WC920221')");
            return con.createStatement().executeUpdate("insert into CUSTOMERCOSTSPECIFICATION (CUSTOMERCOSTSPECIFICATION_ID, CODE, DESCRIPTION) "
                    + "values (920221, 'CS1', 'Kitchen')");
        });
        // Built only in memory; pd.create below stores it, with weight soiled set, invoice method
        // 1 and cost specification 920221.
        WeighingCategoryPerCustomer wcpc = new WeighingCategoryPerCustomer();
        wcpc.setCustomer(new Customer(920221));
        wcpc.setWeighingCategory(new obvatia.bl.product.WeighingCategory(920221));
        wcpc.setDateActive(Date.valueOf("2020-01-01"));
        wcpc.setWeightSoiled(true);
        wcpc.setInvoiceMethod(1);
        wcpc.setCustomerCostSpecification(new CustomerCostSpecification(920221));
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(920221);
        bu.setPlant(new obvatia.bl.plant.Plant(920221));
        // All data access runs under a nested dummy session whose current business unit is 920221
        // with plant 920221, and the finally block always ends it.
        obvatia.bl.session.Session session = context.getBean(obvatia.bl.session.ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(bu);
        obvatia.bl.session.ServerSessionMgr.startNestedSession(session);
        List<WeighingCategoryPerCustomer> found;
        try {
            found = inTransaction(con -> {
                obvatia.dal.customer.PDWeighingCategoryPerCustomer pd = context.getBean(obvatia.dal.customer.PDWeighingCategoryPerCustomer.class);
                pd.create(wcpc);
                obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
                // The lookup goes back through the customer id, so the test reads the row that
                // create just wrote.
                sc.addEqualCondition("customer_id", 920221L);
                List<WeighingCategoryPerCustomer> collection = pd.getCollection(sc);
                // a turnover group, stored with it
                CustomerWeighingCategTogDef turnoverGroup = new CustomerWeighingCategTogDef(920222);
                // The group is flagged 'I' and added to the row loaded from the database. The last
                // assertion expects it back with id 920222 after store and the details reload.
                turnoverGroup.setDbFlag('I');
                collection.get(0).getAllTurnoverGroups().add(turnoverGroup);
                pd.store(collection.get(0));
                // The reload with true refills the returned row, so the assertions see the stored
                // state, including the cost specification's description.
                pd.loadWeighingCategoryPerCustomerDetails(collection.get(0), true);
                return collection;
            });
        } finally {
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
        }
        assertEquals(1, found.size());
        assertTrue(found.get(0).isWeightSoiled());
        // 'Kitchen' exists only in the seeded CUSTOMERCOSTSPECIFICATION row, so this checks that
        // the link was resolved and not just kept as an id.
        assertEquals("Kitchen", found.get(0).getCustomerCostSpecification().getDescription());
        assertEquals(List.of(920222L), found.get(0).getAllTurnoverGroups().stream().map(CustomerWeighingCategTogDef::getID).toList());
    }

    /** The weighing categories of an activity, asked for with no other condition: those of other activities stay out. */
    @Test
    void weighingCategoriesOfAnActivityAloneAreFound() throws Exception {
        inTransaction(con -> {
            // Two activities, each with one weighing category, and customer 5006001 has a row for
            // both, so only the activity tells the rows apart.
            con.createStatement().executeUpdate("insert into ACTIVITY (ACTIVITY_ID, CODE) values (5006001, 'A5006001'), (5006002, 'A5006002')");
            con.createStatement().executeUpdate("insert into WEIGHINGCATEGORY (WEIGHINGCATEGORY_ID, CODE, ACTIVITY_ID) values (5006001, 'WC5006001', 5006001), "
                    + "(5006002, 'WC5006002', 5006002)");
            return con.createStatement().executeUpdate("insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, "
                    + "WEIGHINGCATEGORY_ID, DATEACTIVE, WEIGHTSOILED, WEIGHTCLEAN, INVOICEMETHOD) values (5006001, 5006001, 5006001, DATE '2020-01-01', 'Y', 'N', '1'), "
                    + "(5006002, 5006001, 5006002, DATE '2020-01-01', 'Y', 'N', '1')");
        });
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(5006001);
        bu.setPlant(new obvatia.bl.plant.Plant(5006001));
        obvatia.bl.session.Session session = context.getBean(obvatia.bl.session.ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(bu);
        obvatia.bl.session.ServerSessionMgr.startNestedSession(session);
        try {
            List<WeighingCategoryPerCustomer> found = inTransaction(con -> {
                obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
                // The activity is the only condition, and only row 5006001 may come back.
                sc.addEqualCondition("activity_id", 5006001L);
                return context.getBean(obvatia.dal.customer.PDWeighingCategoryPerCustomer.class).getCollection(sc);
            });
            assertEquals(List.of(5006001L), found.stream().map(WeighingCategoryPerCustomer::getID).toList());
        } finally {
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
        }
    }

    @Test
    void stockRoomLiesInTheCountryOfItsAddress() throws Exception {
        // The country is reached through two links: stock room to DELIVERYADDRESS_ID, then address
        // to COUNTRY_ID.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into COUNTRY (COUNTRY_ID, CODE) values (920231, 'BE')");
            con.createStatement().executeUpdate("insert into ADDRESS (ADDRESS_ID, STREET, COUNTRY_ID) values (920231, 'Dock 1', 920231)");
            return con.createStatement().executeUpdate("insert into STOCKROOM (STOCKROOM_ID, CODE, DELIVERYADDRESS_ID) values (920231, 'SR920231', 920231)");
        });
        assertEquals("BE", context.getBean(obvatia.bl.garment.StockRoomMgr.class).getCountryForStockroom(920231).getCode());
    }

    @Test
    void financialYearStartComesFromTheCustomersClusterOfTheFrequency() throws Exception {
        inTransaction(con -> {
            // Cluster 920241 has invoice frequency 920241 and financial year start '4'. The
            // customer reaches the cluster through CUSTOMERSPERCLUSTER row 920241.
            con.createStatement().executeUpdate("insert into CLUSTER (CLUSTER_ID, CODE, INVOICEFREQUENCY_ID, FINANCIALYEARSTART) values (920241, 'CL920241', 920241, '4')");
            con.createStatement().executeUpdate("insert into CUSTOMERSPERCLUSTER (CUSTOMERSPERCLUSTER_ID, CLUSTER) values (920241, 920241)");
            return con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, CUSTOMERSPERCLUSTER_ID) values "
                    + "(920241, 920241, 'Clustered', 'Y', 920241)");
        });
        CustomerMgr customerMgr = context.getBean(CustomerMgr.class);
        // With the cluster's own frequency 920241 as the second argument, the cluster's start
        // month 4 comes back.
        assertEquals(4, customerMgr.getClusterFinancialYearStart(920241, 920241));
        // another frequency than the cluster's: a calendar year
        assertEquals(1, customerMgr.getClusterFinancialYearStart(920241, 920242));
    }

    @Test
    void customerInfoCarriesTheSettingsOfItsMasterAccount() throws Exception {
        // 997021 is its own master account with CONTRACTUSAGE 2. Member 997022 points to it and
        // has usage 0. 997023 has no master account.
        inTransaction(con -> con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID, "
                + "DEFAULTBUSINESSUNIT_ID, DEFAULTINVOICEBUSINESSUNIT_ID, MASTERACCOUNT_ID, CONTRACTUSAGE) values "
                + "(997021, 997021, 'Master', 'Y', 997021, 1, 1, 997021, 2), (997022, 997022, 'Member', 'Y', 997022, 1, 1, 997021, 0), "
                + "(997023, 997023, 'Alone', 'Y', 997023, 1, 1, null, 0)"));
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(new BusinessUnit(1));
        session.getCurrentBusinessUnit().setPlant(new Plant(1));
        ServerSessionMgr.startNestedSession(session);
        try {
            inTransaction(con -> {
                CustomerService customerService = context.getBean(CustomerService.class);
                Customer member = customerService.getCustomerInfo(997022, true);
                assertEquals(997021, member.getMasterAccount().getID());
                // The member's own CONTRACTUSAGE is 0, so the 2 shows that the master account's
                // settings come from the master's row.
                assertEquals(2, member.getMasterAccount().getContractUsage());
                // a customer without a master account is its own
                assertTrue(customerService.getCustomerInfo(997023, true).isOwnMasterAccount());
                return null;
            });
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    @Test
    void aDebtorsBillingInfoIsTheOneOfItsCustomerIDWithItsPayByCustomer() throws Exception {
        inTransaction(con -> {
            // Debtor 997041's billing row names payer 997042 with pay-by type 1 and
            // send-invoice-by 2.
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID) values "
                    + "(997041, 997041, 'Debtor', 'Y', 997041), (997042, 997042, 'Payer', 'Y', 997042)");
            return con.createStatement().executeUpdate("insert into CUSTOMERBILLINGINFO (CUSTOMERBILLINGINFO_ID, CUSTOMER_ID, PAYBYCUSTOMER, "
                    + "PAYBYCUSTOMER_LINK_ID, SENDINVOICEBY) values (997049, 997041, 1, 997042, 2)");
        });
        // The billing info is read from the customer that getCustomerWithCBI returns, called here
        // with false.
        CustomerBillingInfo billingInfo = inTransaction(con -> context.getBean(CustomerMgr.class).getCustomerWithCBI(997041, false)).getCustomerBillingInfo();
        assertEquals(997042, billingInfo.getPayByCustomer().getID());
        assertEquals(1, billingInfo.getPayByCustomerType());
        assertEquals(2, billingInfo.getSendInvoiceBy());
    }

    @Test
    void theFlexFieldsThatTheErpHandsOverForACustomerAreShown() throws Exception {
        // One transfer row with status 0 for customer number 930001, dialog 'Customer' and flex
        // field F1 set to 'Blue'.
        inTransaction(con -> con.createStatement().executeUpdate("insert into ERP_I_DIALOGFLEXFIELDS (TRANSFER_ID, CUSTOMERNUMBER, TRANSFERSTATUS, "
                + "DIALOGNAME, FLEXFIELDCODE, FLEXFIELDVALUE) values (930001, 930001, 0, 'Customer', 'F1', 'Blue')"));
        List<DialogFlexFields> flexFields = context.getBean(CustomerMgr.class).getErpFlexFieldsForCustomer(930001);
        // Mapping each field to a code=value string compares code, value and count in a single
        // assertion.
        assertEquals(List.of("F1=Blue"), flexFields.stream().map(f -> f.getFlexFieldCode() + "=" + f.getFlexFieldValue()).toList());
    }

    @Test
    void aDeliveryPointsImagesAreListedWithTheirSize() throws Exception {
        // The stored image is the 5-byte literal X'0102030405'.
        inTransaction(con -> con.createStatement().executeUpdate("insert into DELIVERYPOINTIMAGE (DELIVERYPOINTIMAGE_ID, DELIVERYPOINT_ID, IMAGENAME, "
                + "IMAGE, ACTIVE) values (930001, 930001, 'Gate', X'0102030405', 'Y')"));
        List<DeliveryPointImage> images = context.getBean(CustomerMgr.class).getAllDeliveryPointImages(930001, true);
        // The reported size 5 equals the byte length of the seeded image.
        assertEquals(List.of("Gate 5"), images.stream().map(i -> i.getImageName() + " " + i.getImageSize()).toList());
    }

    @Test
    void aContactPersonIsLoadedWithItsFunction() throws Exception {
        // The function code is reached only through CONTACTPERSONFUNCTION_ID, so 'BUYER' shows
        // that load resolved the link.
        String function = inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CONTACTPERSONFUNCTION (CONTACTPERSONFUNCTION_ID, CODE) values (930101, 'BUYER')");
            con.createStatement().executeUpdate("insert into CONTACTPERSON (CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, NAME, CONTACTPERSONFUNCTION_ID) "
                    + "values (930101, 930101, 1, 'Ann', 930101)");
            ContactPerson contactPerson = new ContactPerson(930101);
            context.getBean(obvatia.dal.customer.PDContactPerson.class).load(contactPerson);
            return contactPerson.getContactPersonFunction().getCode();
        });
        assertEquals("BUYER", function);
    }

    @Test
    void theCustomerScreensCombosAreLoadedWithTheirFilters() throws Exception {
        inTransaction(con -> {
            // Seeds one active and one inactive payment term, a defect and a non-defect quality
            // grade, a market segment, a sales area and a Sunday.
            for (String sql : new String[] {"insert into MARKETSEGMENT (MARKETSEGMENT_ID, CODE) values (930201, 'HOSPITAL')",
                    "insert into SALESAREA (SALESAREA_ID, CODE) values (930201, 'NORTH')",
                    "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, ACTIVE) values (930201, 'NET30', 'Y'), (930202, 'OLD', 'N')",
                    "insert into QUALITYGRADE (QUALITYGRADE_ID, CODE, DEFECTITEM, PRIORITY) values (930201, 'DEFECT', 'Y', 1), (930202, 'GOOD', 'N', 2)",
                    "insert into DAY (DAY_ID, CODE, DAYNUMBER) values (930201, 'SU', 7)"}) {
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        Session session = context.getBean(ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(new BusinessUnit(1));
        session.getCurrentBusinessUnit().setPlant(new Plant(1));
        ServerSessionMgr.startNestedSession(session);
        List<?> combos;
        try {
            // The result is a list of lists read by position: 3 market segments, 4 sales areas, 7
            // payment terms, 14 quality grades and 21 days. The casts below are unchecked.
            combos = inTransaction(con -> context.getBean(CustomerMgr.class).getFixedInfoForCombosInCustomerScreen());
        } finally {
            ServerSessionMgr.endNestedSession();
        }
        assertTrue(((List<MarketSegment>) combos.get(3)).stream().anyMatch(m -> m.getCode().equals("HOSPITAL")));
        assertTrue(((List<SalesArea>) combos.get(4)).stream().anyMatch(a -> a.getCode().equals("NORTH")));
        // Filtering down to the two seeded codes ignores other rows; only NET30 remains, so the
        // inactive 'OLD' term is left out.
        assertEquals(List.of("NET30"), ((List<PaymentTerms>) combos.get(7)).stream().map(PaymentTerms::getCode).filter(c -> c.equals("NET30") || c.equals("OLD")).toList());
        // Of the two seeded grades only GOOD remains, so the grade with DEFECTITEM 'Y' is left
        // out.
        assertEquals(List.of("GOOD"), ((List<obvatia.bl.garment.QualityGrade>) combos.get(14)).stream().map(q -> q.getCode())
                .filter(c -> c.equals("DEFECT") || c.equals("GOOD")).toList());
        assertTrue(((List<Day>) combos.get(21)).stream().anyMatch(d -> d.getCode().equals("SU")));
    }

    /** An open-ended budget definition (CustomerMgr.overlapCustomerBudgetInvLineType) overlaps an open-ended one of the same invoice line type that starts before it. */
    @Test
    void anOpenEndedBudgetDefinitionOverlapsAnEarlierOpenEndedOne() throws Exception {
        // Customer 4987250 has two definitions, starting 2020-01-01 and 2030-01-01, both without
        // an end date and both for invoice line type 4987250; the two insert counts are summed and
        // then discarded.
        inTransaction(con -> con.createStatement().executeUpdate("insert into CUSTOMERBUDGETDEFINITION (CUSTOMERBUDGETDEFINITION_ID, CUSTOMER_ID, STARTDATE) values "
                + "(4987250, 4987250, date '2020-01-01'), (4987251, 4987250, date '2030-01-01')") + con.createStatement().executeUpdate(
                "insert into CUSTOMERBUDGETDEFINVOICELINETYPE (CUSTOMERBUDGETDEFINITION_ID, INVOICELINETYPE_ID) values (4987250, 4987250), (4987251, 4987250)"));
        // The start date is passed as the long 20300101 and the end as -1. The 2020 definition,
        // also with no end, covers 2030, so an overlap is expected.
        assertTrue((boolean) inTransaction(con -> context.getBean(CustomerMgr.class).overlapCustomerBudgetInvLineType(4987251, 20300101L, -1L)));
    }

    /** Setting a customer's weighing categories inactive (PDWeighingCategoryPerCustomer.setWeighingCategoryPerCustomerInactive) ends the running period at the date and leaves one that had already ended. */
    @Test
    void aWeighingCategoryPeriodThatEndedBeforeTheInactiveDateKeepsItsEnd() throws Exception {
        // The first period ran from 2020-01-01 to 2021-01-01 and has already ended. The second
        // runs from 2022-01-01 to 2099-12-31.
        inTransaction(con -> con.createStatement().executeUpdate("insert into WEIGHINGCATEGPERCUSTOMER (WEIGHINGCATEGPERCUSTOMER_ID, CUSTOMER_ID, "
                + "WEIGHINGCATEGORY_ID, DATEACTIVE, DATEINACTIVE) values (5004170, 5004170, 5004170, date '2020-01-01', date '2021-01-01'), "
                + "(5004171, 5004170, 5004171, date '2022-01-01', date '2099-12-31')"));
        inTransaction(con -> {
            context.getBean(obvatia.dal.customer.PDWeighingCategoryPerCustomer.class).setWeighingCategoryPerCustomerInactive(
                    new obvatia.util.ProxyCallbackProgressListener(), new Customer(5004170), Date.valueOf("2023-06-30"));
            return null;
        });
        // Ordered by date: 2021-01-01 stays as it was, while the running period's 2099-12-31 is
        // cut to 2023-06-30.
        assertEquals(List.of(Date.valueOf("2021-01-01"), Date.valueOf("2023-06-30")), inTransaction(con -> {
            var rs = con.createStatement().executeQuery("select DATEINACTIVE from WEIGHINGCATEGPERCUSTOMER where CUSTOMER_ID = 5004170 order by 1");
            List<Date> ends = new java.util.ArrayList<>();
            while (rs.next()) {
                ends.add(rs.getDate(1));
            }
            return ends;
        }));
    }

    /** A contact person's survey score as stored (PDSurveyScore) is among the customer's scores of the survey type of that contact person (CustomerMgr.getAllSurveyScores). */
    @Test
    void aContactPersonsSurveyScoreIsAmongTheScoresOfThatContactPerson() throws Exception {
        // The same day, 2030-01-09, is passed below as the long 20300109.
        Date date = Date.valueOf("2030-01-09");
        List<SurveyScore> scores = inTransaction(con -> {
            // The question belongs to survey type 5015300, which ties the stored score to that
            // survey type.
            con.createStatement().executeUpdate("insert into SURVEYTYPEQUESTION (SURVEYTYPEQUESTION_ID, SURVEYTYPE_ID) values (5015300, 5015300)");
            SurveyScore score = new SurveyScore();
            score.setCustomer(new Customer(5015300));
            score.setContactPerson(new ContactPerson(5015301));
            score.setSurveyTypeQuestion(new SurveyTypeQuestion(5015300));
            score.setSurveyDate(date);
            score.setScore(4);
            context.getBean(obvatia.dal.customer.PDSurveyScore.class).create(score);
            // Reads within the same transaction as the create, for contact person 5015301 on
            // 20300109.
            return context.getBean(CustomerMgr.class).getAllSurveyScores(20300109L, 5015300, 5015300, 5015301, false, null);
        });
        // Exactly one score, 4, is expected: the one just stored.
        assertEquals(List.of(4), scores.stream().map(SurveyScore::getScore).toList());
    }
}
