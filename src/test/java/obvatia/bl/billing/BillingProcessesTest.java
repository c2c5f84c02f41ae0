/*
 * Tests the billing steps that follow invoice generation: finalization, crediting, credit line
 * checks, the accept giro reference, down payment overlaps, a refused web card payment, special
 * charges on manual invoices and a customer's tax and turnover group definitions. Fixtures come
 * from InvoiceJobGeneratorTest: createRentCustomer writes a plant, business unit and rent customer
 * under one ID, and generatedInvoice adds country, address and line type rows before running a
 * generation job. Calls into BillingMgr that need a current business unit go through
 * asBusinessUnit, which wraps them in a nested dummy session, while direct reads and inserts run
 * through inTransaction. Each test uses its own ID, so its rows stay apart from the other tests'
 * rows.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dto.invgen.CreditIHinstallDateLoggingDTO;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/** The billing jobs after the generation: finalization, credit, web card payment, as BillingMgr starts them. */
public class BillingProcessesTest extends AbsServerTestBase {

    /** The rent customer of the ID with its generated (not finalized) invoice; returns the invoice's ID. */
    public static long generatedInvoice(long id) throws Exception {
        // Must come first: every row written below refers to the plant, currency or customer that
        // this call creates under the same ID.
        InvoiceJobGeneratorTest.createRentCustomer(id);
        // The keys id + 1000 and id + 2000 keep the two plant line type rows apart from each other
        // and from rows keyed by the bare ID; for 650001 they are 651001 and 652001.
        inTransaction(con -> {
            // the invoice line types of the plant, as its configuration sets them
            DbUtils.update("insert into PLANTINVOICELINETYPE (PLANTINVOICELINETYPE_ID, PLANT_ID, INVOICELINETYPE_ID) values (? + 1000, ?, 1), (? + 2000, ?, 18)", id, id, id, id);
            // Inserted only when no invoice status with code '2' exists yet, so every test calling
            // this helper can share one database; the first test expects this row's ID, 650900, on
            // its invoice.
            DbUtils.update("insert into STATUS (STATUS_ID, CODE, FACTORYDESCRIPTION, STATUSTYPE) select 650900, '2', 'Final', 'IN' from DUAL"
                    + " where not exists (select 1 from STATUS where STATUSTYPE = 'IN' and CODE = '2')");
            // In SQL, 'C' || ? concatenates, giving the code C650001 for ID 650001; the default
            // currency is the one createRentCustomer inserted under the same ID.
            DbUtils.update("insert into COUNTRY (COUNTRY_ID, CODE, DEFAULTCURRENCY_ID) values (?, 'C' || ?, ?)", id, id, id);
            // The plant gets this country and the customer a visit address, both in place before
            // the generation job runs.
            DbUtils.update("update PLANT set COUNTRY_ID = ? where PLANT_ID = ?", id, id);
            DbUtils.update("insert into ADDRESS (ADDRESS_ID, STREET, CITY) values (?, 'Main street 1', 'Town')", id);
            DbUtils.update("update CUSTOMER set VISITADDRESS_ID = ? where CUSTOMER_ID = ?", id, id);
            return null;
        });
        // Runs a generation job of the customer's business unit for today, in a session of that
        // unit.
        InvoiceJobGeneratorTest.runGenerationJob(id);
        // max picks the highest header ID among the invoices whose delivery customer link is this
        // customer.
        return AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select max(INVOICEHEADER_ID) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ?", id));
    }

    /** Runs the work in a session of the business unit of the ID, as a client of that unit calls the server. */
    public static <T> T asBusinessUnit(long id, Callable<T> work) throws Exception {
        // The unit is loaded with its plant and the plant's language, and the dummy session is
        // created for that plant.
        BusinessUnit bu = InvoiceJobGeneratorTest.loadBusinessUnit(id);
        Session ds = context.getBean(ServerSessionMgr.class).createDummySession(bu.getPlant());
        // The nested session is started before the business unit is set on it, and both happen
        // before the work is called.
        ServerSessionMgr.startNestedSession(ds);
        try {
            ds.setBusinessUnit(bu);
            return work.call();
        } finally {
            // In finally, so the nested session ends even when the work throws, and a failing test
            // does not leave it open for the next call.
            ServerSessionMgr.endNestedSession();
        }
    }

    static InvoiceHeader invoice(long invoiceID) throws Exception {
        // Reads the invoice the way printing loads it, each call in a transaction of its own.
        return inTransaction(con -> context.getBean(PDInvoiceHeader.class).getInvoiceInfoForPrinting(invoiceID, -1));
    }

    @Test
    void theJobRunFinalizesItsInvoicesAndAFinalizedInvoiceIsNotFinalizedAgain() throws Exception {
        // The rent customer is invoiced 25.00: 10 mats in circulation at 2.50 each, the 2 samples
        // free.
        long invoiceID = generatedInvoice(650001);
        InvoiceHeader ih = invoice(invoiceID);
        assertTrue(ih.getInvoiceNumber() > 0);
        // 650900 is the 'Final' invoice status that generatedInvoice inserts.
        assertEquals(650900L, AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select STATUS_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceID)));
        assertEquals(25.0, ih.getPreBilledAmount(), 0.001);
        // Finalizing an invoice that is already final returns no invoices, and the next check
        // shows its number stays the same.
        List<InvoiceHeader> again = asBusinessUnit(650001, () -> context.getBean(BillingMgr.class).finalizeInvoice(ih));
        assertTrue(again.isEmpty());
        assertEquals(ih.getInvoiceNumber(), invoice(invoiceID).getInvoiceNumber());
    }

    @Test
    void aCreditInvoiceCreditsAllLinesOfTheOriginal() throws Exception {
        long invoiceID = generatedInvoice(650002);
        // The manual credit gets the original invoice, two text lines and null as its last
        // argument; afterwards the original's credited value reads 3.
        CreditIHinstallDateLoggingDTO credit = asBusinessUnit(650002,
                () -> context.getBean(BillingMgr.class).addManualCreditInvoiceHeader(invoice(invoiceID), List.of("credited", "returned"), null));
        assertTrue(credit != null);
        assertEquals(3, invoice(invoiceID).getCredited());
        List<Object[]> lines = InvoiceJobGeneratorTest.invoiceLines(650002);
        // Both lines are rent lines, so invoiceLines orders them by amount: the credit line's
        // -25.00 comes before the original's 25.00.
        assertEquals(List.of(-25.0, 25.0), lines.stream().map(l -> DbUtils.asDouble(l[2])).toList());
    }

    /** A generated line stores its credit line ID as 0: no credit invoice credits it yet. */
    @Test
    void aGeneratedInvoiceLineIsNotCredited() throws Exception {
        long invoiceID = generatedInvoice(4980001);
        // The lowest line ID among the invoice's lines, one of the lines the generation wrote.
        long lineID = AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select min(INVOICELINE_ID) from INVOICELINE where INVOICEHEADER_ID = ?", invoiceID));
        BillingMgr billing = context.getBean(BillingMgr.class);
        assertFalse(asBusinessUnit(4980001, () -> billing.isInvoiceLineCredited(lineID)));
        // Called with true as the second argument; the invoice as a whole reports no credited line
        // either.
        assertFalse(asBusinessUnit(4980001, () -> billing.hasCreditedInvoiceLines(invoiceID, true)));
    }

    @Test
    void theAcceptGiroReferenceOfAnInvoiceNumberWithoutRemainderHasCheckDigitZero() throws Exception {
        long id = 4957303; // its weighted digit sum (weights 2 to 7 from the right) is 154, 14 times 11
        // The header row must exist before fillAcceptGiroFields runs, since the assertion reads
        // the reference back from the table, not from ih.
        inTransaction(con -> DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICENUMBER) values (?, ?)", id, id));
        InvoiceHeader ih = new InvoiceHeader(id);
        ih.setInvoiceNumber(id);
        inTransaction(con -> {
            context.getBean(AcceptGiroReferenceProcedures.class).fillAcceptGiroFields(null, ih, 1, null, null);
            return null;
        });
        // The expected reference is a 0 check digit followed by the invoice number, eight
        // characters in all.
        assertEquals("04957303", AbsServerTestBase.<String>inTransaction(con -> (String) DbUtils.queryRows("select ACCEPTGIROREFERENCE from INVOICEHEADER where INVOICEHEADER_ID = ?", id).get(0)[0]));
    }

    /** The overlap check of a down payment without an end date (BillingMgr): it overlaps a running open one, not one that ended before it starts. */
    @Test
    void aDownPaymentWithoutEndDateIsCheckedForOverlaps() throws Exception {
        // Customer 4981011's down payment runs open-ended from 2030-01-01; customer 4981012's ends
        // on 2030-03-31.
        inTransaction(con -> DbUtils.update("insert into CUSTOMERDOWNPAYMENT (CUSTOMERDOWNPAYMENT_ID, CUSTOMER_ID, STARTDATE, ENDDATE) values "
                + "(4981011, 4981011, date '2030-01-01', null), (4981012, 4981012, date '2030-01-01', date '2030-03-31')"));
        BillingMgr billingMgr = context.getBean(BillingMgr.class);
        // 20300601 is 2030-06-01 in yyyymmdd form; it falls inside the open-ended period of
        // 4981011, so an overlap is found.
        assertTrue(AbsServerTestBase.<Boolean>inTransaction(con -> billingMgr.existsCustomerDownPaymentOverlap(0, 4981011, 0, 20300601L, 0L)));
        // The same date lies after 4981012's period ended on 2030-03-31, so no overlap is found.
        assertEquals(false, AbsServerTestBase.<Boolean>inTransaction(con -> billingMgr.existsCustomerDownPaymentOverlap(0, 4981012, 0, 20300601L, 0L)));
    }

    @Test
    void aDeclinedWebCardPaymentIsLoggedAndBooksNothing() throws Exception {
        long id = 650003;
        InvoiceJobGeneratorTest.createRentCustomer(id);
        // Merchant ID, user name and password are written encrypted by ABSCripto.encryptPassword.
        inTransaction(con -> {
            // the gateway of the plant: no CardConnect server here, the call is refused
            DbUtils.update("insert into PLANTPAYMENTCREDENTIALS (PLANT_ID, MERCHANTID, URL, USERNAME, PASSWORD) values (?, ?, 'http://localhost:1', ?, ?)", id, obvatia.util.ABSCripto.encryptPassword("M1"),
                    obvatia.util.ABSCripto.encryptPassword("u"), obvatia.util.ABSCripto.encryptPassword("p"));
            return null;
        });
        Customer customer = new Customer(id);
        inTransaction(con -> {
            // The customer and its currency are loaded from the rows createRentCustomer wrote,
            // before the customer is passed to the payment.
            context.getBean(PDCustomer.class).loadInfo(customer);
            context.getBean(PDCurrency.class).loadInfo(customer.getCurrency());
            return null;
        });
        DTOCardPaymentRequest request = new DTOCardPaymentRequest();
        request.setCustomerID(id);
        request.setWebUserID(id);
        request.setWebUserName("web");
        request.setPayByType("2");
        request.setPaidAmount(25);
        ARTransaction open = new ARTransaction(id);
        open.setInvoiceNumber(id);
        // One open AR transaction carrying the ID as its invoice number, paid 25.00 with pay-by
        // type "2".
        request.setArTransactions(List.of(open));
        DTOPaymentInfo info = asBusinessUnit(id, () -> context.getBean(BillingMgr.class).proceedToPaymentCardConnectFromWeb(request, customer));
        // The refused gateway call gives status 0 and a message that starts with "Exception:".
        assertEquals(0, info.getStatus());
        assertTrue(info.getMessage().startsWith("Exception:"));
        // The log's CUSTOMER column is compared with the ID as text, hence String.valueOf; there
        // is one log row, but no payment session and no AR transaction.
        assertEquals(1L, AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select count(*) from WEBSERVICELOG where CUSTOMER = ?", String.valueOf(id))));
        assertEquals(0L, AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select count(*) from WEBPORTALPAYMENTSESSION where CUSTOMER_ID = ?", id)));
        assertEquals(0L, AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select count(*) from ARTRANSACTION where BILLTOCUSTOMERLINK_ID = ?", id)));
    }

    /** A manual invoice with a product line gets the customer's percentage special charge as a special charge line (type 16), as generated invoices do. */
    @Test
    void aManualInvoiceGetsTheCustomersPercentageSpecialChargeAsASpecialChargeLine() throws Exception {
        long id = 5000001;
        InvoiceJobGeneratorTest.createRentCustomer(id);
        inTransaction(con -> {
            // merge keeps line type 16 in place whether or not another test already wrote it.
            DbUtils.update("merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (16, 'SPECIAL', 'Special charge', 16, 'N')");
            // The plant offers line types 1 and 16, under the keys id + 200 and id + 216.
            DbUtils.update("insert into PLANTINVOICELINETYPE (PLANTINVOICELINETYPE_ID, PLANT_ID, INVOICELINETYPE_ID) values (? + 200, ?, 1), (? + 216, ?, 16)", id, id, id, id);
            // FIXEDAMOUNT 'N' with NEWPERCENTAGE 10 gives a 10 % charge, which the customer gets
            // through the CUSTOMERSPECIALCHARGE row.
            DbUtils.update("insert into SPECIALCHARGE (SPECIALCHARGE_ID, CODE, DESCRIPTION, FIXEDAMOUNT, NEWPERCENTAGE) values (?, 'SP', 'Fuel', 'N', 10)", id);
            return DbUtils.update("insert into CUSTOMERSPECIALCHARGE (SPECIALCHARGE_ID, CUSTOMER_ID) values (?, ?)", id, id);
        });
        InvoiceHeader ih = new InvoiceHeader();
        ih.setCustomer(new Customer(id));
        ih.setDebtor(new Debtor(id));
        inTransaction(con -> {
            context.getBean(PDCustomer.class).loadInfo(ih.getCustomer());
            context.getBean(PDCustomer.class).loadInfo(ih.getDebtor());
            // The debtor is the same customer row, and its billing info is the row
            // createRentCustomer inserted under the same ID.
            ih.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(id));
            context.getBean(PDCustomerBillingInfo.class).loadInfo(ih.getDebtor().getCustomerBillingInfo());
            return null;
        });
        InvoiceLineProduct line = new InvoiceLineProduct();
        line.setInvoiceHeader(ih);
        line.setInvoiceLineType(new InvoiceLineType(1));
        line.getInvoiceLineType().setType(1);
        line.setCode("MAT");
        line.setBilledQty(4);
        line.setPrice(2.5);
        // The amount equals quantity times price: 4 × 2.50 = 10.00, so 10 % of it is 1.00.
        line.setAmount(10);
        ih.setInvoiceLines(List.of(line));
        BusinessUnit bu = InvoiceJobGeneratorTest.loadBusinessUnit(id);
        // The query below reads ih.getID() after this call, so the header is expected to carry its
        // new ID by then.
        asBusinessUnit(id, () -> context.getBean(BillingMgr.class).addManualInvoiceHeader(ih, false, true, bu));
        // 10 % of the product line
        assertEquals(List.of(List.of(1L, 10.0), List.of(16L, 1.0)), AbsServerTestBase.<List<Object[]>>inTransaction(con -> DbUtils.queryRows(
                "select INVOICELINETYPE_ID, AMOUNT from INVOICELINE where INVOICEHEADER_ID = ? order by INVOICELINETYPE_ID", ih.getID())).stream()
                .map(l -> List.of(DbUtils.asLong(l[0]), DbUtils.asDouble(l[1]))).toList());
    }

    /**
     * A customer's tax and turnover group of an invoice line type (storeCustomerInvLineTypeTaxTurnoverDef) are stored for the customer and line type,
     * come back with the definition, which stored back unchanged keeps its tax, and the turnover group is deleted by them.
     */
    @Test
    void aCustomersTaxAndTurnoverGroupOfAnInvoiceLineTypeAreStoredComeBackAndAreDeletedByThem() throws Exception {
        // The customer and line type 5020001 get tax 5020002 and turnover group 5020003; the group
        // is flagged 'I', to be inserted.
        CustomerInvLineTypeTaxTurnoverDef def = new CustomerInvLineTypeTaxTurnoverDef();
        def.setCustomer(new Customer(5020001));
        def.setInvLineType(new InvoiceLineType(5020001));
        def.setTax(new obvatia.bl.customer.CustomerInvLineTypeTaxDef());
        def.getTax().setCustomer(def.getCustomer());
        def.getTax().setInvLineType(def.getInvLineType());
        def.getTax().setTaxID(5020002);
        obvatia.bl.customer.CustomerInvLineTypeTogDef tg = new obvatia.bl.customer.CustomerInvLineTypeTogDef();
        tg.setCustomer(def.getCustomer());
        tg.setInvLineType(def.getInvLineType());
        tg.setTurnoverGroup(new TurnoverGroup(5020003));
        tg.setDbFlag('I');
        def.setTurnovergroups(List.of(tg));
        BillingMgr billingMgr = context.getBean(BillingMgr.class);
        billingMgr.storeCustomerInvLineTypeTaxTurnoverDef(def);
        assertEquals(1, count("select count(*) from CUSTOMERINVLINETYPETOGDEF where CUSTOMER_ID = 5020001 and INVOICELINETYPE_ID = 5020001 and TURNOVERGROUP_ID = 5020003"));
        List<CustomerInvLineTypeTaxTurnoverDef> loaded = AbsServerTestBase.<List<CustomerInvLineTypeTaxTurnoverDef>>inTransaction(con -> billingMgr.getCustomerInvLineTypeTaxTurnoverDef(5020001, 5020001));
        assertEquals(1, loaded.size());
        assertEquals(5020002, loaded.get(0).getTax().getTaxID());
        assertEquals(5020003, ((obvatia.bl.customer.CustomerInvLineTypeTogDef) loaded.get(0).getTurnovergroups().get(0)).getTurnoverGroup().getID());
        // Storing the loaded definition unchanged must leave exactly one tax row, as the next
        // count checks.
        billingMgr.storeCustomerInvLineTypeTaxTurnoverDef(loaded.get(0));
        assertEquals(1, count("select count(*) from CUSTOMERINVLINETYPETAXDEF where CUSTOMER_ID = 5020001 and INVLINETYPE_ID = 5020001 and TAX_ID = 5020002"));
        // The same turnover group object, now flagged 'D' and stored through the original
        // definition, has its row removed.
        tg.setDbFlag('D');
        billingMgr.storeCustomerInvLineTypeTaxTurnoverDef(def);
        assertEquals(0, count("select count(*) from CUSTOMERINVLINETYPETOGDEF where TURNOVERGROUP_ID = 5020003"));
    }
}
