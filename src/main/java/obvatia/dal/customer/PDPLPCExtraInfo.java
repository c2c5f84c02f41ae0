/*
 * Reads the control maximum inventory of one product line of one customer, found through the
 * customer, product, size definition and finishing method.
 */
package obvatia.dal.customer;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The extra information of the product lines per customer (table PLPCEXTRAINFO). */
@Repository
public class PDPLPCExtraInfo {

    /** The control maximum inventory of the customer's product line, 0 when there is none. */
    public int getPlpcExtraInfoControlMaxInventory(long customerID, long productID, long sizeDefinitionID, long fmID) throws ServerArchipelException {
        // The join follows PRODUCTLISTPERCUSTOMER_ID from the product line to its extra info, and
        // the long result is cast down to int.
        return (int) DbUtils.queryLong(0, "select E.CONTROLMAXINVENTORY from PLPCEXTRAINFO E join PRODUCTLISTPERCUSTOMER P on P.PRODUCTLISTPERCUSTOMER_ID = E.PRODUCTLISTPERCUSTOMER_ID "
                + "where P.CUSTOMER_ID = ? and P.PRODUCT_ID = ? and P.SIZEDEFINITION_ID = ? and P.FINISHINGMETHOD_ID = ?", customerID, productID, sizeDefinitionID, fmID);
    }
}
