/*
 * Renews customer rent prices whose end date falls in a date range. One query selects the lines to
 * renew, applying every filter, and the loop then inserts a copy of each line that starts the day
 * after the old end and runs as many days as the old line. A progress listener is sized to the
 * number of lines, moved on per line and checked for cancellation before each one. In a test run
 * nothing is inserted, but the lines are still counted and reported.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.stereotype.Service;

/**
 * Renews the customer price lines (rent prices of the customers' product lists) that end between the two dates: each gets a
 * follow-up line with the same price and terms, from the day after its end for as long as it ran. Selected by customer number,
 * product code, invoice frequency (-1: any) and cluster code; a test run only counts.
 */
@Service
public class CPLRenewal {

    /**
     * The dates come in as longs and are turned into SQL dates. A customer number bound or a
     * frequency of -1 means no limit, and a blank product or cluster bound means no limit.
     */
    public void processRenewal(ProxyCallbackProgressListener proxyPL, long lfromDate, long ltoDate, long minCustomerNo, long maxCustomerNo,
            String minProduct, String maxProduct, long frequency, String minCluster, String maxCluster, boolean testRun)
            throws ServerArchipelException {
        Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
        Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
        // The end date must lie between the two dates, both included. The not exists clause drops
        // lines that already have a later line for the same product list and price type, so a
        // second run does not renew them again. With a cluster bound set, customers without a
        // cluster drop out, because their null code fails the comparison.
        List<Object[]> prices = DbUtils.queryRows("select RP.CUSTOMERRENTPRICE_ID, RP.STARTDATE, RP.ENDDATE from CUSTOMERRENTPRICE RP"
                + " join CUSTOMER C on C.CUSTOMER_ID = RP.CUSTOMER_ID join PRODUCT P on P.PRODUCT_ID = RP.PRODUCT_ID"
                + " left join CUSTOMERSPERCLUSTER CPC on CPC.CUSTOMERSPERCLUSTER_ID = C.CUSTOMERSPERCLUSTER_ID left join CLUSTER CL on CL.CLUSTER_ID = CPC.CLUSTER"
                + " where RP.ENDDATE between ? and ? and (? = -1 or C.CUSTOMERNUMBER >= ?) and (? = -1 or C.CUSTOMERNUMBER <= ?)"
                + " and (cast(? as varchar2(255)) is null or P.CODE >= ?) and (cast(? as varchar2(255)) is null or P.CODE <= ?) and (? = -1 or RP.INVOICEFREQUENCYNUMBER = ?)"
                + " and (cast(? as varchar2(255)) is null or CL.CODE >= ?) and (cast(? as varchar2(255)) is null or CL.CODE <= ?)"
                + " and not exists (select 1 from CUSTOMERRENTPRICE N where N.PRODUCTLISTPERCUSTOMER_ID = RP.PRODUCTLISTPERCUSTOMER_ID"
                + " and N.PRICETYPE = RP.PRICETYPE and N.STARTDATE > RP.ENDDATE) order by C.CUSTOMERNUMBER, P.CODE",
                fromDate, toDate, minCustomerNo, minCustomerNo, maxCustomerNo, maxCustomerNo, blankToNull(minProduct), blankToNull(minProduct),
                blankToNull(maxProduct), blankToNull(maxProduct), frequency, frequency, blankToNull(minCluster), blankToNull(minCluster),
                blankToNull(maxCluster), blankToNull(maxCluster));
        // The bar is sized to the number of selected lines before any work starts.
        proxyPL.setNoOfUnitsBar(prices.size());
        int renewed = 0;
        for (Object[] price : prices) {
            // Cancellation is checked before each line and ends the run with
            // ProcessCancelledException.
            if (proxyPL.isProcessCancelled()) {
                throw new ProcessCancelledException();
            }
            if (!testRun) {
                LocalDate end = day(price[2]);
                // The length is the day count from start to end. For example, start day 10 and end
                // day 40 give 30, so the new line runs from day 41 to day 71. A missing start date
                // gives 0, so the new line lasts only the day after the old end.
                long days = price[1] == null ? 0 : ChronoUnit.DAYS.between(day(price[1]), end);
                // Every price and term column is copied from the old row, found by its id; only
                // the new dates, a new sequence id and current timestamps differ.
                DbUtils.update("insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE, ENDDATE,"
                        + " PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SIZEBILLINGGROUP_ID, CHANGESPERWEEK, MAXINVENTORY, TYPEOFRENT,"
                        + " INVOICEFREQUENCYNUMBER, COEFFICIENT, FINISHINGMETHOD_ID, CUSTOMER_ID, CREATIONTIMESTAMP, TIMESTAMP)"
                        + " select SEQ_CUSTOMERRENTPRICE.nextval, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, ?, ?, PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID,"
                        + " SIZEDEFINITION_ID, SIZEBILLINGGROUP_ID, CHANGESPERWEEK, MAXINVENTORY, TYPEOFRENT, INVOICEFREQUENCYNUMBER, COEFFICIENT,"
                        + " FINISHINGMETHOD_ID, CUSTOMER_ID, current_timestamp, current_timestamp from CUSTOMERRENTPRICE where CUSTOMERRENTPRICE_ID = ?",
                        Date.valueOf(end.plusDays(1)), Date.valueOf(end.plusDays(1 + days)), DbUtils.asLong(price[0]));
            }
            // The line is counted in a test run too, so the message gives the number of lines that
            // would be renewed.
            renewed++;
            proxyPL.incrementBar();
        }
        proxyPL.setMessage((testRun ? "Test run: price lines to renew: " : "Price lines renewed: ") + renewed);
    }

    private static LocalDate day(Object date) {
        return DbUtils.asDate(date).toLocalDate();
    }

    private static String blankToNull(String value) {
        // Surrounding blanks are trimmed; null or blank becomes null, which turns that bound off
        // in the query.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
