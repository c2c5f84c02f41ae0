/*
 * Spring service that rewrites customer product lines with raw SQL through DbUtils. A run record
 * from PDProductConversion guards each run: it is checked before the work starts and released in a
 * finally block once the work ends. Open conversion rows are applied in ID order, and within each
 * row the size-specific updates run first.
 */
package obvatia.bl.customer;

import java.util.List;

import obvatia.bl.Main;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDProductConversion;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * Runs the open product conversions (of all customers, or of the one customer when customerSelection is 1): the customer's
 * product lines of the source product (and source size) move to the destination product (and size), and the conversion is
 * marked done (STATUS 1). A test run changes nothing. One run at a time (CHECKPRODUCTCONVERSIONRUN).
 */
@Service
public class ProductConversionProcedures {

    public void convertProductsForCustomer(CallbackObject pl, String dialogCode, boolean testRun, int customerSelection, long customerId)
            throws ServerArchipelException {
        PDProductConversion pdProductConversion = Main.getBean(PDProductConversion.class);
        // Any record ID other than -1 throws before the try is entered, so the finally block never
        // deletes a run record that this call did not pass.
        if (pdProductConversion.getOrCreateCheckProductConversionRunRecord().getID() != -1) {
            throw new ServerArchipelException("A product conversion is already running (" + dialogCode + ")");
        }
        try {
            // With customerSelection 1, only the rows of customerId are read. Any other value,
            // e.g. 0 with customerId 42, reads the open rows of every customer. The columns are 0
            // id, 1 customer, 2 source product and 3 destination product.
            List<Object[]> conversions = DbUtils.queryRows("select PRODUCTCONVERSION_ID, CUSTOMER_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID"
                    + " from PRODUCTCONVERSION where (STATUS is null or STATUS = 0) and (? <> 1 or CUSTOMER_ID = ?) order by PRODUCTCONVERSION_ID",
                    customerSelection, customerId);
            for (Object[] conversion : conversions) {
                // Checked once per conversion: rows already set to STATUS 1 stay done, and the
                // rest stay open for a later run.
                if (pl != null && pl.isProcessCancelled()) {
                    break;
                }
                if (testRun) {
                    continue;
                }
                long conversionID = DbUtils.asLong(conversion[0]);
                List<Object[]> sizes = DbUtils.queryRows("select SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID from PRODUCTCONVERSIONSIZE"
                        + " where PRODUCTCONVERSION_ID = ?", conversionID);
                for (Object[] size : sizes) {
                    // Runs before the product-wide update below, because that update moves every
                    // source line first and would leave these size-matched updates finding
                    // nothing.
                    DbUtils.update("update PRODUCTLISTPERCUSTOMER set PRODUCT_ID = ?, SIZEDEFINITION_ID = ? where CUSTOMER_ID = ? and PRODUCT_ID = ?"
                            + " and SIZEDEFINITION_ID = ?", conversion[3], size[1], conversion[1], conversion[2], size[0]);
                }
                DbUtils.update("update PRODUCTLISTPERCUSTOMER set PRODUCT_ID = ? where CUSTOMER_ID = ? and PRODUCT_ID = ?", conversion[3], conversion[1],
                        conversion[2]);
                DbUtils.update("update PRODUCTCONVERSION set STATUS = 1 where PRODUCTCONVERSION_ID = ?", conversionID);
            }
        } finally {
            pdProductConversion.deleteCheckProductConversionRun();
        }
    }
}
