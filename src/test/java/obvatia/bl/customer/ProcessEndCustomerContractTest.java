/*
 * Checks how CustomerMgr.processEndCustomerContract ends a customer's part in contract 500100,
 * depending on whether the customer has already started. A shared setup inserts the contract-level
 * price list, purchase order and product, and links both test customers to that purchase order.
 * The contractCustomer helper then adds each customer's own rows and loads the ContractCustomer
 * that the manager receives. A customer that started a year ago keeps its row and is ended on a
 * date ten days ahead. A customer that starts in five days is removed together with its rows.
 */
package obvatia.bl.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractCustomer;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** Ending a customer's part in a contract (CustomerMgr.processEndCustomerContract). */
class ProcessEndCustomerContractTest extends AbsServerTestBase {

    /**
     * Inserts one customer's rows in contract 500100 and returns them loaded as a
     * ContractCustomer. The contract customer, its price list per customer and its product list
     * per customer all use the same ID, so each assertion can find every row by that one number.
     * The product list is linked to contract product 500100, and ending the customer must remove
     * that link.
     */
    private static ContractCustomer contractCustomer(long id, long customerID, LocalDate start) throws Exception {
        return inTransaction(con -> {
            con.createStatement().executeUpdate("insert into CONTRACTCUSTOMER (CONTRACTCUSTOMER_ID, CONTRACT_ID, CUSTOMER_LINK_ID, STARTDATE) values ("
                    + id + ", 500100, " + customerID + ", date '" + start + "')");
            // The price list runs from the customer's start to 2099-12-31, so any change to
            // DATEINACTIVE comes from ending the customer.
            con.createStatement().executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, GENERALPRICELIST_ID, PRICETYPE, "
                    + "PRIORITY, DATEACTIVE, DATEINACTIVE) values (" + id + ", " + customerID + ", 500100, 1, 1, date '" + start + "', date '2099-12-31')");
            con.createStatement().executeUpdate("insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID) values (" + id + ", " + customerID + ")");
            con.createStatement().executeUpdate("insert into CONTRACTPRODUCTPLPC (CONTRACTPRODUCT_ID, PRODUCTLISTPERCUSTOMER_ID) values (500100, " + id + ")");
            ContractCustomer cc = new ContractCustomer(id);
            // loadInfo fills the object from the rows just inserted, inside the same transaction,
            // so the manager sees the contract customer as stored.
            context.getBean(PDContractCustomer.class).loadInfo(cc);
            return cc;
        });
    }

    @Test
    void runningContractIsEndedAndFutureOneRemoved() throws Exception {
        inTransaction(con -> {
            // These contract-level rows are shared by both customers. CONTRACTPOCUSTOMER links
            // 500101 and 500104 to the purchase order before their CONTRACTCUSTOMER rows exist,
            // and the helper adds those rows later.
            con.createStatement().executeUpdate("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY) "
                    + "values (500100, 500100, 500100, 1, 1)");
            con.createStatement().executeUpdate("insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, STARTDATE) values (500100, 500100, "
                    + "date '2020-01-01')");
            con.createStatement().executeUpdate("insert into CONTRACTPOCUSTOMER (CONTRACTPURCHASEORDER_ID, CONTRACTCUSTOMER_ID) values (500100, 500101), "
                    + "(500100, 500104)");
            return con.createStatement().executeUpdate("insert into CONTRACTPRODUCT (CONTRACTPRODUCT_ID, CONTRACT_ID) values (500100, 500100)");
        });
        // A date ten days ahead lies after the running customer's start, a year ago, and also
        // after the future customer's start, five days ahead. The only difference between the two
        // cases is therefore whether the customer has started yet.
        LocalDate end = LocalDate.now().plusDays(10);
        CustomerMgr customerMgr = context.getBean(CustomerMgr.class);

        // started: the end date is set, the customer's price lists of the contract end then, the lost reason is kept
        ContractCustomer running = contractCustomer(500101, 500101, LocalDate.now().minusYears(1));
        customerMgr.processEndCustomerContract(new CallbackObject("end-500101"), running, ABSDateUtils.fromDateToLong(Date.valueOf(end)),
                new Competitor(500102), new GainLostReason(500103));
        assertEquals(1, count("select count(*) from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 500101 and ENDDATE = date '" + end + "'"));
        assertEquals(1, count("select count(*) from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 500101 and DATEINACTIVE = date '" + end + "'"));
        assertEquals(1, count("select count(*) from CONTRACTCUSTOMERGAINLOSS where CONTRACTCUSTOMER_ID = 500101 and LOSTCOMPETITOR_ID = 500102 "
                + "and LOSTREASON_ID = 500103"));
        // The product list link of an ended customer is deleted even though its contract customer
        // row stays.
        assertEquals(0, count("select count(*) from CONTRACTPRODUCTPLPC where PRODUCTLISTPERCUSTOMER_ID = 500101"));
        // the contract's purchase order ends for the customer on the same date
        assertEquals(1, count("select count(*) from CONTRACTPOCUSTOMER where CONTRACTPURCHASEORDER_ID = 500100 and CONTRACTCUSTOMER_ID = 500101 "
                + "and ENDDATECONTRACTPOCUSTOMER = date '" + end + "'"));

        // starting later and not installed: the customer leaves the contract with its price lists
        ContractCustomer future = contractCustomer(500104, 500104, LocalDate.now().plusDays(5));
        // No competitor or lost reason is passed for a customer that has not started, and the test
        // checks no gain/loss row for it.
        customerMgr.processEndCustomerContract(new CallbackObject("end-500104"), future, ABSDateUtils.fromDateToLong(Date.valueOf(end)), null, null);
        assertEquals(0, count("select count(*) from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = 500104"));
        assertEquals(0, count("select count(*) from PRICELISTPERCUSTOMER where PRICELISTPERCUSTOMER_ID = 500104"));
        assertEquals(0, count("select count(*) from CONTRACTPOCUSTOMER where CONTRACTCUSTOMER_ID = 500104"));
    }
}
