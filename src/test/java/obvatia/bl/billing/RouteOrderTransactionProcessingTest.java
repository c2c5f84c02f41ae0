/*
 * Integration tests that write a route control and its route transactions for a rent customer into
 * the database. Each test then runs the plant process that settles them and checks the process
 * status of every transaction, together with the rows the settlement booked or changed. The
 * private helpers share one convention: every statement writes # for the test's id, so a test's
 * rows are keyed by its id and small offsets from it, and a ? is bound to the driving date.
 * routeControlWithTransactions always adds an approved increase of the mat by 3 as transaction #,
 * so every list returned by transactions starts with that row. Results are read back after
 * runPlantProcess through transactions, rentalQuantityAndSettlement, count and the gateway
 * endpoints. Tests never share an id, since rows keyed by the same id would collide on their
 * primary keys.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;

import obvatia.bl.delivery.DeliveryTestData;
import obvatia.dal.DbUtils;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** The route order transactions of a route control, processed by its automatic settlement (plant processes 161 and 177). */
class RouteOrderTransactionProcessingTest extends DeliveryTestData {

    /**
     * Column prefix shared by every route transaction insert; a caller appends one parenthesised
     * row of values. In that row the seventh value fills NUMBERVALUE1, the quantity the tests
     * speak of, and the eleventh fills REASONCODE_ID; the helpers fill in # and ? later.
     */
    private static final String TRANSACTION = "insert into ROUTETRANSACTION (ROUTETRANSACTION_ID, ROUTETRANSACTIONTYPE_ID, ROUTECONTROL_ID, CUSTOMERLINK_ID,"
            + " APPROVALSTATUS, PROCESSSTATUS, NUMBERVALUE1, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, REASONCODE_ID, DATEVALUE1, SYSTEMUSER_ID, TIMESTAMP) values ";

    /**
     * The rent customer of the ID on a route control of the date (settlement status as given), with an approved increase of
     * its mat by 3 (type 309, a reason that changes the current rental quantity) and the other transactions given.
     */
    private static void routeControlWithTransactions(long id, LocalDate drivingDate, int settlementStatus, String... transactions) throws Exception {
        // The customer comes first, since the rows below refer to its rows by the same id.
        InvoiceJobGeneratorTest.createRentCustomer(id);
        // A mutable copy, so the caller's transactions can be appended after the fixed rows. The
        // STATUS insert and the ROUTETRANSACTIONTYPE merges only add what is missing, so every
        // test can run this in one database. The last entry is the approved (1), unprocessed (0)
        // increase of 3 with the reason #, whose inventory trigger is 1.
        List<String> sqls = new java.util.ArrayList<>(List.of("insert into WORKSTATION (WORKSTATION_ID, PLANT_ID, BUSINESSUNIT_ID, CODE) values (#, #, #, 'W#')",
                "insert into ROUTE (ROUTE_ID, CODE, DESCRIPTION, PLANT_ID) values (#, 'R#', 'Route', #)",
                "insert into ROUTECONTROL (ROUTECONTROL_ID, CODE, DRIVINGDATE, ROUTE_ID, PLANT_ID, DTOPLANT_ID, SETTLEMENTSTATUS) values (#, 'RC#', ?, #, #, #, " + settlementStatus + ")",
                "insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER) values (#, 'INC#', 1)",
                "insert into STATUS (STATUS_ID, CODE, STATUSTYPE) select 4549990, '10', 'WO' from DUAL where not exists (select 1 from STATUS where STATUSTYPE = 'WO' and CODE = '10')",
                "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (309, '309', 'Increase inventory')",
                "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (308, '308', 'Decrease inventory')",
                TRANSACTION + "(#, 309, #, #, 1, 0, 3, #, #, #, #, ?, 1, current_timestamp)"));
        for (String t : transactions) {
            sqls.add(TRANSACTION + t);
        }
        // All rows are stored in list order in one transaction, so the route control and the
        // reason code are written before the transactions that refer to them.
        inTransaction(con -> {
            for (String sql : sqls) {
                // Every # becomes the id, so '# + 1' reaches the database as an expression such as
                // 670001 + 1 and is evaluated there.
                String statement = sql.replace("#", String.valueOf(id));
                // A statement with a ? gets the driving date as its only argument; that is the
                // route control's DRIVINGDATE and each transaction's DATEVALUE1.
                if (statement.contains("?")) {
                    DbUtils.update(statement, Date.valueOf(drivingDate));
                } else {
                    DbUtils.update(statement);
                }
            }
            return null;
        });
        refreshServerCaches(); // the work orders' new status
    }

    /** Stores the rows of the statements, # standing for the id. */
    private static void rows(long id, String... statements) throws Exception {
        // Nothing here binds a ?, so the statements passed in must carry dates as literals or as
        // SQL expressions such as DATEVALUE1 + 7.
        inTransaction(con -> {
            for (String sql : statements) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
    }

    /** Stores wearer 'number' (sex N) of the customer of the ID, employed at its distribution point, and the rows of the statements, # standing for the id. */
    private static void wearerRows(long id, int number, String... statements) throws Exception {
        // Gender N is inserted only when missing, keyed by the id. The wearer and its one
        // employment both take the id as their key, and the employment's distribution point is #
        // as well, so the caller's statements can refer to all of them as #.
        List<String> sqls = new java.util.ArrayList<>(List.of("insert into GENDER (GENDER_ID, CODE) select #, 'N' from DUAL where not exists (select 1 from GENDER where CODE = 'N')",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEX, SEARCHNAME, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (#, #, " + number
                        + ", 'N', 'W', DATE '2020-01-01', DATE '2999-12-31', 1, current_timestamp)",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (#, #, 1, #)"));
        sqls.addAll(List.of(statements));
        // The combined list is turned into an array for the varargs of rows, keeping the wearer
        // rows ahead of the caller's statements.
        rows(id, sqls.toArray(String[]::new));
    }

    private static List<Object[]> transactions(long routeControlID) throws Exception {
        // Rows come back in ROUTETRANSACTION_ID order, so index 0 is always the base increase #
        // and index n is transaction # + n. Each row holds PROCESSSTATUS (2 booked, 3 in error, 0
        // left unprocessed in these tests) and PROCESSERRORMESSAGE.
        return inTransaction(con -> DbUtils.queryRows("select PROCESSSTATUS, PROCESSERRORMESSAGE from ROUTETRANSACTION where ROUTECONTROL_ID = ? order by ROUTETRANSACTION_ID", routeControlID));
    }

    private static List<Long> rentalQuantityAndSettlement(long id) throws Exception {
        // The first value sums the rental quantity adjustments of the product list per
        // distribution point with the id; the second is the settlement status of route control #.
        // For example, a settled route control whose mat went from 10 plus 2 samples up by 3 gives
        // [15, 3].
        return inTransaction(con -> List.of(DbUtils.queryLong(0, "select sum(QUANTITY) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", id),
                DbUtils.queryLong(0, "select SETTLEMENTSTATUS from ROUTECONTROL where ROUTECONTROL_ID = ?", id)));
    }

    @Test
    void theSettlementBooksAnInventoryIncreaseAndMarksAnUnknownProductInError() throws Exception {
        long id = 670001;
        // also an increase of a product not in the customer's list and a decrease of the mat by 1
        routeControlWithTransactions(id, LocalDate.now(), 1, "(# + 1, 309, #, #, 1, 0, 3, # + 9, #, #, #, ?, 1, current_timestamp)",
                "(# + 2, 308, #, #, 1, 0, 1, #, #, #, #, ?, 1, current_timestamp)");
        // A second route control, # + 5 for plant # + 5, unsettled (status 1) and without a route
        // or transactions. It checks that the run for the id's plant leaves other plants' route
        // controls as they were.
        inTransaction(con -> DbUtils.update("insert into ROUTECONTROL (ROUTECONTROL_ID, CODE, DRIVINGDATE, PLANT_ID, SETTLEMENTSTATUS) values (? + 5, 'RCB', current_date, ? + 5, 1)", id, id));

        // Runs plant process 161, the automatic settlement named in the class comment, for the id.
        runPlantProcess(id, 161, id);

        // The later checks pack numbers. 14 is 10 + 2 + 3 - 1. SETTLEMENTSTATUS * 10 +
        // SETTLEMENTORIGIN gives 33 for status 3 with origin 3, and 10 for status 1 with no origin
        // (null turned into 0 by coalesce).
        List<Object[]> rts = transactions(id);
        // The base increase # and the decrease # + 2 are booked (2). The increase # + 1, whose
        // NUMBERVALUE3 is # + 9 instead of #, is in error (3).
        assertEquals(List.of(2L, 3L, 2L), rts.stream().map(r -> DbUtils.asLong(r[0])).toList());
        // Only a fragment of the error text is matched, so the wording around it can change.
        assertTrue(((String) rts.get(1)[1]).contains("product list per distribution point was not found"));
        // the mat's rental quantity: 10 and 2 samples, 3 more and 1 less (a decrease is negative); the route control is settled
        assertEquals(List.of(14L, 3L), rentalQuantityAndSettlement(id));
        // settled as the automatic settlement (origin 3) stamped it; the route control of another plant stays as it was
        assertEquals(List.of(33L, 10L), inTransaction(con -> DbUtils.queryLongs("select SETTLEMENTSTATUS * 10 + coalesce(SETTLEMENTORIGIN, 0) from ROUTECONTROL"
                + " where ROUTECONTROL_ID in (?, ? + 5) order by ROUTECONTROL_ID", id, id)));
    }

    @Test
    void theSettlementOfThePreviousWeekApprovesAndBooksTheTransactions() throws Exception {
        // previousOrSame(MONDAY) gives this week's Monday, today included, and 6 days before that
        // is the Tuesday of the week before. On a Thursday, for instance, that is nine days back.
        long id = 670011;
        // a route control of last week's Tuesday, not settled, whose increase is still to be approved
        routeControlWithTransactions(id, LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusDays(6), 0);
        // Only the base increase # is reset to unapproved (0). Process 177 must approve it before
        // booking it, which the status 2 and the quantity 15 below then show.
        inTransaction(con -> DbUtils.update("update ROUTETRANSACTION set APPROVALSTATUS = 0 where ROUTETRANSACTION_ID = ?", id));

        runPlantProcess(id, 177, id);

        assertEquals(2L, DbUtils.asLong(transactions(id).get(0)[0]));
        // 15 is the 10 plus 2 samples and the increase of 3; 3 is the settled status.
        assertEquals(List.of(15L, 3L), rentalQuantityAndSettlement(id));
    }

    @Test
    void theWebCheckInSettlesTheRouteControlWithItsTransactions() throws Exception {
        long id = 670021;
        routeControlWithTransactions(id, LocalDate.now(), 1);
        // completeSettlementForWebX is given the code WebCheckIn, which this dialog row carries
        // under the id.
        inTransaction(con -> DbUtils.update("insert into DIALOGS (DIALOG_ID, CODE) values (?, 'WebCheckIn')", id));

        // as the web portal's check-in asks the billing manager, in a session of the business unit
        BillingProcessesTest.asBusinessUnit(id, () -> context.getBean(BillingMgr.class).completeSettlementForWebX(id, "WebCheckIn"));

        // The base increase is booked, and the mat's quantity and the settled status match the
        // plant process runs.
        assertEquals(2L, DbUtils.asLong(transactions(id).get(0)[0]));
        assertEquals(List.of(15L, 3L), rentalQuantityAndSettlement(id));
        // count reads the selected column's value here, not a row count: origin 2, where the
        // automatic settlement of the first test stamped 3.
        assertEquals(2, count("select SETTLEMENTORIGIN from ROUTECONTROL where ROUTECONTROL_ID = " + id)); // the web check-in's
    }

    @Test
    void theSettlementBooksEachTransactionOfAStopOnceAndSkipsOneTheDeviceSentAgain() throws Exception {
        long id = 4550000;
        // three increases of the mat by 3 at one stop, uploaded by the route tablet; the third is the second sent again (same device transaction)
        String increase = "(# + %d, 309, #, #, 1, 0, 3, #, #, #, #, ?, 1, current_timestamp)";
        // Transactions # + 1 and # + 2 join the base increase #, making three increases of 3.
        routeControlWithTransactions(id, LocalDate.now(), 1, increase.formatted(1), increase.formatted(2));
        // least(ROUTETRANSACTION_ID - #, 1) + 1 gives device transaction 1 to # (0 becomes 1). It
        // gives 2 to both # + 1 (1 becomes 2) and # + 2 (least(2, 1) = 1 becomes 2), which makes #
        // + 2 the repeat. All three share the one stop and tablet, both keyed by #.
        rows(id, "insert into MOBILEDEVICE (MOBILEDEVICE_ID, CODE, DESCRIPTION, PLANT_ID) values (#, 'RA#', 'Route tablet', #)",
                "insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID) values (#, #, #)",
                "update ROUTETRANSACTION set STOP_ID = #, MOBILEDEVICE_ID = #, DEVICETRANSACTION__ID = least(ROUTETRANSACTION_ID - #, 1) + 1 where ROUTECONTROL_ID = #");

        runPlantProcess(id, 161, id);

        // both increases booked (10 and 2 samples, 3 and 3 more); the one sent again is left unprocessed
        assertEquals(List.of(2L, 2L, 0L), transactions(id).stream().map(r -> DbUtils.asLong(r[0])).toList());
        // 18 is 10 + 2 + 3 + 3; the repeat # + 2 adds nothing.
        assertEquals(List.of(18L, 3L), rentalQuantityAndSettlement(id));
    }

    @Test
    void theSettlementChangesTheProductSizeOfAWearersLineByAReplacementWorkOrder() throws Exception {
        long id = 4470000;
        // the wearer's line of the mat in size L (max 5) to size # + 1 (max 6, 3 changes), twice; a dead line of that size is in the way
        String change = "(# + %d, 304, #, #, 1, 0, 6, #, # + 1, #, #, ?, 1, current_timestamp)";
        // Both change transactions are type 304, with 6 as the new maximum in NUMBERVALUE1 and # +
        // 1, the new size, in NUMBERVALUE4. The last update below gives them the wearer's line #,
        // 3 changes in NUMBERVALUE2 and a DATEVALUE2 equal to the route date.
        routeControlWithTransactions(id, LocalDate.now(), 1, change.formatted(1), change.formatted(2));
        // Line # is active in size # with a maximum of 5. Line # + 1 already has the new size # +
        // 1 but has ended, with a maximum of 0.
        rows(id, "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (304, '304', 'Product size change')",
                "insert into GENDER (GENDER_ID, CODE) select #, 'M' from DUAL where not exists (select 1 from GENDER where CODE = 'M')",
                "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, ACTIVE) values (# + 1, 'L2#', 'Y')",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEX, DATEACTIVE, DATEINACTIVE) values (#, #, #, 'M', DATE '2020-01-01', DATE '2999-12-31')",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (#, #, 1, #)",
                "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY, CIRCINVENTORY, DATEACTIVE, DATEINACTIVE)"
                        + " values (#, #, #, #, #, 5, 5, DATE '2020-01-01', DATE '2999-12-31'), (# + 1, #, #, # + 1, #, 0, 0, DATE '2020-01-01', DATE '2020-12-31')",
                "update ROUTETRANSACTION set WEARER_ID = #, WEARERINVENTORY_ID = #, NUMBERVALUE2 = 3, DATEVALUE2 = DATEVALUE1 where ROUTETRANSACTION_ID in (# + 1, # + 2)");
        // routeControlWithTransactions refreshed the caches before these size, wearer and line
        // rows existed, so they are refreshed once more before the run.
        refreshServerCaches();
        // The setting's value 3 is what the check on the work order's ACTIVATEREPLACEMENTFLAG = 3
        // below expects.
        setting(id, "ACTIVATEREPLACEMENTFLAG", "I", "3");
        // Taken a second before the run, so the gateway's sinceTimestamp filter covers the lines
        // the run writes.
        String since = java.time.LocalDateTime.now().minusSeconds(1).toString();

        runPlantProcess(id, 161, id);

        // the new line of the size with the transaction's maximum and changes, as the gateway lists it; a work order (new, activate flag of the setting) whose line replaces the old one
        String list = gateway().perform(get("/gateway/wearerInventories").param("sinceTimestamp", since)).andReturn().getResponse().getContentAsString();
        // The regex pins the JSON field order from wearerNumber to sizeCode. It then needs only
        // maxInventory 6 and changesPerWeek 3 later in the same object, since [^}]* cannot cross
        // its closing brace. The listing is passed as the failure message.
        assertTrue(list.matches(".*\"wearerNumber\":4470000,\"sequenceNumber\":1,\"productCode\":\"MAT4470000\",\"sizeCode\":\"L24470000\"[^}]*\"maxInventory\":6,[^}]*\"changesPerWeek\":3.*"), list);
        // Exactly one work order of status code 10 for employment # must carry flag 3. Its line
        // must be in size # + 1, replace line # with 6 ordered, and have replace option 1.
        assertEquals(1, count("select count(*) from WORKORDER W join STATUS S on S.STATUS_ID = W.STATUS_ID and S.CODE = '10' join WORKORDERLINE L on L.WORKORDER_ID = W.WORKORDER_ID"
                + " where W.WEAREREMPLOYMENT_LINK_ID = " + id + " and W.ACTIVATEREPLACEMENTFLAG = 3 and L.SIZEDEFINITION_LINK_ID = " + (id + 1) + " and L.OLDWEARERINVENTORY_ID = " + id
                + " and L.QUANTITYORDERED = 6 and L.REPLACEOPTION = 1"));
        // the second change of the line makes no other work order (the log tells of the existing one)
        assertEquals(1, count("select count(*) from WORKORDER where WEAREREMPLOYMENT_LINK_ID = " + id));
        // Only one of the two change transactions gets a work order number, which together with
        // the single work order above shows the second change added none.
        assertEquals(1, count("select count(*) from ROUTETRANSACTION where ROUTECONTROL_ID = " + id + " and WORKORDERNUMBER > 0"));
    }
    @Test
    void theSettlementReplacesARaggedGarmentByAWorkOrder() throws Exception {
        long id = 4520100;
        // a scan replacement (type 805) of a garment of the wearer's line that was ragged
        routeControlWithTransactions(id, LocalDate.now(), 1, "(# + 1, 805, #, #, 1, 0, 0, #, #, #, #, ?, 1, current_timestamp)");
        // The ragged item's PRIMARYID 'RAG#' is the string the last update writes to STRINGVALUE1
        // of # + 1, so the scan names that garment. The ragged item points at product #, size #
        // and the wearer's employment #.
        rows(id, "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (805, '805', 'Scan replace')",
                "insert into GENDER (GENDER_ID, CODE) select #, 'M' from DUAL where not exists (select 1 from GENDER where CODE = 'M')",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEX, DATEACTIVE, DATEINACTIVE) values (#, #, #, 'M', DATE '2020-01-01', DATE '2999-12-31')",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (#, #, 1, #)",
                "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY) values (#, #, #, #, 5, 5)",
                "insert into RAGGEDITEM (RAGGEDITEM_ID, PRIMARYID, PRODUCTLINK_ID, SIZEDEFINITIONLINK_ID, RELATEDCUSTOMER_ID, WEAREREMPLOYMENT_ID) values (#, 'RAG#', #, #, #, #)",
                "update ROUTETRANSACTION set WEARER_ID = #, WEARERINVENTORY_ID = #, STRINGVALUE1 = 'RAG#' where ROUTETRANSACTION_ID = # + 1");

        runPlantProcess(id, 161, id);

        // processed, with the number of a work order whose line orders one garment for the line
        assertEquals(2L, DbUtils.asLong(transactions(id).get(1)[0]));
        // The work order is found through the number the settlement wrote on transaction # + 1,
        // and its line must replace line # with one garment.
        assertEquals(1, count("select count(*) from ROUTETRANSACTION T join WORKORDER W on W.WORKORDERNUMBER = T.WORKORDERNUMBER join WORKORDERLINE L on L.WORKORDER_ID = W.WORKORDER_ID"
                + " where T.ROUTETRANSACTION_ID = " + (id + 1) + " and W.WEAREREMPLOYMENT_LINK_ID = " + id + " and L.OLDWEARERINVENTORY_ID = " + id + " and L.QUANTITYORDERED = 1"));
    }

    @Test
    void theSettlementReplacesAScannedGarmentOnceAndLinksItToTheReplacementLine() throws Exception {
        long id = 4540000;
        // two scan replacements (type 805, at two stops) of the same garment of the wearer's line
        String scan = "(# + %d, 805, #, #, 1, 0, 0, #, #, #, #, ?, 1, current_timestamp)";
        // The update's STOP_ID = ROUTETRANSACTION_ID puts # + 1 at stop # + 1 and # + 2 at stop #
        // + 2, so the two scans of garment G# come from different stops.
        routeControlWithTransactions(id, LocalDate.now(), 1, scan.formatted(1), scan.formatted(2));
        // Unique item # is garment G#, a non-pool item (POOLITEM 0) tied to the wearer's
        // employment and line #; UNIQUEITEMFIXEDINFO gets only its key.
        rows(id, "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (805, '805', 'Scan replace')",
                "insert into GENDER (GENDER_ID, CODE) select #, 'M' from DUAL where not exists (select 1 from GENDER where CODE = 'M')",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEX, DATEACTIVE, DATEINACTIVE) values (#, #, #, 'M', DATE '2020-01-01', DATE '2999-12-31')",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (#, #, 1, #)",
                "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, MAXINVENTORY, CIRCINVENTORY) values (#, #, #, #, 5, 5)",
                "insert into STOP (STOP_ID, ROUTECONTROL_ID, CUSTOMER_LINK_ID) values (# + 1, #, #), (# + 2, #, #)",
                "insert into CUSTOMERACTIVITIES (CUSTOMERACTIVITIES_ID, CUSTOMER_ID, PROCESSBUSINESSUNIT_ID) values (#, #, #)",
                "insert into UNIQUEITEM (UNIQUEITEM_ID, BUSINESSUNIT_ID, CUSTOMER_ID, PRIMARYID, POOLITEM, PRODUCT_ID, SIZEDEFINITION_ID) values (#, #, #, 'G#', 0, #, #)",
                "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID) values (#, #, #)",
                "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID) values (#)",
                "update ROUTETRANSACTION set WEARER_ID = #, WEARERINVENTORY_ID = #, STRINGVALUE1 = 'G#', STOP_ID = ROUTETRANSACTION_ID where ROUTETRANSACTION_ID in (# + 1, # + 2)");

        runPlantProcess(id, 161, id);

        // the garment is linked to the line of the one work order (and to the work order); the second scan finds it replaced already
        assertEquals(1, count("select count(*) from UNIQUEITEM UI join UNIQUEITEMNONPOOL N on N.UNIQUEITEM_ID = UI.UNIQUEITEM_ID join WORKORDERLINE L"
                + " on L.WORKORDERLINE_ID = N.REPLACEMENTWORKORDERLINE_ID and L.WORKORDER_ID = UI.REPLACEMENTWORKORDER_ID where UI.UNIQUEITEM_ID = " + id + " and L.OLDWEARERINVENTORY_ID = " + id));
        // One work order for the employment, although the garment was scanned twice.
        assertEquals(1, count("select count(*) from WORKORDER where WEAREREMPLOYMENT_LINK_ID = " + id));
        List<Object[]> rts = transactions(id);
        // The base increase and the first scan are booked; the second scan is in error. Its
        // message ends with the garment's PRIMARYID, G4540000, because # is 4540000.
        assertEquals(List.of(2L, 2L, 3L), rts.stream().map(r -> DbUtils.asLong(r[0])).toList());
        assertTrue(((String) rts.get(2)[1]).endsWith("G4540000. Replacement already in progress."), (String) rts.get(2)[1]);
    }

    @Test
    void theSettlementAddsAWearerAndIncreasesAWearersLineEachByAWorkOrderOfTheCustomer() throws Exception {
        long id = 4570100;
        // a new wearer 9 (department of number 7) with the mat, max 3; the increase of wearer 4's mat line from 5 (5 in circulation) to 7
        String tr = "(# + %d, %d, #, #, 1, 0, %d, #, #, #, #, ?, 1, current_timestamp)";
        // tr takes the id offset, the type and the quantity. # + 1 adds a wearer (300) with
        // quantity 3, and # + 2 raises a line (307) to 7.
        routeControlWithTransactions(id, LocalDate.now(), 1, tr.formatted(1, 300, 3), tr.formatted(2, 307, 7));
        // wearerRows makes wearer 4 with employment #. The first update gives # + 1 the new wearer
        // number 9 (NUMBERVALUE7) and department # (NUMBERVALUE8), whose number is set to 7. The
        // second points # + 2 at wearer 4's line # with 3 changes.
        wearerRows(id, 4, "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (300, '300', 'Add wearer')",
                "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (307, '307', 'Increase')",
                "update DEPARTMENT set DEPARTMENTNUMBER = 7 where DEPARTMENT_ID = #",
                "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY, CIRCINVENTORY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                        + " values (#, #, #, #, #, 5, 5, DATE '2020-01-01', DATE '2999-12-31', 1, current_timestamp)",
                "update ROUTETRANSACTION set NUMBERVALUE7 = 9, NUMBERVALUE8 = #, STRINGVALUE1 = 'Ann Smith', STRINGVALUE3 = 'SMITH', DATEVALUE2 = DATE '2999-12-31' where ROUTETRANSACTION_ID = # + 1",
                "update ROUTETRANSACTION set WEARER_ID = #, WEARERINVENTORY_ID = #, NUMBERVALUE2 = 3 where ROUTETRANSACTION_ID = # + 2");

        runPlantProcess(id, 161, id);

        // All three are booked. Each work order line is then packed as WEARERNUMBER * 100 +
        // MAXINVENTORY * 10 + QUANTITYORDERED. Wearer 4's line, raised to 7 with 5 in circulation,
        // orders 7 - 5 = 2, giving 400 + 70 + 2 = 472. New wearer 9 with maximum 3 orders 3,
        // giving 933. order by 1 sorts on that packed value.
        assertEquals(List.of(2L, 2L, 2L), transactions(id).stream().map(r -> DbUtils.asLong(r[0])).toList());
        // a new work order of the customer for each: wearer 4's line (max 7) for 2 garments, the new wearer 9's line (max 3) for 3; their numbers on the transactions
        assertEquals(List.of(472L, 933L), inTransaction(con -> DbUtils.queryLongs("select R.WEARERNUMBER * 100 + I.MAXINVENTORY * 10 + L.QUANTITYORDERED from WORKORDER W"
                + " join STATUS S on S.STATUS_ID = W.STATUS_ID and S.CODE = '10' join WORKORDERLINE L on L.WORKORDER_ID = W.WORKORDER_ID join WEARERINVENTORY I on I.WEARERINVENTORY_ID = L.OLDWEARERINVENTORY_ID join WEAREREMPLOYMENT E"
                + " on E.WEAREREMPLOYMENT_ID = I.WEAREREMPLOYMENT_ID join WEARER R on R.WEARER_ID = E.WEARER_ID where W.CUSTOMER_LINK_ID = ? order by 1", id)));
        // Two distinct numbers: each transaction has its own work order, not one shared order.
        assertEquals(2, count("select count(distinct WORKORDERNUMBER) from ROUTETRANSACTION where ROUTECONTROL_ID = " + id + " and WORKORDERNUMBER > 0"));
    }

    @Test
    void theSettlementMarksAnIncreaseOfALineTheWearerDoesNotHaveInError() throws Exception {
        long id = 4957500;
        // wearer 4 has no line of the mat: its increase (307) to 7
        routeControlWithTransactions(id, LocalDate.now(), 1, "(# + 1, 307, #, #, 1, 0, 7, #, #, #, #, ?, 1, current_timestamp)");
        // Wearer 4 gets no WEARERINVENTORY row, and # + 1 names only the wearer, not a line, so
        // the increase has no line to raise.
        wearerRows(id, 4, "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (307, '307', 'Increase')",
                "update ROUTETRANSACTION set WEARER_ID = #, NUMBERVALUE2 = 3 where ROUTETRANSACTION_ID = # + 1");

        runPlantProcess(id, 161, id);

        List<Object[]> rts = transactions(id);
        assertEquals(List.of(2L, 3L), rts.stream().map(r -> DbUtils.asLong(r[0])).toList());
        // The message must match exactly, unlike the fragment checks of other tests.
        assertEquals("Product does not exist for this wearer", rts.get(1)[1]);
    }

    @Test
    void theSettlementBooksADamagedDecreaseAndItsReversalAWeekLater() throws Exception {
        long id = 4957700;
        // a decrease (308) of the mat by 2 for a reason that changes the damaged quantity (inventory trigger 3), reversed a week later
        routeControlWithTransactions(id, LocalDate.now(), 1, "(# + 1, 308, #, #, 1, 0, 2, #, #, #, # + 3, ?, 1, current_timestamp)");
        // Reason # + 3, used by transaction # + 1, has inventory trigger 3. A DATEVALUE2 seven
        // days after the route date is when the decrease is reversed.
        rows(id, "insert into REASONCODE (REASONCODE_ID, CODE, INVENTORYTRIGGER) values (# + 3, 'DAM#', 3)",
                // the invoice line that the settlement reads for the reason (of a line type other than 1)
                "merge into INVOICELINETYPE (INVOICELINETYPE_ID, CODE, DESCRIPTION, TYPE, INCLUDEINMINIMUMCALC) values (8, 'REPAIR', 'Repair', 8, 'Y')",
                "insert into INVOICELINE (INVOICELINE_ID, INVOICELINETYPE_ID, LINENUMBER, AMOUNT) values (# + 3, 8, 1, 0)",
                "update ROUTETRANSACTION set DATEVALUE2 = DATEVALUE1 + 7 where ROUTETRANSACTION_ID = # + 1");

        runPlantProcess(id, 161, id);

        // Both booked. The variations below are ordered by DELIVERYDATE, so -2 is the one on the
        // route date and 2 is the reversal seven days later.
        assertEquals(List.of(2L, 2L), transactions(id).stream().map(r -> DbUtils.asLong(r[0])).toList());
        // the 2 off today and back a week later
        assertEquals(List.of(-2L, 2L), inTransaction(con -> DbUtils.queryLongs("select AMOUNT from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ?"
                + " order by DELIVERYDATE", id, id)));
    }

    @Test
    void theSettlementQuitsAWearerAndFreesItsLocker() throws Exception {
        long id = 4570500;
        // Type 301 with quantity 0 ends a wearer. The last update points # + 1 at wearer # and
        // sets DATEVALUE2 to the route date, today, the end date asserted below.
        routeControlWithTransactions(id, LocalDate.now(), 1, "(# + 1, 301, #, #, 1, 0, 0, #, #, #, #, ?, 1, current_timestamp)");
        // Locker # starts occupied (status 2) and is the employment's locker.
        rows(id, "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (301, '301', 'Quit wearer')",
                "insert into GENDER (GENDER_ID, CODE) select #, 'N' from DUAL where not exists (select 1 from GENDER where CODE = 'N')",
                "insert into LOCKER (LOCKER_ID, BANK, CUSTOMER_ID, LOCKER, LOCKERSTATUS) values (#, 'B', #, 'L1', 2)",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEX, SEARCHNAME, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (#, #, 2, 'N', 'W', DATE '2020-01-01', DATE '2999-12-31', 1, current_timestamp)",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, LOCKER_ID) values (#, #, 1, #, #)",
                "update ROUTETRANSACTION set WEARER_ID = #, DATEVALUE2 = DATEVALUE1 where ROUTETRANSACTION_ID = # + 1");

        runPlantProcess(id, 161, id);

        // the wearer ends on the transaction's date; its employment leaves the locker, which is free again
        assertEquals(2L, DbUtils.asLong(transactions(id).get(1)[0]));
        assertEquals(1, count("select count(*) from WEARER W join WEAREREMPLOYMENT E on E.WEARER_ID = W.WEARER_ID where W.WEARER_ID = " + id
                + " and W.DATEINACTIVE = current_date and E.LOCKER_ID is null"));
        // count reads LOCKERSTATUS itself; the expected 1 is the free status, as the free locker
        // L5 of the last test has.
        assertEquals(1, count("select LOCKERSTATUS from LOCKER where LOCKER_ID = " + id));
    }

    /** The quit (type 303), from the route date days after today, of the line of wearer 2 (without end date), run by the settlement: 3 garments and 2 loose items, 5 in circulation. */
    private static void quitLine(long id, int days) throws Exception {
        // Type 303 with quantity 0. The last update below points it at wearer #'s line # and sets
        // DATEVALUE2 to the route date plus days, the date the line ends.
        routeControlWithTransactions(id, LocalDate.now(), 1, "(# + 1, 303, #, #, 1, 0, 0, #, #, #, #, ?, 1, current_timestamp)");
        // The automatic flag of event 24 is inserted only if none exists, so its FLAG_ID need not
        // be #; that is why quitFlaggedGarments joins on event 24. SYSTEM_RANGE(1, 3) yields X =
        // 1, 2, 3, making garments # + 1 to # + 3 of line #, and SYSTEM_RANGE(1, 2) makes loose
        // items # + 1 and # + 2. That puts 5 items in circulation, matching CIRCINVENTORY 5.
        rows(id, "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (303, '303', 'Quit product')",
                "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, EVENT) select #, #, 24 from DUAL where not exists (select 1 from AUTOMATICFLAG where EVENT = 24)",
                "insert into GENDER (GENDER_ID, CODE) select #, 'N' from DUAL where not exists (select 1 from GENDER where CODE = 'N')",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEX, SEARCHNAME, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (#, #, 2, 'N', 'W', DATE '2020-01-01', DATE '9999-12-31', 1, current_timestamp)",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID) values (#, #, 1, #)",
                "insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, MAXINVENTORY, CIRCINVENTORY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP)"
                        + " values (#, #, #, #, #, 5, 5, DATE '2020-01-01', DATE '2999-12-31', 1, current_timestamp)",
                "insert into UNIQUEITEM (UNIQUEITEM_ID) select # + X from SYSTEM_RANGE(1, 3)",
                "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID) select # + X, #, # from SYSTEM_RANGE(1, 3)",
                "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, WEARERINVENTORY_ID) select # + X, # from SYSTEM_RANGE(1, 2)",
                "update ROUTETRANSACTION set WEARER_ID = #, WEARERINVENTORY_ID = #, DATEVALUE2 = DATEVALUE1 + " + days + " where ROUTETRANSACTION_ID = # + 1");

        runPlantProcess(id, 161, id);

        // Only the quit transaction's status is checked here; the callers check the line.
        assertEquals(2L, DbUtils.asLong(transactions(id).get(1)[0]));
    }

    /** The line's garments that carry the quit flag (automatic flag event 24) from today. */
    private static long quitFlaggedGarments(long id) throws Exception {
        // The range # to # + 3 covers garments # + 1 to # + 3. Only flags starting today count,
        // whatever the line's end date.
        return count("select count(*) from UNIQUEITEMFLAG F join AUTOMATICFLAG A on A.FLAG_ID = F.FLAG_ID and A.EVENT = 24 where F.UNIQUEITEM_ID between " + id + " and " + (id + 3)
                + " and F.STARTDATE = current_date");
    }

    @Test
    void theSettlementQuitsAWearersLineOnItsDateAndFlagsItsItemsInCirculationAndCancelsItsOpenWorkOrderLine() throws Exception {
        long id = 4681000;
        // work order 4830000 of the wearer's employment, whose line of the product size has 1 of 2 filled
        rows(id, "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, WEAREREMPLOYMENT_LINK_ID) values (4830000, 4830000, #)",
                "insert into WORKORDERLINE (WORKORDERLINE_ID, WORKORDER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUANTITYORDERED, QUANTITYFILLED, QUANTITYCANCELLED)"
                        + " values (4830000, 4830000, #, #, 2, 1, 0)");
        // The work order rows go in first because quitLine runs the settlement itself. With days =
        // 1 the line ends tomorrow.
        quitLine(id, 1);

        // the line ends on the transaction's date (tomorrow) with its circulation (garments and loose items) to return; its garments carry the quit flag from today
        assertEquals(1, count("select count(*) from WEARERINVENTORY where WEARERINVENTORY_ID = " + id + " and DATEINACTIVE = current_date + 1 and QTYTOBERETURNEDDECREASEMAX = 5"));
        // quitFlaggedGarments counts only unique item flags, so the 3 garments give 3. The return
        // quantity of 5 checked above is the 3 garments plus the 2 loose items.
        assertEquals(3, quitFlaggedGarments(id));
        // the rest of the open work order line is cancelled; the settlement's log (the run's process job) warns with its work order's number
        assertEquals(1, count("select QUANTITYCANCELLED from WORKORDERLINE where WORKORDERLINE_ID = 4830000"));
        // The cancelled quantity checked just above is 2 ordered less 1 filled. The log line is
        // found through the process job whose PLANTPROCESS_ID is #, at priority 2, with a message
        // led by two tab characters.
        assertEquals(1, count("select count(*) from ABSLOGPROCESSJOBLINE L join ABSLOGPROCESSJOBPART P on P.ABSLOGPROCESSJOBPART_ID = L.ABSLOGPROCESSJOBPART_ID"
                + " join ABSLOGPROCESSJOB J on J.ABSLOGPROCESSJOB_ID = P.ABSLOGPROCESSJOB_ID where J.PLANTPROCESS_ID = " + id
                + " and L.PRIORITY = 2 and L.MESSAGE = chr(9) || chr(9) || 'Canceled WorkOrder Number(s) = 4830000.'"));
    }

    @Test
    void aLineQuitByTheSettlementIsReactivatedWithoutItsQuitFlags() throws Exception {
        long id = 4700000;
        // With days = 0 the line's end date is today, so the reactivation below works on a line
        // that has already ended.
        quitLine(id, 0);
        // The flags exist before the reactivation, so their absence afterwards comes from it.
        assertEquals(3, quitFlaggedGarments(id));
        rows(id, "update CUSTOMER set DATEINACTIVE = DATE '2999-12-31' where CUSTOMER_ID = #", "update PRODUCT set TYPEOFMERCHANDISE = 2 where PRODUCT_ID = #"); // a garment customer for the gateway

        // the gateway reactivates the ended line until the end of its wearer (none): no item of the line, garment or loose item, keeps the quit flag
        var reactivated = gateway().perform(patch("/gateway/wearerInventories/reactivate").contentType(MediaType.APPLICATION_JSON).content("{\"customerNumber\":" + id
                + ",\"wearerNumber\":2,\"sequenceNumber\":1,\"productCode\":\"MAT" + id + "\",\"sizeCode\":\"L" + id + "\",\"finishingMethodCode\":\"F" + id + "\"}")).andReturn().getResponse();
        // The response body is the failure message, so a refused request shows its reason.
        assertEquals(200, reactivated.getStatus(), reactivated.getContentAsString());
        // The line's end moves back to 9999-12-31, the wearer's own end date written by quitLine.
        assertEquals(1, count("select count(*) from WEARERINVENTORY where WEARERINVENTORY_ID = " + id + " and DATEINACTIVE = DATE '9999-12-31'"));
        // No UNIQUEITEMFLAG row of any event remains for the garments, not just none of event 24.
        assertEquals(0, count("select count(*) from UNIQUEITEMFLAG where UNIQUEITEM_ID between " + id + " and " + (id + 3)));
        // Loose items hold their flag in their own FLAG_ID column, so they are checked apart from
        // the garments.
        assertEquals(0, count("select count(*) from NONUNIQUEITEM N join AUTOMATICFLAG A on A.FLAG_ID = N.FLAG_ID and A.EVENT = 24 where N.WEARERINVENTORY_ID = " + id));
    }

    @Test
    void theSettlementModifiesAWearerAndMovesItToAFreeLocker() throws Exception {
        long id = 4590400;
        // wearer 4 in locker L1 becomes wearer 5, Ann Smith, in the customer's free locker L5 (locker management)
        routeControlWithTransactions(id, LocalDate.now(), 1, "(# + 1, 311, #, #, 1, 0, 0, #, #, #, #, ?, 1, current_timestamp)");
        // Locker # (L1) starts occupied (2) and # + 5 (L5) free (1). The transaction carries the
        // new number 5 (NUMBERVALUE7) and department # (NUMBERVALUE8). It also carries full and
        // search names and the target locker, given both by id # + 5 (DOUBLEVALUE2) and by bank
        // and locker code.
        rows(id, "merge into ROUTETRANSACTIONTYPE (ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION) values (311, '311', 'Modify wearer')",
                "insert into GENDER (GENDER_ID, CODE) select #, 'N' from DUAL where not exists (select 1 from GENDER where CODE = 'N')",
                "insert into LOCKER (LOCKER_ID, BANK, CUSTOMER_ID, LOCKER, LOCKERSTATUS) values (#, 'B', #, 'L1', 2), (# + 5, 'B', #, 'L5', 1)",
                "insert into WEARER (WEARER_ID, CUSTOMER_ID, WEARERNUMBER, SEX, SEARCHNAME, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (#, #, 4, 'N', 'W', DATE '2020-01-01', DATE '2999-12-31', 1, current_timestamp)",
                "insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, LOCKER_ID) values (#, #, 1, #, #)",
                "update ROUTETRANSACTION set WEARER_ID = #, NUMBERVALUE7 = 5, NUMBERVALUE8 = #, STRINGVALUE1 = 'Ann Smith', STRINGVALUE3 = 'SMITH', DOUBLEVALUE2 = # + 5,"
                        + " STRINGVALUE9 = 'B', STRINGVALUE10 = 'L5' where ROUTETRANSACTION_ID = # + 1");

        runPlantProcess(id, 161, id);

        // the wearer renamed and renumbered, its employment in L5, which is occupied now; L1 is free again
        assertEquals(2L, DbUtils.asLong(transactions(id).get(1)[0]));
        // FULLNAME must equal the name from the transaction's STRINGVALUE1, and the employment
        // must now hold locker # + 5.
        assertEquals(1, count("select count(*) from WEARER W join WEAREREMPLOYMENT E on E.WEARER_ID = W.WEARER_ID where W.WEARER_ID = " + id
                + " and W.WEARERNUMBER = 5 and W.FULLNAME = 'Ann Smith' and E.LOCKER_ID = " + (id + 5)));
        // Ordered by LOCKER_ID: L1 (#) is back to free 1 and L5 (# + 5) is now occupied 2, the
        // statuses swapped.
        assertEquals(List.of(1L, 2L), inTransaction(con -> DbUtils.queryLongs("select LOCKERSTATUS from LOCKER where CUSTOMER_ID = ? order by LOCKER_ID", id)));
    }

}
