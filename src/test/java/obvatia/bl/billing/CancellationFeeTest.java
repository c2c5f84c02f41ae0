package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dal.DbUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The cancellation fee report of a customer's standard delivery lines (BillingMgr.calculateCancellationFee). */
class CancellationFeeTest extends AbsServerTestBase {

    /** A rent customer's active line gives one row: its line and fixed rent quantity (its distribution point's department is read for the totals). */
    @Test
    void theCancellationFeeGivesARowPerActiveLine() throws Exception {
        long id = 924971;
        InvoiceJobGeneratorTest.createRentCustomer(id);
        inTransaction(con -> {
            for (String sql : new String[] {"update DEPARTMENT set CODE = '7' where DEPARTMENT_ID = #",
                    "update DISTRIBUTIONPOINT set DISTRIBUTIONPOINTNUMBER = 3 where DISTRIBUTIONPOINT_ID = #",
                    "update PRODUCTLISTPERDISTRIBPOINT set CONTRACTPERIOD = 364, PROLONGATIONPERIOD = 28, CANCELADVANCEPERIOD = 28 where PRODUCTLISTPERDISTRIBPOINT_ID = #",
                    "insert into DELIVERYSCHEME (DELIVERYSCHEME_ID, CODE, FREQUENCY) values (#, 'W#', 1)",
                    "insert into STANDARDDELIVERY (STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID) values (#, #)",
                    "insert into STANDARDDELIVERYLINE (STANDARDDELIVERYLINE_ID, STANDARDDELIVERY_ID, PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERDISTRIBPOINT_ID,"
                            + " DELIVERYSCHEME_ID, FIXEDRENTQUANTITY, DATEACTIVE) values (#, #, #, #, #, 4, DATE '2020-01-01')"}) {
                DbUtils.update(sql.replace("#", String.valueOf(id)));
            }
            return null;
        });
        List<ReportParam> rows = BillingProcessesTest.asBusinessUnit(id, () -> context.getBean(BillingMgr.class).calculateCancellationFee(20990101L, id,
                7, 7, 3, 3, "MAT" + id, "MAT" + id, "L" + id, "L" + id, "F" + id, "F" + id));
        assertEquals(List.of(List.of((double) id, 4.0)), rows.stream().map(r -> List.of(r.getNumberValue(), r.getNumber1Value())).toList());
    }
}
