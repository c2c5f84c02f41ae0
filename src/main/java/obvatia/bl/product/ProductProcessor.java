/*
 * Reads the due conversions once and walks them in start date order. For each conversion it
 * updates both product line tables, then reports progress and a final count through the callback.
 */
package obvatia.bl.product;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.stereotype.Service;

/**
 * Converts the old products to the new ones: each phase-out conversion of a customer product line (PRODUCTCONVERSIONCPL) that
 * has started moves the line (and its line at the distribution point) from the old product to the new one.
 */
@Service
public class ProductProcessor {

    public void convertOldProductToNewProduct(CallbackObject pl) throws ServerArchipelException {
        ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(pl);
        // Only conversions that have a new product and a start date up to today's date are read.
        // Each row comes back as the customer line ID, the distribution point line ID, the old
        // product and the new product, which the updates index as 0 to 3.
        List<Object[]> conversions = DbUtils.queryRows("select PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCT_ID, NEWPRODUCT_ID"
                + " from PRODUCTCONVERSIONCPL where NEWPRODUCT_ID is not null and STARTDATE <= ? order by STARTDATE", Date.valueOf(LocalDate.now()));
        progress.setNoOfUnitsBar(conversions.size());
        int converted = 0;
        for (Object[] conversion : conversions) {
            // Checked before each conversion. A cancel ends the run with ProcessCancelledException
            // and skips the final message, and this method does not undo the conversions already
            // made.
            if (progress.isProcessCancelled()) {
                throw new ProcessCancelledException();
            }
            // Each update matches only while the line still has the old product, so running the
            // job again changes nothing for conversions already done. Because rows are ordered by
            // start date, a chain such as A to B and then B to C ends at C.
            int lines = DbUtils.update("update PRODUCTLISTPERCUSTOMER set PRODUCT_ID = ? where PRODUCTLISTPERCUSTOMER_ID = ? and PRODUCT_ID = ?",
                    conversion[3], conversion[0], conversion[2]);
            lines += DbUtils.update("update PRODUCTLISTPERDISTRIBPOINT set PRODUCT_ID = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ? and PRODUCT_ID = ?",
                    conversion[3], conversion[1], conversion[2]);
            // A conversion counts once when either table changed. For example, 1 customer line and
            // 0 distribution point lines give lines = 1 and add 1 to the count.
            if (lines > 0) {
                converted++;
            }
            progress.incrementBar();
        }
        progress.setMessage("Product lines converted to the new product: " + converted);
    }
}
