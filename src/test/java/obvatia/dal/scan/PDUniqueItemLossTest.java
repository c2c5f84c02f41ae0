/*
 * Tests that the direct-invoice query of PDUniqueItemLoss returns a customer's open pool-item
 * losses that have not been charged yet, and the charged pool-item losses that came back, which
 * are to be credited. It also tests that marking both on an invoice removes them from the next
 * query. One transaction seeds four losses, queries the charges and the credits, marks them on
 * invoice 600091 with setLinesInvoiced, and reads back which rows carry that invoice. A second
 * transaction then checks that both queries come back empty.
 */
package obvatia.dal.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.AbsServerTestBase;
import obvatia.dal.DbUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The losses of pool items that a direct invoice charges, and those it credits when the item came back. */
class PDUniqueItemLossTest extends AbsServerTestBase {

    @Test
    void openPoolLossesAreChargedAndReturnedChargedOnesCredited() throws Exception {
        PDUniqueItemLoss pd = context.getBean(PDUniqueItemLoss.class);
        Date today = Date.valueOf(LocalDate.now());
        List<Long> charged = inTransaction(con -> {
            // items 600011-600013 are pool items, 600014 a wearer's item; losses of customer 600010
            for (String sql : new String[] {
                    "insert into UNIQUEITEM (UNIQUEITEM_ID, POOLITEM) values (600011, 1), (600012, 1), (600013, 1), (600014, 0)",
                    "insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, UNIQUEITEM_ID, CUSTOMER_ID, LOSSDATE, RETURNEDDATE, INVOICEHEADER_ID) values"
                            + " (600011, 600011, 600010, DATE '2026-01-05', null, null)," // open, not charged yet
                            + " (600012, 600012, 600010, DATE '2026-01-05', DATE '2026-02-01', 600090)," // charged, came back
                            + " (600013, 600013, 600010, DATE '2026-01-05', null, 600090)," // charged, still away
                            + " (600014, 600014, 600010, DATE '2026-01-05', null, null)" }) { // not a pool item
                DbUtils.update(sql);
            }
            // The boolean picks charges (true) or credits (false), and column 0 of each row is the
            // loss ID. Of the four seeded losses, only 600011 is open and uncharged on a pool
            // item, and only 600012 was charged and has a return date. 600013 was charged but is
            // still away, so it is neither, and 600014 is excluded because its item is not a pool
            // item.
            List<Object[]> losses = pd.getUniqueItemLossToDirectInvoice(600010, today, true, 0);
            List<Object[]> credits = pd.getUniqueItemLossToDirectInvoice(600010, today, false, 0);
            assertEquals(List.of(600011L), losses.stream().map(r -> DbUtils.asLong(r[0])).toList());
            assertEquals(List.of(600012L), credits.stream().map(r -> DbUtils.asLong(r[0])).toList());
            // as the route control invoice marks them: the losses charged on it, the credits credited on it
            pd.setLinesInvoiced(new ArrayList<>(losses), 600091, true);
            pd.setLinesInvoiced(new ArrayList<>(credits), 600091, false);
            // 600011 should now carry 600091 in INVOICEHEADER_ID and 600012 in
            // CREDITINVOICEHEADER_ID, so the same query catches both kinds of mark.
            return DbUtils.queryLongs("select UNIQUEITEMLOSS_ID from UNIQUEITEMLOSS where CUSTOMER_ID = 600010 and (INVOICEHEADER_ID = 600091"
                    + " or CREDITINVOICEHEADER_ID = 600091) order by UNIQUEITEMLOSS_ID");
        });
        assertEquals(List.of(600011L, 600012L), charged);
        // This runs in a separate transaction after the marking one has returned. Once the rows
        // are marked, neither a charge query nor a credit query may return them again, so the two
        // sizes sum to 0.
        assertEquals(0, AbsServerTestBase.<Integer>inTransaction(con -> pd.getUniqueItemLossToDirectInvoice(600010, today, true, 0).size()
                + pd.getUniqueItemLossToDirectInvoice(600010, today, false, 0).size()));
    }
}
