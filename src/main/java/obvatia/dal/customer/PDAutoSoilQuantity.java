/*
 * Removes, recomputes and inspects the AUTOSOILQUANTITY rows of one product line. Each method is a
 * single statement run through DbUtils and keyed by PRODUCTLISTPERCUSTOMER_ID.
 */
package obvatia.dal.customer;

import java.util.List;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The automatic soil quantities of a product line, per delivery day (table AUTOSOILQUANTITY). */
@Repository
public class PDAutoSoilQuantity {

    public void removeAutoSoilQuantities(long plpcID) throws ServerArchipelException {
        DbUtils.update("delete from AUTOSOILQUANTITY where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
    }

    /** Sets each day's quantity of the product line to the fixed rent quantity of its active standard delivery lines. */
    public void updateAutosoil(ProductListPerCustomer plpc) throws ServerArchipelException {
        if (plpc == null) {
            return;
        }
        // Every row of the line gets the same total. With active lines of 3 and 5 and one line of
        // 2 inactive since yesterday, each row becomes 8; with no active line, each row becomes 0.
        DbUtils.update("update AUTOSOILQUANTITY set QUANTITY = (select coalesce(sum(SDL.FIXEDRENTQUANTITY), 0) from STANDARDDELIVERYLINE SDL "
                + "where SDL.PRODUCTLISTPERCUSTOMER_ID = AUTOSOILQUANTITY.PRODUCTLISTPERCUSTOMER_ID and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > current_date)) "
                + "where PRODUCTLISTPERCUSTOMER_ID = ?", plpc.getID());
    }

    public boolean hasRecords(long plpcID) throws ServerArchipelException {
        return !DbUtils.queryRows("select 1 from AUTOSOILQUANTITY where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID).isEmpty();
    }

    public boolean hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(long plpcID) throws ServerArchipelException {
        // abs keeps quantities of +2 and -2 from summing to 0. The aggregate always yields one
        // row, even when there are no records, so row 0 exists. Two rows of 0 give true; a single
        // row of 0 gives false.
        List<Object[]> rows = DbUtils.queryRows("select count(*), coalesce(sum(abs(QUANTITY)), 0) from AUTOSOILQUANTITY where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
        return DbUtils.asLong(rows.get(0)[0]) > 1 && DbUtils.asLong(rows.get(0)[1]) == 0;
    }
}
