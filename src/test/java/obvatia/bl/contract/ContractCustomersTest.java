/*
 * Integration tests that run ContractMgr's contract, price list, product list, standard delivery
 * and discount operations against the database. Each test first inserts its own rows with plain
 * SQL through inTransaction, then calls a ContractMgr bean taken from the shared Spring context,
 * and finally checks either the returned objects or the stored rows through count() or DbUtils
 * queries. Every test uses its own block of IDs, so its rows and assertions stay apart from the
 * other tests' rows. Calls that need a business unit run inside a nested dummy session, which is
 * always ended in a finally block so that a failure does not leave it on the thread.
 */
package obvatia.bl.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.Customer;
import obvatia.bl.price.GeneralPriceList;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Contract customers (ContractMgr): their price lists from the contract, purchase orders, and product lists copied between customers. */
class ContractCustomersTest extends AbsServerTestBase {

    /** The contracts offered to add to a customer (getAllContractsForSearchFieldTable): its own, its debtor's and those of no customer, not another's. */
    @Test
    void contractsToAddToACustomerAreThoseOfItsOwnOrItsDebtor() throws Exception {
        // Sets up one contract for each of three customers plus one for no customer. Member
        // (4981040) has Debtor (4981041) as its debtor, while Debtor and Other (4981042) are each
        // their own debtor. Contracts K1, K2 and K3 link to those three customers in that order,
        // and K4 has a null customer link.
        inTransaction(con -> {
            for (String sql : new String[] {"insert into STATUS (STATUS_ID, CODE, STATUSTYPE) values (4981040, '20', 'CO')",
                    "insert into CONTRACTTYPE (CONTRACTTYPE_ID, CODE) values (4981040, 'T4981040')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEBTOR_ID) values (4981040, 4981040, 'Member', 'Y', 4981041), "
                            + "(4981041, 4981041, 'Debtor', 'Y', 4981041), (4981042, 4981042, 'Other', 'Y', 4981042)",
                    "insert into CONTRACT (CONTRACT_ID, CODE, CONTRACTTYPE_ID, STATUS_ID, CUSTOMER_LINK_ID) values (4981040, 'K1', 4981040, 4981040, 4981040), "
                            + "(4981041, 'K2', 4981040, 4981040, 4981041), (4981042, 'K3', 4981040, 4981040, 4981042), (4981043, 'K4', 4981040, 4981040, null)"}) {
                // Runs the inserts one by one, in array order, on the transaction's connection.
                con.createStatement().executeUpdate(sql);
            }
            // The setup yields no value, so the lambda returns null.
            return null;
        });
        SelectionCriteria sc = new SelectionCriteria();
        // Asks for the contracts that can be added to Member, customer 4981040.
        sc.addEqualCondition("masterAgreementFilterForAddContractToCustomer", 4981040L);
        // A row window is set, so the call returns Contract objects; without a window the search
        // table answers with a count instead, as the count test further down shows.
        sc.setBeginRow(1);
        sc.setEndRow(100000);
        // Runs the search inside a transaction, because the manager reads through the test's
        // connection context.
        List<?> contracts = inTransaction(con -> context.getBean(ContractMgr.class).getAllContractsForSearchFieldTable(sc));
        // Expected: K1 (Member's own), K2 (its debtor's) and K4 (no customer), but not K3, which
        // belongs to Other. The filter to this test's ID range and the sort keep other rows in the
        // table, and the result order, from affecting the check.
        assertEquals(List.of(4981040L, 4981041L, 4981043L), contracts.stream().map(c -> ((Contract) c).getID()).filter(id -> id >= 4981040 && id <= 4981043)
                .sorted().toList());
    }

    @Test
    void customersPriceListsOfTheContractAreEndedPrioritisedAndRemoved() throws Exception {
        // The contract customer ties contract 920001 to customer 920001 from 2020-01-01 until
        // 2030-06-30.
        inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE, ENDDATE) values "
                    + "(920001, 920001, 920001, date '2020-01-01', date '2030-06-30')");
            // The contract carries general price list 920001 at price type 1 and priority 1.
            con.createStatement().executeUpdate("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY) "
                    + "values (920001, 920001, 920001, 1, 1)");
            // The customer already has the same general price list at priority 4, running until
            // 2099-12-31. The insert's row count is returned as the lambda's result.
            return con.createStatement().executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, "
                    + "PRIORITY, DATEACTIVE, DATEINACTIVE) values (920001, 920001, 920001, 1, 4, date '2020-01-01', date '2099-12-31')");
        });
        ContractMgr contractMgr = context.getBean(ContractMgr.class);
        // Builds the contract customer in memory with only its customer and end date set; it is
        // not loaded from the database.
        ContractCustomer contractCustomer = new ContractCustomer(920001);
        contractCustomer.setCustomer(new Customer(920001));
        contractCustomer.setEndDate(Date.valueOf("2030-06-30"));

        // The customer's price list row should then end on the contract customer's end date:
        // DATEINACTIVE moves from 2099-12-31 to 2030-06-30.
        contractMgr.putEndDateOnCustPriceLists(contractCustomer, true);
        assertEquals(1, count("select count(*) from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 920001 and DATEINACTIVE = date '2030-06-30'"));

        // Price type 1, the same type as the customer's existing row.
        ContractPriceList wash = new ContractPriceList(920001);
        wash.setPriceType((short) 1);
        // The customer's only type 1 row sits at priority 4, so the expected available priority is
        // 5, one above it.
        assertEquals((short) 5, (short) inTransaction(con -> contractMgr.getAvailablePriorityForCustomerAndPriceType(contractCustomer, wash)));

        // Removing the contract customer together with general price list 920001 must delete both
        // the customer's price list row and the CONTRACTCUSTOMER row.
        contractMgr.removeContractCustomer(List.of(new GeneralPriceList(920001)), 920001, 920001, 920001);
        assertEquals(0, count("select count(*) from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 920001"));
        assertEquals(0, count("select count(*) from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 920001"));
    }

    @Test
    void aResidentialRentPriceIsConfirmedFromItsRatificationDate() throws Exception {
        // The row starts far in the future (2099-12-31) but has a ratification start of
        // 2030-01-01.
        inTransaction(con -> con.createStatement().executeUpdate("insert into CUSTOMERRESIDENTIALRENTPRICE (CUSTOMERRESIDENTALRENTPRICE_ID, CUSTOMER_ID, PRICE, "
                + "STARTDATE, RATIFICATIONSTARTDATE) values (4985300, 4985300, 7, date '2099-12-31', date '2030-01-01')"));
        // The DTO carries only the price's ID and the price list type the confirmation is given.
        obvatia.dto.price.DTOPriceRatification price = new obvatia.dto.price.DTOPriceRatification(4985300);
        price.setPriceListType(106);
        context.getBean(ContractMgr.class).confirmRatificationForCustomerPrices(List.of(price));
        // After confirmation, STARTDATE equals the former ratification start date, 2030-01-01.
        assertEquals(1, count("select count(*) from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMERRESIDENTALRENTPRICE_ID = 4985300 and STARTDATE = date '2030-01-01'"));
    }

    @Test
    void purchaseOrderOfCustomersOfDifferentDefaultUnits() throws Exception {
        inTransaction(con -> {
            // The two customers have different default business units, 920011 and 920012.
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID) values "
                    + "(920011, 920011, 'Unit A', 'Y', 920011), (920012, 920012, 'Unit B', 'Y', 920012)");
            // Both customers are contract customers of the same contract 920011.
            con.createStatement().executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID) values (920011, 920011, 920011), "
                    + "(920012, 920011, 920012)");
            // Purchase order 920011 is linked to both contract customers, while purchase order
            // 920012 is linked only to 920011.
            return con.createStatement().executeUpdate("insert into CONTRACTPOCUSTOMER (CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID) values "
                    + "(920011, 920011), (920011, 920012), (920012, 920011)");
        });
        ContractMgr contractMgr = context.getBean(ContractMgr.class);
        // True because purchase order 920011 reaches customers on units 920011 and 920012.
        assertTrue(contractMgr.existDifferentDefBUForCustLinkedToPO(920011));
        // False because purchase order 920012 reaches a single customer, so only one unit is
        // involved.
        assertFalse(contractMgr.existDifferentDefBUForCustLinkedToPO(920012));
    }

    @Test
    void productListIsCopiedToTheCustomersOfTheUnit() throws Exception {
        inTransaction(con -> {
            // The source customer and "Other unit" share default business unit 920029. Only "Of
            // the unit" (920022) has unit 920021, which is also the value passed in the copy call
            // below.
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE, DEFAULTBUSINESSUNIT_ID) values "
                    + "(920021, 920021, 'Source', 'Y', 920029), (920022, 920022, 'Of the unit', 'Y', 920021), (920023, 920023, 'Other unit', 'Y', 920029)");
            // A single active product of type of merchandise 2.
            con.createStatement().executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, TYPEOFMERCHANDISE) values (920021, 'P920021', 'Y', 2)");
            // The source customer's one product list line, with billing method 1.
            return con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE, "
                    + "DATEINACTIVE, BILLINGMETHOD) values (920021, 920021, 920021, date '2020-01-01', date '2099-12-31', 1)");
        });
        // The arguments are positional and are passed as this scenario needs them; 920021 and
        // 920023 appear among them.
        context.getBean(ContractMgr.class).copyProductListPerCustomer(null, 920021, -1, true, true, "", "", true, true, true, true, true, 920021, 920023,
                false, -1, false, -1, true, 920021, 1, false, true);
        // Customer 920022 receives the product with the source line's billing method 1.
        assertEquals(1, count("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 920022 and PRODUCT_ID = 920021 and BILLINGMETHOD = 1"));
        // Customer 920023, which is on the source's unit 920029 rather than on 920021, receives no
        // lines.
        assertEquals(0, count("select count(*) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 920023"));
    }

    /** Only the lines of the selected product kinds are copied: with only garments (type of merchandise 2) selected, not a linen product's (1). */
    @Test
    void onlyTheProductListLinesOfTheSelectedKindsAreCopied() throws Exception {
        inTransaction(con -> {
            // Source and target customers, neither with a business unit.
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (5012001, 5012001, 'Source', 'Y'), "
                    + "(5012002, 5012002, 'Target', 'Y')");
            // Product 5012001 has type of merchandise 1 and product 5012002 has type 2.
            con.createStatement().executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE, TYPEOFMERCHANDISE) values (5012001, 'P5012001', 'Y', 1), "
                    + "(5012002, 'P5012002', 'Y', 2)");
            // The source has one line for each product.
            return con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, DATEACTIVE, "
                    + "BILLINGMETHOD) values (5012001, 5012001, 5012001, date '2020-01-01', 1), (5012002, 5012001, 5012002, date '2020-01-01', 1)");
        });
        // Copies from 5012001 to 5012002, using a flag combination that differs from the previous
        // copy test.
        context.getBean(ContractMgr.class).copyProductListPerCustomer(null, 5012001, -1, true, true, "", "", false, true, false, false, false, 5012001, 5012002,
                false, -1, false, -1, false, -1, 1, false, true);
        // The target ends up with exactly one line, for the type 2 product.
        assertEquals(List.of(5012002L), inTransaction(con -> obvatia.dal.DbUtils.queryLongs("select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = 5012002")));
    }

    @Test
    void addedCustomerGetsTheContractsPriceListsAndSeesThem() throws Exception {
        inTransaction(con -> {
            // Builds a contract that has a type 1 price list, plus a customer that already holds a
            // type 1 price list row at priority 1 with no general price list.
            for (String sql : new String[] {"insert into CURRENCY (CURRENCY_ID, CODE) values (920031, 'C31')",
                    "insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, CURRENCY_ID, ACTIVE) values (920031, 'K920031', 1, 920031, 'Y')",
                    "insert into CONTRACT (CONTRACT_ID, CODE, STARTDATE, ENDDATE) values (920031, 'K920031', date '2020-01-01', date '2099-12-31')",
                    "insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE, ENDDATE) values "
                            + "(920031, 920031, 920031, 1, 1, date '2020-01-01', date '2099-12-31')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (920031, 920031, 'Joins', 'Y')",
                    "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, DATEACTIVE, DATEINACTIVE) "
                            + "values (920031, 920031, null, 1, 1, date '2020-01-01', date '2099-12-31')"}) {
                // Each insert runs in array order.
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        ContractMgr contractMgr = context.getBean(ContractMgr.class);
        // Loads the contract from the database so that the add call receives a full contract
        // rather than a bare ID.
        Contract contract = inTransaction(con -> (Contract) contractMgr.getContract(920031));
        // The start and end dates go in as longs through ABSDateUtils.fromDateToLong; the
        // remaining positional arguments are fixed for this scenario.
        contractMgr.processAddCustomersToContract(new obvatia.callback.CallbackObject("add-920031"), contract, List.of(new ContractCustomer(new Customer(920031))),
                null, obvatia.util.ABSDateUtils.fromDateToLong(Date.valueOf("2021-01-01")), obvatia.util.ABSDateUtils.fromDateToLong(Date.valueOf("2098-12-31")),
                0, null, 1, null, 0, null, 0, null, 0, null, 0, null);
        // Adding the customer creates one contract customer row. Because the customer's existing
        // type 1 row already holds priority 1, the next assertion expects priority 2 over the
        // dates passed in.
        assertEquals(1, count("select count(*) from CONTRACTCUSTOMER where CONTRACT_ID = 920031 and CUSTOMER_LINK_ID = 920031"));
        // the contract's list becomes the customer's, at its next free priority of the price type
        assertEquals(1, count("select count(*) from PRICELISTPERCUSTOMER where CUSTOMER_ID = 920031 and GENERALPRICELIST_ID = 920031 and PRICETYPE = 1 "
                + "and PRIORITY = 2 and DATEACTIVE = date '2021-01-01' and DATEINACTIVE = date '2098-12-31'"));

        obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
        // Asks for the price lists for the combo, with contract usage 1, for customer 920031.
        sc.addEqualCondition("contractUsage", 1);
        sc.addEqualCondition("customerID", 920031L);
        List<GeneralPriceList> lists = inTransaction(con -> contractMgr.getAllGeneralPriceListsForCombo_MA(sc));
        // The list's toString() is the failure message, so a failing run shows the lists that came
        // back.
        assertTrue(lists.stream().anyMatch(list -> list.getID() == 920031), lists.toString());
        // the contract's prices are stored in its price list of the type
        assertEquals(920031, inTransaction(con -> contractMgr.saveAllGeneralContractPrices(1, contract, List.of())).getID());
    }

    @Test
    void customersSalesPricesAreListed() throws Exception {
        // One sales price of 9.5 for customer 920041.
        inTransaction(con -> con.createStatement().executeUpdate("insert into CUSTOMERSALESPRICE (CUSTOMERSALESPRICE_ID, CUSTOMER_ID, PRODUCT_ID, PRICE, STARTDATE) "
                + "values (920041, 920041, 920041, 9.5, date '2020-01-01')"));
        obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
        // The key is the column name CUSTOMER_ID.
        sc.addEqualCondition("CUSTOMER_ID", 920041L);
        List<?> prices = inTransaction(con -> context.getBean(ContractMgr.class).getCustomerSalesPricesOptimized(sc));
        // Exactly one price is expected, the one inserted above.
        assertEquals(1, prices.size());
        assertEquals(9.5, ((obvatia.bl.price.GenericPrice) prices.get(0)).getPrice());
    }

    @Test
    void connectingAnEmblemTemplateWithoutWearerInventoriesSaysSo() throws Exception {
        // The product list line is built in memory only, with product, size and finishing codes
        // set; this test inserts no rows.
        obvatia.bl.customer.ProductListPerCustomer plpc = new obvatia.bl.customer.ProductListPerCustomer(920051);
        plpc.setCustomer(new Customer(920051));
        obvatia.bl.product.Product product = new obvatia.bl.product.Product(920051);
        product.setCode("P920051");
        plpc.setProduct(product);
        obvatia.bl.product.SizeDefinition size = new obvatia.bl.product.SizeDefinition(920051);
        size.setCode("L");
        plpc.setSizeDefinition(size);
        obvatia.bl.product.FinishingMethod fm = new obvatia.bl.product.FinishingMethod(920051);
        fm.setCode("F");
        plpc.setFinishingMethod(fm);
        // The session needs a business unit with a plant so that the connect call can run in the
        // context of a unit.
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(920051);
        bu.setPlant(new obvatia.bl.plant.Plant(920051));
        obvatia.bl.session.Session session = context.getBean(obvatia.bl.session.ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(bu);
        // Starts the dummy session nested on this thread; the finally block ends it even if the
        // assertion fails.
        obvatia.bl.session.ServerSessionMgr.startNestedSession(session);
        try {
            // The connect call must throw ServerArchipelException; assertThrows returns it so its
            // message can be checked.
            obvatia.exceptions.ServerArchipelException none = org.junit.jupiter.api.Assertions.assertThrows(obvatia.exceptions.ServerArchipelException.class,
                    () -> context.getBean(ContractMgr.class).connectTemplateMethod(new obvatia.callback.CallbackObject("connect-920051"), "DLG920051", plpc, null,
                            false, false, false, new obvatia.bl.customer.Department(920051), new obvatia.bl.customer.Department(920052), true));
            // The detail message states that the wearers have no wearer inventory of the product.
            assertEquals("No wearer inventory of the product for the wearers", none.getDetailMessage());
        } finally {
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
        }
    }

    @Test
    void purchaseOrdersInvoiceLineTypesAreLoadedByTheContractAndItsPurchaseOrders() throws Exception {
        inTransaction(con -> {
            // Invoice line type ILT920061 is linked to purchase order 920061.
            con.createStatement().executeUpdate("insert into INVOICELINETYPE (INVOICELINETYPE_ID, CODE) values (920061, 'ILT920061')");
            return con.createStatement().executeUpdate("insert into CONTRACTPOINVOICELINETYPE (CONTRACTPURCHASEORDER_ID, INVOICELINETYPE_ID) values (920061, 920061)");
        });
        // Loads the types for a list holding the one purchase order ID.
        List<?> types = inTransaction(con -> context.getBean(ContractMgr.class).loadContractPOInvLineTypeCollection(List.of(920061L)));
        // Exactly the one linked type is expected, compared by its code.
        assertEquals(List.of("ILT920061"), types.stream().map(type -> ((obvatia.bl.billing.InvoiceLineType) type).getCode()).toList());
        // the purchase order services read the same table
        assertEquals(List.of("ILT920061"), inTransaction(con -> context.getBean(obvatia.dal.contract.PDContractPurchaseOrder.class)
                .getAllCPOInvoiceLineTypes(920061)).stream().map(obvatia.bl.billing.InvoiceLineType::getCode).toList());
    }

    @Test
    void customersOfTheContractNotInAQuantityManagementGroupAreAvailableForOne() throws Exception {
        inTransaction(con -> {
            // Two contract customers of contract 920071, both ending in 2099.
            con.createStatement().executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, ENDDATE) values "
                    + "(920071, 920071, 920071, date '2099-12-31'), (920072, 920071, 920072, date '2099-12-31')");
            // A quantity management group of the same contract.
            con.createStatement().executeUpdate("insert into CONTRACTQMGROUP (CONTRACTQMGROUP_ID, CONTRACT_ID, CODE) values (920071, 920071, 'QM920071')");
            // Only contract customer 920072 is placed in the group.
            return con.createStatement().executeUpdate("insert into CONTRACTCUSTOMERQMGROUP (CONTRACTCUSTOMER_ID, CONTRACTQMGROUP_ID) values (920072, 920071)");
        });
        // Asks with 920071 as both the contract and the group ID.
        List<ContractCustomerQM> available = inTransaction(con -> context.getBean(ContractMgr.class).getAvailableContractCustomersForQM(920071, 920071));
        // Only 920071 comes back, because 920072 is already in the group.
        assertEquals(List.of(920071L), available.stream().map(ContractCustomerQM::getID).toList());
    }

    @Test
    void theContractSearchTableCountsContractsWithOrWithoutAMasterAgreement() throws Exception {
        inTransaction(con -> {
            // Both contracts share contract type 920101; only the first has a master agreement.
            con.createStatement().executeUpdate("insert into CONTRACTTYPE (CONTRACTTYPE_ID, CODE) values (920101, 'CT920101')");
            con.createStatement().executeUpdate("insert into MASTERAGREEMENT (MASTERAGREEMENT_ID, CODE) values (920101, 'MA920101')");
            return con.createStatement().executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, CONTRACTTYPE_ID, MASTERAGREEMENT_ID) values "
                    + "(920101, 'K920101', 920101, 920101), (920102, 'K920102', 920101, null)");
        });
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("code", 8, "K9201", SelectionCriteria.AND); // 8: begins with
        // No row window is set, so the search answers with a one-element list holding the count.
        // The count is 2 because both contracts begin with K9201, whether or not they have a
        // master agreement.
        assertEquals(List.of(2L), context.getBean(ContractMgr.class).getAllContractsForSearchFieldTable(sc));
    }

    /** The contract search table sorted by the caller's order-by column and order type. */
    @Test
    void theContractSearchTableIsSortedByTheRequestedColumn() throws Exception {
        inTransaction(con -> {
            // Two contracts whose codes, K5003A and K5003B, sort in a known order.
            con.createStatement().executeUpdate("insert into CONTRACTTYPE (CONTRACTTYPE_ID, CODE) values (5003000, 'CT5003000')");
            return con.createStatement().executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, CONTRACTTYPE_ID) values "
                    + "(5003001, 'K5003A', 5003000), (5003002, 'K5003B', 5003000)");
        });
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("code", 8, "K5003", SelectionCriteria.AND); // 8: begins with
        // Sorts on CONTRACT.CODE in descending order.
        sc.addEqualCondition("orderByColumnName", "CONTRACT.CODE");
        sc.addEqualCondition("orderType", "DESC");
        // A row window makes the call return contracts instead of a count.
        sc.setBeginRow(1);
        sc.setEndRow(100);
        List<?> contracts = inTransaction(con -> context.getBean(ContractMgr.class).getAllContractsForSearchFieldTable(sc));
        // Descending by code puts K5003B (5003002) ahead of K5003A (5003001).
        assertEquals(List.of(5003002L, 5003001L), contracts.stream().map(c -> ((Contract) c).getID()).toList());
    }

    @Test
    void aNewPriceListOfATypeGetsTheCodeAfterItsHighestNumericCode() throws Exception {
        // Four price lists of type 92 with codes 12, 100, A1 and 7.
        inTransaction(con -> con.createStatement().executeUpdate("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE) values "
                + "(920201, '12', 92), (920202, '100', 92), (920203, 'A1', 92), (920204, '7', 92)"));
        // The highest numeric code among them is 100, so the expected next code is "101". The
        // non-numeric A1 does not affect the result.
        assertEquals("101", context.getBean(ContractMgr.class).getMaxNumericCodeForType(92));
    }

    @Test
    void theContractScreensGainAndLostReasonsAreTheirOwn() throws Exception {
        // PRICE is a gain reason only and QUALITY is a lost reason only.
        inTransaction(con -> con.createStatement().executeUpdate("insert into GAINLOSTREASON (GAINLOSTREASON_ID, CODE, GAINREASON, LOSTREASON) "
                + "values (930301, 'PRICE', 'Y', 'N'), (930302, 'QUALITY', 'N', 'Y')"));
        // The screen's combo data is read inside a transaction.
        var fixedInfo = inTransaction(con -> context.getBean(ContractMgr.class).getFixedInfoForCombosInContractScreen());
        // The reasons come back as raw lists and are cast in order to read their codes. Gain
        // reasons must be exactly PRICE.
        assertEquals(List.of("PRICE"), ((List<obvatia.bl.customer.GainLostReason>) fixedInfo.getGainReasons()).stream().map(r -> r.getCode()).toList());
        // Lost reasons must be exactly QUALITY.
        assertEquals(List.of("QUALITY"), ((List<obvatia.bl.customer.GainLostReason>) fixedInfo.getLostReasons()).stream().map(r -> r.getCode()).toList());
    }

    /** The web's norm stock order shows the standard delivery's norm stock lines; a line without its own customer product line takes the customer's (its own code). */
    @Test
    void theWebsStandardDeliveryShowsItsNormStockLinesWithTheCustomersOwnCode() throws Exception {
        inTransaction(con -> {
            // The distribution point's delivery point is 924702. The customer's product line
            // covers only size L and carries the custom code OWN924701. The point has two product
            // lines, L with ordering method 1 and XL with ordering method 2, and each is on the
            // one standard delivery.
            for (String sql : new String[] {"insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (924701, 924701)",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID, DELIVERYPOINT_ID) values (924701, 924701, 924702)",
                    "insert into PRODUCT (PRODUCT_ID, CODE) values (924701, 'P924701')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (924701, 'L'), (924702, 'XL')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (924701, 'F')",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, "
                            + "CUSTOMCODE) values (924701, 924701, 924701, 924701, 924701, date '2020-01-01', 'OWN924701')",
                    "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, "
                            + "ORDERINGMETHOD) values (924701, 924701, 924701, 924701, 924701, 1), (924702, 924701, 924701, 924702, 924701, 2)",
                    "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (924701, 924701, 1)",
                    "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE) values "
                            + "(924701, 924701, 924701, date '2020-01-01'), (924702, 924701, 924702, date '2020-01-01')"}) {
                // Runs each insert in array order.
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Reads the standard delivery for the web with language settings 1 and 1 and the flag set
        // to true.
        obvatia.bl.customer.StandardDelivery sd = (obvatia.bl.customer.StandardDelivery) inTransaction(con -> context.getBean(ContractMgr.class)
                .getStandardDeliveryMinInfoForWeb(924701, new obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO(1, 1), true));
        // The distribution point's delivery point is loaded together with the standard delivery.
        assertEquals(924702, sd.getDistributionPoint().getDeliveryPoint().getID());
        // Although two delivery lines exist, the expected list holds a single entry. Its product
        // code is the customer's custom code, OWN924701, not the product's own code P924701.
        assertEquals(List.of("OWN924701"), ((List<?>) sd.getAllStandardDeliveryHistories()).stream()
                .map(l -> ((obvatia.bl.customer.StandardDeliveryLine) l).getProductListPerDistrPoint().getProduct().getCode()).toList());
    }

    /** Copying the customer's product list to a consumption point adds its lines (not those of size *) to the point's list and standard delivery, each with its product line. */
    @Test
    void theProductListIsCopiedToAConsumptionPointWithoutItsSizeStarLines() throws Exception {
        inTransaction(con -> {
            // The customer has two product list lines for one product, one with size M951 and one
            // with size '*'. Its distribution point has one empty standard delivery.
            for (String sql : new String[] {"insert into DEPARTMENT (DEPARTMENT_ID, CUSTOMER_ID) values (924951, 924951)",
                    "insert into DISTRIBUTIONPOINT (DISTRIBUTIONPOINT_ID, DEPARTMENT_ID) values (924951, 924951)",
                    "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (924951, 924951, 1)",
                    "insert into PRODUCT (PRODUCT_ID, CODE) values (924951, 'P924951')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (924951, 'M951'), (924952, '*')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (924951, 'F951')",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE) values "
                            + "(924951, 924951, 924951, 924951, 924951, date '2020-01-01'), (924952, 924951, 924951, 924952, 924951, date '2020-01-01')"}) {
                // Runs each insert in array order.
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // Copies the product list of customer 924951 to distribution point 924951.
        context.getBean(ContractMgr.class).copyFromProductListPerCustomer(new obvatia.callback.CallbackObject("copy-924951"), 924951, 924951, true);
        assertEquals(List.of(List.of(924951L, 924951L)), inTransaction(con -> obvatia.dal.DbUtils.queryRows("select p.SIZEDEFINITION_ID, l.PRODUCTLISTPERCUSTOMER_ID"
                + " from PRODUCTLISTPERDISTRIBPOINT p join STANDARDDELIVERYLINE l on l.PRODUCTLISTPERDISTRIBPOINT_ID = p.PRODUCTLISTPERDISTRIBPOINT_ID"
                + " where p.DISTRIBUTIONPOINT_ID = 924951")).stream().map(r -> List.of(obvatia.dal.DbUtils.asLong(r[0]), obvatia.dal.DbUtils.asLong(r[1]))).toList());
    }

    /** Deleting a standard delivery line that has not ended deletes its distribution point's product line (its only line) and the point's open internet order lines of the product. */
    @Test
    void deletingAStandardDeliveryLineDeletesItsProductLineAndOpenOrderLines() throws Exception {
        inTransaction(con -> {
            // A distribution point product line with a standard delivery line running until 2099,
            // plus an internet order with status 1 whose line has the same product, size and
            // finishing method.
            for (String sql : new String[] {"insert into PRODUCT (PRODUCT_ID, CODE) values (924961, 'P924961')",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (924961, 'M961')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (924961, 'F961')",
                    "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                            + "values (924961, 924961, 924961, 924961, 924961)",
                    "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, DATEACTIVE, DATEINACTIVE) "
                            + "values (924961, 924961, 924961, date '2020-01-01', date '2099-12-31')",
                    "insert into INTERNETORDER (INTERNETORDER_ID, DISTRIBUTIONPOINT_ID, STATUS) values (924961, 924961, 1)",
                    "insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, INTERNETORDER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID) "
                            + "values (924961, 924961, 924961, 924961, 924961)"}) {
                // Runs each insert in array order.
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        // The delete runs in a session of business unit 924961 on plant 924961, which is ended in
        // finally.
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(924961);
        bu.setPlant(new obvatia.bl.plant.Plant(924961));
        obvatia.bl.session.Session session = context.getBean(obvatia.bl.session.ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(bu);
        obvatia.bl.session.ServerSessionMgr.startNestedSession(session);
        try {
            context.getBean(ContractMgr.class).deleteStandardDeliveryLine(924961);
        } finally {
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
        }
        // The delivery line, the point's product line and the matching internet order line must
        // all be gone.
        assertEquals(List.of(0L, 0L, 0L), List.of(count("select count(*) from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = 924961"),
                count("select count(*) from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = 924961"),
                count("select count(*) from INTERNETORDERLINE where INTERNETORDERLINE_ID = 924961")));
    }

    /** A new standard delivery line saved with the standard delivery's lines keeps its amounts per day. */
    @Test
    void aNewStandardDeliveryLineIsSavedWithItsAmountsPerDay() throws Exception {
        // The standard delivery the new line belongs to.
        inTransaction(con -> con.createStatement().executeUpdate("insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER) values (4982001, 4982001, 1)"));
        // A new line with no ID, so saving it creates a row.
        obvatia.bl.customer.StandardDeliveryLine line = new obvatia.bl.customer.StandardDeliveryLine();
        line.setStandardDelivery(new obvatia.bl.customer.StandardDelivery(4982001));
        line.setDateActive(Date.valueOf("2020-01-01"));
        // Two days with amounts: day 1 with amount 4 and day 3 with amount 6.
        line.setAllAmounts(List.of(new obvatia.bl.AmountPerDay(1, 4), new obvatia.bl.AmountPerDay(3, 6)));
        context.getBean(ContractMgr.class).saveAllStandardDeliveryLines(List.of(line));
        // The subquery finds the line through its standard delivery, which works because the test
        // gives that delivery exactly one line. The ordering by DAYNUMBER makes the expected pairs
        // (1, 4) and then (3, 6).
        assertEquals(List.of(List.of(1L, 4L), List.of(3L, 6L)), inTransaction(con -> obvatia.dal.DbUtils.queryRows("select DAYNUMBER, AMOUNT from SDLAMOUNTPERDAY"
                + " where STANDARDDELIVERYLINE_ID = (select STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE where STANDARDDELIVERY_ID = 4982001) order by DAYNUMBER"))
                .stream().map(r -> List.of(obvatia.dal.DbUtils.asLong(r[0]), obvatia.dal.DbUtils.asLong(r[1]))).toList());
    }

    /** An edited number of transport articles of a standard delivery is saved, and loaded with it. */
    @Test
    void theEditedNumberOfTransportArticlesOfAStandardDeliveryIsSaved() throws Exception {
        // A new standard delivery for distribution point 4982002, sequence 1, with 2 transport
        // articles.
        obvatia.bl.customer.StandardDelivery sd = new obvatia.bl.customer.StandardDelivery();
        sd.setDistributionPoint(new obvatia.bl.customer.DistributionPoint(4982002));
        sd.setSequenceNumber((byte) 1);
        sd.setNumberOfTransportArticles((byte) 2);
        ContractMgr mgr = context.getBean(ContractMgr.class);
        // The ID returned by the add call is set on the object so that the update targets the new
        // row.
        sd.setID(mgr.addStandardDelivery(sd));
        // Changes the count from 2 to 5 before updating.
        sd.setNumberOfTransportArticles((byte) 5);
        mgr.updateStandardDelivery(sd, false, false, false);
        // A fresh object with only the ID, filled by PDStandardDelivery.loadInfo, so the 5 is read
        // back from the database and not from sd.
        obvatia.bl.customer.StandardDelivery loaded = new obvatia.bl.customer.StandardDelivery(sd.getID());
        inTransaction(con -> { context.getBean(obvatia.dal.customer.PDStandardDelivery.class).loadInfo(loaded); return null; });
        assertEquals(5, loaded.getNumberOfTransportArticles());
    }

    /** The product list grid selected by two customer conditions (search name and city) counts the customer's line. */
    @Test
    void theProductListSelectedBySearchNameAndCityCountsTheCustomersLine() throws Exception {
        // Full product data (group with activity, color, size, finishing), plus a customer with
        // search name SN4982, a visit address in CITY4982 and a currency, and one product list
        // line.
        inTransaction(con -> {
            for (String sql : new String[] {"insert into ACTIVITY (ACTIVITY_ID, CODE) values (4982003, 'A4982')",
                    "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (4982003, 'G4982', 4982003)",
                    "insert into COLOR (COLOR_ID, CODE) values (4982003, 'CO4982')",
                    "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, COLOR_ID) values (4982003, 'P4982', 4982003, 4982003)",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4982003, 'M4982')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4982003, 'F4982')",
                    "insert into CURRENCY (CURRENCY_ID, CODE) values (4982003, 'C82')",
                    "insert into ADDRESS (ADDRESS_ID, CITY) values (4982003, 'CITY4982')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, SEARCHNAME, VISITADDRESS_ID, CURRENCY_ID) values (4982003, 4982003, 'C4982', 'SN4982', 4982003, 4982003)",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE)"
                            + " values (4982003, 4982003, 4982003, 4982003, 4982003, date '2020-01-01', date '2099-12-31')"}) {
                // Runs each insert in array order.
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        SelectionCriteria sc = new SelectionCriteria();
        // Both conditions are added with the same operator and joining values, 1 and 9.
        sc.addCondition("searchName", 1, "SN4982", 9);
        sc.addCondition("City", 1, "CITY4982", 9);
        assertEquals(List.of(1L), productListsPerCustomer(4982003, sc, "")); // the grid's count of the selected lines
    }

    /** A page of the customer's product list grid is read with all columns (the line's fixed rent quantity counts its delivery lines without season or in a
     *  season of this week) and with columns hidden. */
    @Test
    void aPageOfTheProductListGridReadsTheCustomersLine() throws Exception {
        // The current week number. Season 4988001 is given this week, so its delivery line counts
        // whenever the test runs.
        int week = obvatia.util.ABSDateUtils.getWeekNumber(Date.valueOf(java.time.LocalDate.now()));
        inTransaction(con -> {
            // Three delivery lines of the customer's product list line, with fixed rent quantities
            // 3 (no season), 4 (this week's season) and 5 (a season whose only week is 0).
            for (String sql : new String[] {"insert into ACTIVITY (ACTIVITY_ID, CODE) values (4988000, 'A4988')",
                    "insert into PRODUCTGROUP (PRODUCTGROUP_ID, CODE, ACTIVITY_ID) values (4988000, 'G4988', 4988000)",
                    "insert into COLOR (COLOR_ID, CODE) values (4988000, 'CO4988')",
                    "insert into PRODUCT (PRODUCT_ID, CODE, PRODUCTGROUP_ID, COLOR_ID) values (4988000, 'P4988', 4988000, 4988000)",
                    "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) values (4988000, 'M4988')",
                    "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (4988000, 'F4988')",
                    "insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME) values (4988000, 4988000, 'C4988')",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE,"
                            + " BILLINGMETHOD, CHANGESPERWEEK) values (4988000, 4988000, 4988000, 4988000, 4988000, date '2020-01-01', date '2099-12-31', 1, 'N')",
                    "insert into SEASONWEEK (SEASON_ID, WEEKNUMBER) values (4988001, " + week + "), (4988002, 0)",
                    "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERCUSTOMER_ID, DATEACTIVE, DATEINACTIVE, FIXEDRENTQUANTITY, SEASON_ID) values "
                            + "(4988000, 4988000, date '2020-01-01', date '2099-12-31', 3, null), (4988001, 4988000, date '2020-01-01', date '2099-12-31', 4, 4988001), "
                            + "(4988002, 4988000, date '2020-01-01', date '2099-12-31', 5, 4988002)"}) {
                // Runs each insert in array order.
                con.createStatement().executeUpdate(sql);
            }
            return null;
        });
        for (String visibleColumns : new String[] {"", "1,2"}) { // all columns; only product code and description
            SelectionCriteria sc = new SelectionCriteria();
            // Selects the customer's lines with the same operator and joining values as the search
            // name test.
            sc.addCondition("customerId", 1, 4988000L, 9);
            // The row window makes the grid return lines rather than a count.
            sc.setBeginRow(1);
            sc.setEndRow(50);
            // The first, and in this data only, line of the page.
            obvatia.bl.customer.ProductListPerCustomer line = (obvatia.bl.customer.ProductListPerCustomer) productListsPerCustomer(4988000, sc, visibleColumns).get(0);
            // ID and product code are expected in both column modes.
            assertEquals(List.of(4988000L, "P4988"), List.of(line.getID(), line.getDTOProduct().getCode()));
            assertEquals(visibleColumns.isEmpty() ? 7 : 0, line.getFixedQuantity()); // 3 without season + 4 in this week's season
        }
    }

    /** The product list per customer grid's answer (ContractMgr.getAllProductListsPerCustomer) in a session of the business unit and plant of the ID, language 1. */
    private static List<?> productListsPerCustomer(long id, SelectionCriteria sc, String visibleColumns) throws Exception {
        // The business unit and its plant both use the given ID.
        obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(id);
        bu.setPlant(new obvatia.bl.plant.Plant(id));
        obvatia.bl.session.Session session = context.getBean(obvatia.bl.session.ServerSessionMgr.class).createDummySession(null);
        session.setBusinessUnit(bu);
        // Language 1 is the session's current language.
        session.setCurrentLanguage(new obvatia.bl.customer.Language(1));
        // Starts the session nested on this thread; it is ended in finally even when the grid call
        // throws.
        obvatia.bl.session.ServerSessionMgr.startNestedSession(session);
        try {
            // Returns the grid's answer as it comes: the lines when a row window is set, otherwise
            // the count list.
            return inTransaction(con -> context.getBean(ContractMgr.class).getAllProductListsPerCustomer(sc, visibleColumns));
        } finally {
            obvatia.bl.session.ServerSessionMgr.endNestedSession();
        }
    }

    /** A customer not delivered on the day asked of the route stop's scheme: the search ends (after two years) with the start date. */
    @Test
    void theNextDeliveryDateOfARouteStopForACustomerNotDeliveredThatDayEnds() throws Exception {
        inTransaction(con -> {
            // A delivery scheme with frequency 1, linked to route stop 5009001.
            con.createStatement().executeUpdate("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (5009001, 'W5009001', 1)");
            return con.createStatement().executeUpdate("insert into DELIVERYSCHEMESPERSTOP (DELIVERYSCHEMESPERSTOP_ID, ROUTESTOP_ID, DELIVERYSCHEME_ID) values (5009001, 5009001, 5009001)");
        });
        // The search starts from today.
        Date today = Date.valueOf(java.time.LocalDate.now());
        // Carries the answer, or the failure, from the search thread back to the test thread.
        java.util.concurrent.CompletableFuture<Long> next = new java.util.concurrent.CompletableFuture<>();
        // The search runs on its own thread so that the test can wait for it with a time limit
        // instead of blocking without end.
        Thread search = new Thread(() -> {
            // The new thread needs its own session, here the server session.
            obvatia.bl.session.ServerSessionMgr.startSession(context.getBean(obvatia.bl.session.ServerSessionMgr.class).getServerSession());
            try {
                // customer 5009001 has no delivery days
                next.complete(context.getBean(ContractMgr.class).getNextDeliveryDateForRouteStop(obvatia.util.ABSDateUtils.fromDateToLong(today), 5009001, 1, 5009001));
            } catch (Exception ex) {
                // Passes any exception on, so that next.get throws and the test fails with its
                // cause.
                next.completeExceptionally(ex);
            }
        });
        // A daemon thread, so a search that is still running does not keep the JVM alive after the
        // test.
        search.setDaemon(true);
        // Starts the search on the new thread.
        search.start();
        // The expected date is what getNextDayAfterDate gives for today and 1, converted to a long
        // the same way as the input. The get waits at most 60 seconds and then throws a timeout.
        assertEquals(obvatia.util.ABSDateUtils.fromDateToLong(obvatia.util.ABSDateUtils.getNextDayAfterDate(today, 1)),
                next.get(60, java.util.concurrent.TimeUnit.SECONDS));
    }

    /** Free-of-charge adjustments of a line, stored by their delegate: the dialog's new one ends the line's earlier one, which is found by its type with its quantity. */
    @Test
    void aNewFreeOfChargeAdjustmentEndsTheLinesEarlierOneWhichIsFoundByItsType() throws Exception {
        // The adjustments are created straight through their persistence delegate.
        obvatia.dal.customer.PDFreeOfChargeAdjustment pd = context.getBean(obvatia.dal.customer.PDFreeOfChargeAdjustment.class);
        obvatia.bl.customer.FreeOfChargeAdjustment[] fcas = new obvatia.bl.customer.FreeOfChargeAdjustment[2];
        for (int i = 0; i < 2; i++) {
            fcas[i] = new obvatia.bl.customer.FreeOfChargeAdjustment();
            fcas[i].setProductListPerDistributionPoint(new obvatia.bl.customer.ProductListPerDistributionPoint(5014010));
            fcas[i].setAdjustmentType(i + 1);
            fcas[i].setQuantity(5 - i);
            fcas[i].setAdjustmentDate(Date.valueOf(i == 0 ? "2025-01-01" : "2025-06-01"));
            // An effectively final copy is needed for the lambda.
            obvatia.bl.customer.FreeOfChargeAdjustment fca = fcas[i];
            // Each adjustment is created in its own transaction, which gives it its ID.
            inTransaction(con -> pd.create(fca));
        }
        ContractMgr contractMgr = context.getBean(ContractMgr.class);
        // Runs the follow-up actions for the second adjustment, as if it had just been created in
        // the dialog.
        contractMgr.actionsAfterCreateFromDialog(fcas[1]);
        // The first adjustment now expires on 2025-05-31, the day before the second one's date.
        assertEquals(1, count("select count(*) from FREEOFCHARGEADJUSTMENT where FREEOFCHARGEADJUSTMENT_ID = " + fcas[0].getID() + " and EXPIRATIONDATE = date '2025-05-31'"));
        obvatia.bl.customer.FreeOfChargeAdjustment found = inTransaction(con -> contractMgr.getFreeOfChargeAdjustment(1, 5014010, fcas[1].getID()));
        // The first adjustment's ID, with its quantity 5 unchanged.
        assertEquals(List.of(fcas[0].getID(), 5), List.of(found.getID(), found.getQuantity()));
    }

    /** The seasons of a customer's product list lines (ContractMgr.getSeasonsForPLPC) asked for with a size and finishing method are those of the lines of both. */
    @Test
    void theSeasonsOfTheProductListLinesAreThoseOfTheSizeAndFinishingMethod() throws Exception {
        // The inserts and the query share one transaction, so the query sees the uncommitted rows.
        List<?> seasons = inTransaction(con -> {
            con.createStatement().executeUpdate("insert into SEASON (SEASON_ID, CODE) values (5015200, 'S1'), (5015201, 'S2'), (5015202, 'S3')");
            // Three lines of one customer and product: 5015200 with size 5015210 and finishing
            // 5015220, 5015201 with size 5015211, and 5015202 with finishing 5015221.
            con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                    + " FINISHINGMETHOD_ID) values (5015200, 5015200, 5015200, 5015210, 5015220), (5015201, 5015200, 5015200, 5015211, 5015220),"
                    + " (5015202, 5015200, 5015200, 5015210, 5015221)");
            // Each line's delivery line has the season whose ID equals the line's ID.
            con.createStatement().executeUpdate("insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, PRODUCTLISTPERCUSTOMER_ID, SEASON_ID) values"
                    + " (5015200, 5015200, 5015200), (5015201, 5015201, 5015201), (5015202, 5015202, 5015202)");
            return context.getBean(ContractMgr.class).getSeasonsForPLPC(5015200, 5015200, 5015210, 5015220, false, true);
        });
        // So only season 5015200 is expected: 5015201 differs in size and 5015202 in finishing
        // method.
        assertEquals(List.of(5015200L), seasons.stream().map(s -> ((obvatia.bl.customer.Season) s).getID()).toList());
    }

    /** A customer discount (rent, wash, weight) saved by ContractMgr.saveAllCustomerDiscounts, then loaded, changed and saved again, keeps its discount list, product, size
     *  and finishing method. */
    @Test
    void aLoadedCustomerDiscountSavedAgainKeepsItsListProductSizeAndFinishingMethod() throws Exception {
        // Runs the same save, reload and save again check for three price types, each with its own
        // delegate and table.
        assertDiscountSavedAgainKeepsItsLinks(2, context.getBean(obvatia.dal.price.PDCustomerRentDiscount.class), "CUSTOMERRENTDISCOUNT");
        assertDiscountSavedAgainKeepsItsLinks(1, context.getBean(obvatia.dal.price.PDCustomerWashDiscount.class), "CUSTOMERWASHDISCOUNT");
        assertDiscountSavedAgainKeepsItsLinks(5, context.getBean(obvatia.dal.price.PDCustomerWeightDiscount.class), "CUSTOMERWEIGHTDISCOUNT");
    }

    /**
     * The table name also gives the ID column, as table plus "_ID".
     */
    private static void assertDiscountSavedAgainKeepsItsLinks(int priceType, obvatia.dal.PersistenceDelegate<obvatia.bl.price.GenericDiscount> pd, String table)
            throws Exception {
        ContractMgr contractMgr = context.getBean(ContractMgr.class);
        obvatia.bl.price.GenericDiscount line = new obvatia.bl.price.GenericDiscount();
        // Flag 'I' makes saveAllCustomerDiscounts insert the line.
        line.setDbFlag('I');
        line.setGeneralDiscountList(new obvatia.bl.price.GeneralDiscountList(5021001));
        line.setPercentage(10);
        line.setStartDate(Date.valueOf("2025-01-01"));
        line.setProduct(new obvatia.bl.product.Product(5021002));
        line.setSizeDefinition(new obvatia.bl.product.SizeDefinition(5021003));
        line.setFinishingMethod(new obvatia.bl.product.FinishingMethod(5021004));
        // The first save inserts the line and sets its ID, which the reload and the final query
        // use.
        contractMgr.saveAllCustomerDiscounts(priceType, List.of(line));
        // A fresh object with only the ID, loaded through the type's own delegate.
        obvatia.bl.price.GenericDiscount loaded = new obvatia.bl.price.GenericDiscount(line.getID());
        inTransaction(con -> { pd.load(loaded); return null; });
        // Changes only the percentage and flags the line 'U' for an update.
        loaded.setPercentage(15);
        loaded.setDbFlag('U');
        contractMgr.saveAllCustomerDiscounts(priceType, List.of(loaded));
        // Reads the stored row straight from the type's table by its ID.
        Object[] row = inTransaction(con -> obvatia.dal.DbUtils.queryRows("select DISCOUNT, GENERALDISCOUNTLIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID from "
                + table + " where " + table + "_ID = ?", line.getID()).get(0));
        // Every column is compared as a long: the updated percentage 15, then the discount list,
        // product, size and finishing method as first saved.
        assertEquals(List.of(15L, 5021001L, 5021002L, 5021003L, 5021004L), java.util.Arrays.stream(row).map(obvatia.dal.DbUtils::asLong).toList());
    }
}
