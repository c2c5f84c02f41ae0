/*
 * Tests two reports on a rent customer's standard delivery line. createLine builds the customer
 * and one line whose keys all equal the test's id, then runs the caller's extra SQL.
 * cancellationFee adds department, distribution point and period settings and calls BillingMgr.
 * The third test adds days and amounts per day and calls DeliveryMgr. Each test uses its own id,
 * so the rows of different tests don't collide.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dal.DbUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The reports of a customer's standard delivery lines: the cancellation fee (BillingMgr) and the delivered amounts per week (DeliveryMgr). */
class StandardDeliveryReportsTest extends AbsServerTestBase {

    /** A rent customer (InvoiceJobGeneratorTest) with a line of a weekly delivery scheme at its distribution point, and the further rows. */
    private static void createLine(long id, String... rows) throws Exception {
        // The rows below refer to the customer's distribution point and product lists through the
        // same id, so the customer must exist first.
        InvoiceJobGeneratorTest.createRentCustomer(id);
        inTransaction(con -> {
            // The three fixed rows come before the caller's rows, so extra rows may update or
            // refer to the scheme, delivery and line already inserted; the line has a fixed rent
            // quantity of 4.
            for (String sql : java.util.stream.Stream.concat(java.util.stream.Stream.of("insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (#, 'W#', 1)",
                    "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (#, #)",
                    "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERDISTRIBPOINT_ID,"
                            + " DELIVERYSCHEME_ID, FIXEDRENTQUANTITY, DATEACTIVE) values (#, #, #, #, #, 4, DATE '2020-01-01')"), java.util.Arrays.stream(rows)).toList()) {
                // Every # becomes the id, so "# + 1" is left for the database to add: in the third
                // test it gives 924982 for the second day and scheme entry.
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            // inTransaction needs a result from the callback, but nothing is read from this one.
            return null;
        });
    }

    /** The cancellation fee's rows on the date for a line (createLine) of department 7, distribution point 3, with its contract and cancel advance periods (prolongation 28). */
    private static List<ReportParam> cancellationFee(long id, int contractPeriod, int cancelAdvancePeriod, long date) throws Exception {
        // These updates give the department the code 7 and the distribution point the number 3
        // that the report call selects, and they put the line's periods on its product list per
        // distribution point.
        createLine(id, "update DEPARTMENT set CODE = '7' where DEPARTMENT_ID = #",
                "update DISTRIBUTIONPOINT set DISTRIBUTIONPOINTNUMBER = 3 where DISTRIBUTIONPOINT_ID = #",
                "update PRODUCTLISTPERDISTRIBPOINT set CONTRACTPERIOD = " + contractPeriod + ", PROLONGATIONPERIOD = 28, CANCELADVANCEPERIOD = " + cancelAdvancePeriod
                        + " where PRODUCTLISTPERDISTRIBPOINT_ID = #");
        // Each selection value is passed as two equal arguments: the department code, the
        // distribution point number and the three id-based strings. The call therefore picks out
        // only this test's rows, and it runs inside BillingProcessesTest.asBusinessUnit for the
        // id.
        return BillingProcessesTest.asBusinessUnit(id, () -> context.getBean(BillingMgr.class).calculateCancellationFee(date, id,
                7, 7, 3, 3, "MAT" + id, "MAT" + id, "L" + id, "L" + id, "F" + id, "F" + id));
    }

    /** A rent customer's active line gives one row: its line and fixed rent quantity (its distribution point's department is read for the totals). */
    @Test
    void theCancellationFeeGivesARowPerActiveLine() throws Exception {
        long id = 924971;
        List<ReportParam> rows = cancellationFee(id, 364, 28, 20990101L);
        // Each row is reduced to its number and number1 values: the line id as a double and the
        // fixed rent quantity 4 from createLine.
        assertEquals(List.of(List.of((double) id, 4.0)), rows.stream().map(r -> List.of(r.getNumberValue(), r.getNumber1Value())).toList());
    }

    /** A line cancelled on the day its contract ends (no advance period) has no period left: its row shows no fee, and the report goes on. */
    @Test
    void aLineCancelledAtTheEndOfItsContractGivesARowWithoutFee() throws Exception {
        long id = 4957001;
        // The line's DATEACTIVE falls in a leap year, so 366 days of contract end exactly on the
        // report date, and an advance period of 0 leaves no days to charge.
        List<ReportParam> rows = cancellationFee(id, 366, 0, 20210101L);
        // number7 and number8 must both be 0.0 for the fee, while the line and its quantity still
        // appear.
        assertEquals(List.of(List.of((double) id, 4.0, 0.0, 0.0)), rows.stream().map(r -> List.of(r.getNumberValue(), r.getNumber1Value(), r.getNumber7Value(),
                r.getNumber8Value())).toList());
    }

    /** A line's amounts per day count in every week (its scheme's frequency 1) on the days that the customer's scheme and the line's department deliver. */
    @Test
    void theDeliveredAmountsPerWeekCountTheDaysOfTheLinesDepartment() throws Exception {
        long id = 924981;
        // Monday (day number 1) and Wednesday (3) are both in the customer's scheme, with amounts
        // 5 and 2. DEPARTMENTDELIVERYDAY lists only Monday for the department, so only the amount
        // 5 should count.
        createLine(id, "insert into DAY (DAY_ID, CODE, DAYNUMBER) values (#, 'MO', 1)", "insert into DAY (DAY_ID, CODE, DAYNUMBER) values (# + 1, 'WE', 3)",
                "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (#, #, #, #, 'Y')",
                "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID, ACTIVE) values (# + 1, #, # + 1, #, 'Y')",
                "insert into DEPARTMENTDELIVERYDAY (DEPARTMENT_ID, DAY_ID) values (#, #)",
                "insert into SDLAMOUNTPERDAY (STANDARDDELIVERYLINE_ID, DAYNUMBER, AMOUNT) values (#, 1, 5)",
                "insert into SDLAMOUNTPERDAY (STANDARDDELIVERYLINE_ID, DAYNUMBER, AMOUNT) values (#, 3, 2)");
        java.util.Map<?, ?> weeks = inTransaction(con -> context.getBean(obvatia.bl.delivery.DeliveryMgr.class).getDeliveredAmountsPerWeek(id, -1, null, null, -1, 2030));
        // Set.copyOf collapses the weekly values, so a single element 5 means every week got
        // Monday's 5 and none added Wednesday's 2; a null value would make copyOf throw.
        assertEquals(java.util.Set.of(5), java.util.Set.copyOf(weeks.values()));
        // Frequency 1 puts an entry in every week, which gives 52 for the year argument 2030.
        assertEquals(52, weeks.size());
    }
}
