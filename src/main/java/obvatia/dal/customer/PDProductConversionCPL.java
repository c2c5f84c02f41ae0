/*
 * Answers phase-out lookups on PRODUCTCONVERSIONCPL through DbUtils queries, without mapping rows
 * to objects.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The product conversions of the customer product lines (table PRODUCTCONVERSIONCPL): a phased-out product line and the product that replaces it. */
@Repository
public class PDProductConversionCPL {

    /** The product that replaces the phased-out product at the distribution point on the date, -1 when there is none. */
    public long getPhaseOutConversionProduct(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date)
            throws ServerArchipelException {
        // Every key column must match, and only rows started on or before the date qualify.
        // Sorting newest first puts the latest started replacement first, and -1 is the default
        // when none matches.
        return DbUtils.queryLong(-1, "select NEWPRODUCT_ID from PRODUCTCONVERSIONCPL where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? "
                + "and DISTRIBUTIONPOINT_ID = ? and STARTDATE <= ? order by STARTDATE desc", productID, sizeDefinitionID, finishingMethodID, distributionPointID, date);
    }

    /** The product lines (IDs) that phase out at the product line of the distribution point. */
    public List getPhaseOutCPLForDIP(long plpdpID) throws ServerArchipelException {
        // The IDs come oldest start date first.
        return DbUtils.queryLongs("select PRODUCTLISTPERCUSTOMER_ID from PRODUCTCONVERSIONCPL where PRODUCTLISTPERDISTRIBPOINT_ID = ? order by STARTDATE", plpdpID);
    }
}
