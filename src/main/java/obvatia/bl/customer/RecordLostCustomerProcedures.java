/*
 * Records a lost customer in two calls that pass their state through the SelectionCriteria. The
 * first call sums the residual values of the customer's matching garments and writes an invoice
 * header with one line per garment, adding the total and the new invoice ID to the criteria. The
 * second call reads that ID back, loads and finalizes the invoice through BillingMgr, then changes
 * the status of the same garments. It must get the criteria the first call returned, or no invoice
 * is finalized.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.billing.BillingMgr;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Service;

/**
 * Records a lost customer (CUSTOMER_ID of the criteria) in two steps: the residual values of its rental garments that are
 * not ragged go on a new invoice; then that invoice is finalized and the garments are ragged.
 */
@Service
public class RecordLostCustomerProcedures {

    /**
     * Where-clause with one placeholder, the customer ID; a null CUSTOMEROWNED or STATUS_ID counts
     * as a match, and both steps use this clause so they pick the same garments.
     */
    private static final String RENTAL_NOT_RAGGED = "CUSTOMER_ID = ? and (CUSTOMEROWNED is null or CUSTOMEROWNED <> 'Y')"
            + " and (STATUS_ID is null or STATUS_ID not in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40'))";

    /** The criteria with the new invoice (INVOICEHEADER_ID) and its residual value total (RESIDUALVALUE); no invoice without garments. */
    public SelectionCriteria recordLostCustomer_calcResValAndCreateInvoice(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
        long customerID = DbUtils.conditionLong(sc, "CUSTOMER_ID", -1);
        List<Object[]> items = DbUtils.queryRows("select UNIQUEITEM_ID, PRODUCT_ID, SIZEDEFINITION_ID, RESIDUALVALUEAMOUNT from UNIQUEITEM where "
                + RENTAL_NOT_RAGGED + " order by UNIQUEITEM_ID", customerID);
        double total = 0;
        for (Object[] item : items) {
            total += DbUtils.asDouble(item[3]);
        }
        // Added before the empty check, so the caller always gets RESIDUALVALUE, 0 when no
        // garments match; garments worth 12.50 and 7.50 give 20.0.
        sc.addEqualCondition("RESIDUALVALUE", total);
        if (items.isEmpty()) {
            return sc;
        }
        // The ID is drawn from the sequence first so the header and every line can be written with
        // it.
        long invoiceID = DbUtils.queryLong(0, "select SEQ_INVOICEHEADER.nextval from dual");
        // The header takes the customer as bill-to, deliver-to and pay-by party and uses its
        // default invoice business unit; the total fills both the amount without VAT and the
        // amount to pay.
        DbUtils.update("insert into INVOICEHEADER (INVOICEHEADER_ID, INVOICEDATE, BILLTOCUSTOMER_LINK_ID, DELTOCUSTOMER_LINK_ID, PAYBYCUSTOMER_LINK_ID,"
                + " INVOICEBUSINESSUNIT_ID, TOTALAMOUNTEXCLVAT, PAYTHISAMOUNT, INTERNALREMARK, TIMESTAMP)"
                + " select ?, ?, CUSTOMER_ID, CUSTOMER_ID, CUSTOMER_ID, DEFAULTINVOICEBUSINESSUNIT_ID, ?, ?, ?, current_timestamp from CUSTOMER where CUSTOMER_ID = ?",
                invoiceID, Date.valueOf(LocalDate.now()), total, total, "Lost customer: residual values", customerID);
        int lineNumber = 0;
        for (Object[] item : items) {
            double value = DbUtils.asDouble(item[3]);
            // One line per garment in UNIQUEITEM_ID order, numbered from 1 by the pre-increment,
            // quantity 1 with the residual value as both price and amount, and the garment ID as
            // code.
            DbUtils.update("insert into INVOICELINE (INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, AMOUNT, PRICE, BILLEDQTY,"
                    + " PRODUCT_ID, SIZEDEFINITION_ID, TIMESTAMP) values (SEQ_INVOICELINE.nextval, ?, ?, ?, ?, ?, ?, 1, ?, ?, current_timestamp)",
                    invoiceID, ++lineNumber, String.valueOf(item[0]), "Residual value", value, value, item[1], item[2]);
        }
        sc.addEqualCondition("INVOICEHEADER_ID", invoiceID);
        return sc;
    }

    /** Finalizes the invoice of the first step (INVOICEHEADER_ID) and rags the customer's rental garments; the finalized invoice. */
    public InvoiceHeader recordLostCust_FinalizeInvAndRagGarments(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
        long customerID = DbUtils.conditionLong(sc, "CUSTOMER_ID", -1);
        long invoiceID = DbUtils.conditionLong(sc, "INVOICEHEADER_ID", -1);
        InvoiceHeader invoice = null;
        // Only a positive ID from the first step leads to finalization; otherwise the method
        // returns null but still changes the garments' status below.
        if (invoiceID > 0) {
            invoice = new InvoiceHeader(invoiceID);
            Main.getBean(PDInvoiceHeader.class).load(invoice);
            List<InvoiceHeader> finalized = Main.getBean(BillingMgr.class).finalizeInvoice(invoice);
            // The first finalized header replaces the loaded one; a null or empty result keeps the
            // loaded header.
            if (finalized != null && !finalized.isEmpty()) {
                invoice = finalized.get(0);
            }
        }
        // Keeps the old status in PREVSTATUS_ID and stamps today's date; afterwards these rows no
        // longer match the clause, so a repeated first step finds no garments.
        DbUtils.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40'),"
                + " STATUSCHANGEDATE = ? where " + RENTAL_NOT_RAGGED, Date.valueOf(LocalDate.now()), customerID);
        return invoice;
    }
}
