/*
 * Tests the direct invoicing of a route control. The visited customer's invoice for the driving
 * date is built by RCInvoicesProcessing inside a session of the business unit's plant. Each test
 * starts from createRentCustomer's rent customer and adds a route, route control and stop under
 * the same ID, plus the charges it checks. The charges include repairs, swing stock, leases,
 * garments rented per wearer, lost garments and cash delay charges. A separate test runs the route
 * finalization process 181 on a late note, once with and once without the business unit's number
 * sequence. The expected amounts follow from the prices and quantities the setup inserts.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.AbsServerTestBase;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;

import java.sql.Date;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The direct invoices of a driven route: each visited customer's invoice of the driving date, with its rent (of garments per wearer), repairs, lost garments, leases and swing stock. */
class RCInvoicesProcessingTest extends obvatia.bl.delivery.DeliveryTestData {

    @Test
    void aVisitedCustomerIsInvoicedItsRentRepairsLossesLeasesAndSwingStock() throws Exception {
        // The ID is the route, route control, stop, customer and row ID of almost every inserted
        // row. Only # + 1, # + 2, # + 100 and # + 200 tell rows of the same table apart.
        long id = 600002;
        InvoiceJobGeneratorTest.createRentCustomer(id);
        Date today = Date.valueOf(LocalDate.now());
        inTransaction(con -> {
            // Statements containing ? are bound to today, as the loop below shows. That sets the
            // driving date, the repair date and the status quo date to the day of the run.
            for (String sql : new String[] {
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (8, 'REPAIR', 'Repair', 8, 'Y')",
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (29, 'STOCK', 'Swing stock', 29, 'Y')",
                    // the business unit's consignment number series, as the plant configuration creates it (PlantMgr.createSequenceAndUpdateBU)
                    "create sequence SEQ_CONSIGNMENT_BU#",
                    "insert into ROUTE (ROUTE_ID, CODE, DESCRIPTION, PLANT_ID) values (#, 'R#', 'Route', #)",
                    "insert into ROUTECONTROL (ROUTECONTROL_ID, CODE, DRIVINGDATE, ROUTE_ID, PLANT_ID) values (#, 'RC#', ?, #, #)",
                    "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, ACTIVE, DATEACTIVE) values (#, #, #, 1, 'Y', DATE '2020-01-01')",
                    "insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (#, #, #, #, 1, 0)",
                    // 2 repairs of 10 minutes at 3.00 plus 0.10 a minute
                    "insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE) values (#, 'RT#', 'Y')",
                    "insert into REPAIRHISTORY (REPAIRHISTORY_ID, CUSTOMER_LINK_ID, PRODUCT_ID, REPAIRTYPE_ID, QUANTITY, MINUTES, REPAIRDATE) values (#, #, #, #, 2, 10, ?)",
                    "insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (# + 100, 'REP#', 'Repairs', 6, 'Y')",
                    "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, CUSTOMER_LINK_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY,"
                            + " DATEACTIVE) values (# + 100, #, #, # + 100, 6, 1, DATE '2020-01-01')",
                    "insert into GENERALREPAIRPRICE (GENERALREPAIRPRICE_ID, GENERALPRICELIST_ID, REPAIRTYPE_ID, PRICE, PRICEPERMINUTE, STARTDATE)"
                            + " values (#, # + 100, #, 3, 0.1, DATE '2020-01-01')",
                    // 3 mats of swing stock at the rent price
                    "insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, INVOICEBUSINESSUNIT_ID, STATUSQUODATE) values (#, #, ?)",
                    "insert into SQSTOCKCHARGE (SQSTOCKCHARGE_ID, STATUSQUOHEADER_ID, CUSTOMER_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITY)"
                            + " values (#, #, #, #, #, 3)",
                    // a lease line of 2 leased items at 4.00
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (23, 'LEASE', 'Lease', 23, 'Y')",
                    "insert into SQLEASE (SQLEASE_ID, STATUSQUOHEADER_ID, CUSTOMER_LINK_ID, PRICE) values (#, #, #, 4)",
                    "insert into SQLEASEDETAIL (SQLEASE_ID, UNIQUEITEM_LINK_ID) values (#, # + 1), (#, # + 2)",
                    // garments rented per wearer at 1.50: a wearer entitled to 5, 1 of them free (and 5 in circulation)
                    "insert into PRODUCT (PRODUCT_ID, CODE, SHORTDESCRIPTION, TYPEOFMERCHANDISE, ACTIVE) values (# + 1, 'JAC#', 'Jacket', 2, 'Y')",
                    "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,"
                            + " BILLINGMETHOD, DATEACTIVE, CUSTOMCODE, CUSTOMDESCRIPTION) values (# + 1, #, # + 1, #, #, 1, DATE '2020-01-01', 'JAC#', 'Jacket')",
                    "insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, PRICE, STARTDATE) values (# + 1, #, # + 1, 1.5, DATE '2020-01-01')",
                    "insert into PRODUCTLISTPERDISTRIBPOINT (PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID,"
                            + " FINISHINGMETHOD_ID, PRODUCTLISTPERCUSTOMER_ID) values (# + 1, #, # + 1, #, #, # + 1)",
                    "insert into RENTALQTYADJUSTMENT (RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, ORIGIN, SAMPLEITEM)"
                            + " values (# + 1, # + 1, DATE '2020-01-01', 5, 1, 'N')",
                    "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, DATEACTIVE) values (#, #, 1, DATE '2020-01-01')",
                    "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (#, #, 1)",
                    "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY,"
                            + " FREEOFCHARGEQTY, CIRCINVENTORY, DATEACTIVE) values (#, #, # + 1, #, #, 5, 1, 5, DATE '2020-01-01')",
                    // 2 jackets of the wearer's ended inventory (of an earlier employment) not returned: lost, at the replacement price 20.00
                    "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER) values (# + 1, #, 2)",
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (9, 'LOSS', 'Loss', 9, 'Y')",
                    "update CUSTOMER set CHARGELOSSCHARGE = 'Y' where CUSTOMER_ID = #",
                    "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY,"
                            + " CIRCINVENTORY, DATEACTIVE, DATEINACTIVE) values (# + 1, # + 1, # + 1, #, #, 2, 2, DATE '2020-01-01', DATE '2025-01-01')",
                    "insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (# + 200, 'REPL#', 'Replacement', 3, 'Y')",
                    "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, CUSTOMER_LINK_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY,"
                            + " DATEACTIVE) values (# + 200, #, #, # + 200, 3, 1, DATE '2020-01-01')",
                    "insert into GENERALREPLACEMENTPRICE (GENERALREPLACEMENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, PRICE, STARTDATE)"
                            + " values (#, # + 200, # + 1, 20, DATE '2020-01-01')" }) {
                // Every # becomes the ID before running, so "# + 100" is computed by the database.
                String statement = sql.replace("#", String.valueOf(id));
                // Every statement with a placeholder has exactly one, so binding today once per
                // statement is enough.
                if (statement.contains("?")) {
                    DbUtils.update(statement, today);
                } else {
                    DbUtils.update(statement);
                }
            }
            return null;
        });

        // Runs the direct invoicing of route control ID for the business unit of the ID.
        assertTrue(generate(id));
        List<Object[]> lines = InvoiceJobGeneratorTest.invoiceLines(id);
        // the garments' rent per wearer only, not again for the jackets in circulation
        assertEquals(List.of(1L, 1L, 8L, 9L, 23L, 29L), lines.stream().map(l -> DbUtils.asLong(l[3])).toList());
        // Jacket rent: 5 entitled minus 1 free is 4 × 1.50 = 6.00. Mat rent: 10 × 2.50 = 25.00.
        // Repair: 2 × (3.00 + 10 × 0.10) = 8.00. Loss: 2 × 20.00 = 40.00. Lease: 2 items × 4.00 =
        // 8.00. Swing stock: 3 × 2.50 = 7.50.
        assertEquals(List.of(6.0, 25.0, 8.0, 40.0, 8.0, 7.5), lines.stream().map(l -> DbUtils.asDouble(l[2])).toList());
        // what the invoice took in is invoiced: a second run finds nothing more to charge
        assertEquals(0L, AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select count(*) from REPAIRHISTORY where REPAIRHISTORY_ID = ? and INVOICEHEADER_ID is null", id)));
        assertEquals(0L, AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select count(*) from SQSTOCKCHARGE where SQSTOCKCHARGE_ID = ? and INVOICEHEADER_ID is null", id)));
        assertEquals(0L, AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select count(*) from SQLEASE where SQLEASE_ID = ? and INVOICEHEADER_ID is null", id)));
        // The lost jackets are row ID + 1, the ended inventory. Its LOSSCHARGEDATE being set marks
        // the loss as charged.
        assertEquals(0L, AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select count(*) from WEARERINVENTORY where WEARERINVENTORY_ID = ? and LOSSCHARGEDATE is null", id + 1)));
    }

    @Test
    void theRouteFinalizationInvoicesARouteWithALateNoteOnceAndEnds() throws Exception {
        long id = 918200;
        // With the sequence created, the route is expected to invoice and end.
        finalizeRouteWithALateNote(id, true);
        // invoiced once (the 10 mats' rent), its invoices generated (3) and the route ready for transfer (2)
        assertEquals(List.of(25.0), InvoiceJobGeneratorTest.invoiceLines(id).stream().map(l -> DbUtils.asDouble(l[2])).toList());
        assertEquals(3, count("select INVOICESGENERATED from ROUTECONTROL where ROUTECONTROL_ID = " + id));
        assertEquals(2, count("select FINALIZATIONSTATUS from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = " + id));
        // a plant whose business unit has no invoice number series: the generation fails, the route is tried once and left to finalize
        id = 918400;
        finalizeRouteWithALateNote(id, false);
        // No invoice header exists for the customer, so the failed generation leaves nothing
        // behind.
        assertEquals(0, count("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = " + id));
        assertEquals(1, count("select INVOICESGENERATED from ROUTECONTROL where ROUTECONTROL_ID = " + id));
        assertEquals(1, count("select FINALIZATIONSTATUS from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = " + id));
        // Exactly one finalization row has an end timestamp, which shows the route was tried once
        // and its attempt closed.
        assertEquals(1, count("select count(*) from ROUTECONTROLFINALIZATION where ROUTECONTROL_ID = " + id + " and ENDFINALIZATIONTIMESTAMP is not null"));
    }

    /** A rent customer's route control of today as the program makes it, to finalize, with a processed note of the customer on no route control; runs the route finalization (181). */
    private static void finalizeRouteWithALateNote(long id, boolean numberSeries) throws Exception {
        InvoiceJobGeneratorTest.createRentCustomer(id);
        // The STATUS_ID found for type PN and code 30 becomes the late note's status.
        long processed = status("PN", "30", id);
        inTransaction(con -> {
            // The sequence is created only when numberSeries is true; the other case tests the run
            // without it.
            if (numberSeries) {
                DbUtils.update("create sequence SEQ_CONSIGNMENT_BU" + id);
            }
            // These statements use the same # substitution as the other setups. ROUTENUMBER 59 and
            // INVOICESGENERATED 1 are stored as given.
            for (String sql : new String[] {
                    "update CUSTOMER set DEFAULTINVOICEBUSINESSUNIT_ID = # where CUSTOMER_ID = #",
                    "insert into ROUTE (ROUTE_ID, CODE, DESCRIPTION, PLANT_ID, ROUTENUMBER) values (#, 'R#', 'Route', #, 59)",
                    // its invoices not generated (1), as ScanProcessService.createRouteControl makes it
                    "insert into ROUTECONTROL (ROUTECONTROL_ID, CODE, DRIVINGDATE, ORIGINALDRIVINGDATE, ROUTE_ID, PLANT_ID, INVOICESGENERATED)"
                            + " values (#, 'RC#', current_date, current_date, #, #, 1)",
                    "insert into ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, FINALIZATIONSTATUS) values (#, 1)",
                    "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, ACTIVE, DATEACTIVE) values (#, #, #, 1, 'Y', DATE '2020-01-01')",
                    "insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (#, #, #, #, 1, 0)",
                    "insert into DELIVERYPOINT (DELIVERYPOINT_ID, CUSTOMER_ID, CODE) values (#, #, 'DP#')",
                    "insert into PACKINGNOTE (PACKINGNOTE_ID, NOTENUMBER, CUSTOMER_ID, DELIVERYPOINT_ID, DISTRIBUTIONPOINT_ID, STATUS_ID, DELIVERYDATE)"
                            + " values (#, #, #, #, #, " + processed + ", current_date)" }) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
        // a run that never ends fails here instead of hanging
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> runPlantProcess(id, 181, id));
    }

    /** The direct invoices of the route control of the ID, as RouteDocumentGenerationProcessing makes them: in the transaction of the route's documents. */
    private static boolean generate(long id) throws Exception {
        // The business unit is loaded with its plant, because the dummy session is created for
        // that plant.
        BusinessUnit bu = InvoiceJobGeneratorTest.loadBusinessUnit(id);
        Session ds = context.getBean(ServerSessionMgr.class).createDummySession(bu.getPlant());
        // The nested session starts before the try, so the finally block ends it only once it has
        // started, even when generation throws.
        ServerSessionMgr.startNestedSession(ds);
        try {
            // The business unit is set on the session before any invoice is generated.
            ds.setBusinessUnit(bu);
            InvoiceParametersForDirectDTO param = new InvoiceParametersForDirectDTO();
            RouteControl routeControl = new RouteControl(id);
            inTransaction(con -> {
                // The route control is loaded in its own transaction before it is passed in the
                // parameters.
                context.getBean(PDRouteControl.class).loadInfo(routeControl);
                return null;
            });
            param.setRouteControls(List.of(routeControl));
            param.setInvoiceBU(bu);
            // Sets the flag that marks the generation as started from a process.
            param.setGenerateFromProcess(true);
            // Generation runs inside one transaction; an exception from it reaches the caller,
            // which the line type 22 test relies on.
            return inTransaction(con -> context.getBean(RCInvoicesProcessing.class).generateRCInvoices(param));
        } finally {
            ServerSessionMgr.endNestedSession();
        }
    }

    @Test
    void onAPlantWithUSDeliveryDaysTheRepairsWaitForTheCustomersBillingDay() throws Exception {
        long id = 910200;
        InvoiceJobGeneratorTest.createRentCustomer(id);
        inTransaction(con -> {
            // Adds one repair of 1 × 3.00 dated today to the standard route control and stop.
            for (String sql : withRouteControlAndStop(
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (8, 'REPAIR', 'Repair', 8, 'Y')",
                    "insert into REPAIRTYPE (REPAIRTYPE_ID, CODE, ACTIVE) values (#, 'RT#', 'Y')",
                    "insert into REPAIRHISTORY (REPAIRHISTORY_ID, CUSTOMER_LINK_ID, PRODUCT_ID, REPAIRTYPE_ID, QUANTITY, MINUTES, REPAIRDATE) values (#, #, #, #, 1, 0, current_date)",
                    "insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (# + 100, 'REP#', 'Repairs', 6, 'Y')",
                    "insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, CUSTOMER_LINK_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY,"
                            + " DATEACTIVE) values (# + 100, #, #, # + 100, 6, 1, DATE '2020-01-01')",
                    "insert into GENERALREPAIRPRICE (GENERALREPAIRPRICE_ID, GENERALPRICELIST_ID, REPAIRTYPE_ID, PRICE, STARTDATE) values (#, # + 100, #, 3, DATE '2020-01-01')")) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
        // delivery days (a yes/no setting, as the delivery manager reads it); repairs are invoiced on the customer's billing days, and it has none
        setting(id, "DELIVERYDAYS_US", "B", "Y");
        // DIRECTINVHANDLINGCHARGES is set to 1 for this run.
        setting(id, "DIRECTINVHANDLINGCHARGES", "I", "1");

        // The generation still succeeds; only the repair is held back.
        assertTrue(generate(id));

        // No line of type 8 (repair) appears; other line types such as rent may still be on the
        // invoice.
        assertEquals(List.of(), InvoiceJobGeneratorTest.invoiceLines(id).stream().filter(l -> DbUtils.asLong(l[3]) == 8).toList());
        // The repair history row stays without an invoice header, so a later run on a billing day
        // can still take it.
        assertEquals(1L, AbsServerTestBase.<Long>inTransaction(con -> DbUtils.queryLong(0, "select count(*) from REPAIRHISTORY where REPAIRHISTORY_ID = ? and INVOICEHEADER_ID is null", id)));
    }

    /**
     * Invoice line type 22 takes the status quo of the customer's leased items first, whose lease lines the code doesn't show how to make:
     * the customer's invoice ends with that error, and neither invoice nor status quo is made.
     */
    @Test
    void theLeaseStatusQuoOfLineType22IsNotAvailable() throws Exception {
        long id = 3300300;
        InvoiceJobGeneratorTest.createRentCustomer(id);
        inTransaction(con -> {
            // Only line type 22 is added to the standard route setup.
            for (String sql : withRouteControlAndStop(
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (22, 'SQLEASE', 'Lease status quo', 22, 'Y')")) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
        // The total number of status quo headers is counted before the run, because a header made
        // by the run would have no known ID to look up.
        long headers = count("select count(*) from STATUSQUOHEADER");
        try {
            Exception e = assertThrows(Exception.class, () -> generate(id));
            // The message must name the customer's ID, 3300300, which is the number substituted
            // for # above.
            assertTrue(e.getMessage().contains("status quo of the leased items of customer 3300300 is not available"), e.getMessage());
        } finally {
            // The finally block removes line type 22 even when the assertions fail, so other
            // invoices generated later in the shared database do not meet it.
            inTransaction(con -> DbUtils.update("delete from INVOICELINETYPE where INVOICELINETYPE_ID = 22"));
        }
        assertEquals(0, count("select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = " + id));
        // An unchanged header count shows the failed run left no status quo behind.
        assertEquals(headers, count("select count(*) from STATUSQUOHEADER"));
    }

    /** Of the customer's open cash delay charges only those billed to its debtor (itself) are invoiced, not one billed to another debtor. */
    @Test
    void theCashDelayChargesOfTheCustomersDebtorAreInvoiced() throws Exception {
        long id = 4980100;
        InvoiceJobGeneratorTest.createRentCustomer(id);
        inTransaction(con -> {
            for (String sql : withRouteControlAndStop(
                    "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (37, 'CASHDELAY', 'Cash delay', 37, 'N')",
                    "insert into ARTRANSACTION (ARTRANSACTION_ID, DELTOCUSTOMERLINK_ID, BILLTOCUSTOMERLINK_ID, ORIGIN, ISOPEN_YN, DEBITCREDIT, AMOUNT, AMOUNTOPEN,"
                            + " ARTRANSACTIONDATE) values (#, #, #, 7, 'Y', 'D', 5, 5, current_date), (# + 1, #, # + 1, 7, 'Y', 'D', 7, 7, current_date)")) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
        try {
            assertTrue(generate(id));
        } finally {
            // Line type 37 is removed afterwards, even when generation fails, so it stays out of
            // other tests' invoices.
            inTransaction(con -> DbUtils.update("delete from INVOICELINETYPE where INVOICELINETYPE_ID = 37"));
        }
        // Of the two open charges only the 5.00 billed to the customer itself is invoiced; the
        // 7.00 billed to ID + 1 is not.
        assertEquals(List.of(5.0), InvoiceJobGeneratorTest.invoiceLines(id).stream().filter(l -> DbUtils.asLong(l[3]) == 37).map(l -> DbUtils.asDouble(l[2])).toList());
    }

    /** The statements (# the customer's ID) of a route control of today with the customer's stop on its route, then the others. */
    private static List<String> withRouteControlAndStop(String... others) {
        // The list is copied into an ArrayList because List.of is unmodifiable and addAll on it
        // would throw UnsupportedOperationException.
        List<String> sql = new java.util.ArrayList<>(List.of(
                "create sequence SEQ_CONSIGNMENT_BU#",
                "insert into ROUTE (ROUTE_ID, CODE, DESCRIPTION, PLANT_ID) values (#, 'R#', 'Route', #)",
                "insert into ROUTECONTROL (ROUTECONTROL_ID, CODE, DRIVINGDATE, ROUTE_ID, PLANT_ID) values (#, 'RC#', current_date, #, #)",
                "insert into ROUTESTOP (ROUTESTOP_ID, ROUTE_ID, CUSTOMER_ID, STOPNUMBER, ACTIVE, DATEACTIVE) values (#, #, #, 1, 'Y', DATE '2020-01-01')",
                "insert into STOP (STOP_ID, ROUTECONTROL_ID, ROUTESTOP_ID, CUSTOMER_LINK_ID, STOPNUMBER, STATUS) values (#, #, #, #, 1, 0)"));
        // The caller's statements come after the route setup, so they can refer to the route
        // control and stop already inserted.
        sql.addAll(List.of(others));
        return sql;
    }
}
