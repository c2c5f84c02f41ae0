/*
 * Checks that adding a customer's product list to a contract creates a contract product together
 * with a link to the list entry, and that the link lookup marks a list entry starting later than
 * today as future. Each test first seeds rows with plain SQL inside inTransaction, under ids used
 * by no other test. It then calls a bean taken from the test base's context. It checks the outcome
 * either by counting rows again or by reading the returned DTO.
 */
package obvatia.bl.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dto.contract.DTOPLPCForLinkingToContract;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Adding the products of a customer's product list to a contract (ContractMgr.processAddProductsToContract). */
class ProcessAddPLPCToContractTest extends AbsServerTestBase {

    /**
     * Builds the smallest chain the add needs: a contract, a customer tied to it through
     * CONTRACTCUSTOMER, the product, size definition and finishing method, and one product list
     * row that points at all of them.
     */
    @Test
    void productOfTheListBecomesAContractProductLinkedForAContractCustomer() throws Exception {
        inTransaction(con -> {
            // The contract runs from 2020-01-01 to 2099-12-31, so any run date before 2100 falls
            // inside its period.
            con.createStatement().executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, STARTDATE, ENDDATE) values (500401, 'K500401', date '2020-01-01', "
                    + "date '2099-12-31')");
            con.createStatement().executeUpdate("insert into CUSTOMER (CUSTOMER_ID, CUSTOMERNUMBER, NAME, ACTIVE) values (500401, 500401, 'Contract customer', 'Y')");
            // Without this CONTRACTCUSTOMER row the customer is not a customer of contract 500401,
            // and the test name rests on that link.
            con.createStatement().executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE) values "
                    + "(500401, 500401, 500401, date '2020-01-01')");
            con.createStatement().executeUpdate("insert into PRODUCT (PRODUCT_ID, CODE, ACTIVE) values (500401, 'P500401', 'Y')");
            con.createStatement().executeUpdate("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, ACTIVE) values (500401, 'S500401', 'Y')");
            con.createStatement().executeUpdate("insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE) values (500401, 'F500401')");
            // The list entry's active period matches the contract's, and its four foreign keys all
            // use 500401, so the contract product counted below must come from this entry.
            return con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, "
                    + "SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, BILLINGMETHOD) values (500401, 500401, 500401, 500401, 500401, "
                    + "date '2020-01-01', date '2099-12-31', 1)");
        });
        // The contract handed to the manager is filled by PDContract.loadInfo from the seeded row,
        // not just built from its id.
        Contract contract = inTransaction(con -> {
            Contract loaded = new Contract(500401);
            context.getBean(obvatia.dal.contract.PDContract.class).loadInfo(loaded);
            return loaded;
        });
        // Runs outside inTransaction, and the counts below are read afterwards in separate
        // queries; the list of ids holds only entry 500401.
        context.getBean(ContractMgr.class).processAddProductsToContract(new CallbackObject("plpc-500401"), contract, false, 1, List.of(500401L), true);

        // Expecting exactly 1 rather than at least 1 means a second contract product for the same
        // contract, product and size would fail the test.
        assertEquals(1, count("select count(*) from CONTRACTPRODUCT where CONTRACT_ID = 500401 and PRODUCT_ID = 500401 and SIZEDEFINITION_ID = 500401"));
        assertEquals(1, count("select count(*) from CONTRACTPRODUCTPLPC where PRODUCTLISTPERCUSTOMER_ID = 500401"));
    }

    /** A product list entry that starts after today is found for linking to the contract, as a future one. */
    @Test
    void aProductListEntryStartingAfterTodayIsFoundAsFuture() throws Exception {
        // DATEACTIVE 2098-01-01 lies after today for any run before 2098, which makes this entry a
        // future one rather than an active one.
        inTransaction(con -> con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, "
                + "PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DATEACTIVE, DATEINACTIVE, BILLINGMETHOD) values (5003010, 5003010, 5003010, "
                + "5003010, 5003010, date '2098-01-01', date '2099-12-31', 1)"));
        // The in-memory entry carries the same ids and billing method 1 as the stored row, so the
        // lookup can match it.
        ProductListPerCustomer plpc = new ProductListPerCustomer(5003010);
        plpc.setCustomer(new Customer(5003010));
        plpc.setProduct(new Product(5003010));
        plpc.setSizeDefinition(new SizeDefinition(5003010));
        plpc.setFinishingMethod(new FinishingMethod(5003010));
        plpc.setBillingMethod(1);
        DTOPLPCForLinkingToContract found = inTransaction(con -> context.getBean(PDContractProductPLPC.class)
                .getActiveOrFuturePLPCForLinkingToContract(plpc, 5003010, false));
        assertEquals(5003010L, found.getID());
        // True because the matched row starts in 2098, later than today.
        assertEquals(true, found.getFuturePlpc());
    }
}
