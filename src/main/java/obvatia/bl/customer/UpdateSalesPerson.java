/*
 * Reassigns the first sales employee of customers through one count query and one update that
 * share a WHERE clause built from the selection flags.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import org.springframework.stereotype.Service;

/** Hands the customers of a sales person (or of a zip code) over to another sales person. */
@Service
public class UpdateSalesPerson {

    /**
     * Sets the new sales person on the customers: with selectZIPCode 1 only those whose visit address has the zip code, with
     * selectReplace 1 only those of the current sales person. Without canCommit nothing is changed (a test run); the number of
     * customers concerned is returned either way.
     */
    public int updateSalesPerson(ProxyCallbackProgressListener pl, int selectZIPCode, String zipCode, int selectReplace, long currentSalesPersonID,
            String currentPerson, long newSalesPersonID, String newPerson, boolean canCommit, String calledFromDialog) throws ServerArchipelException {
        // Starting with 1 = 1 lets each optional condition be appended with " and"; when neither
        // flag is 1 the count and the update cover every customer.
        StringBuilder where = new StringBuilder(" where 1 = 1");
        // Holds the bind values in the order of their placeholders in the WHERE clause.
        List<Object> values = new ArrayList<>();
        if (selectZIPCode == 1) {
            where.append(" and VISITADDRESS_ID in (select ADDRESS_ID from ADDRESS where ZIPCODE = ?)");
            values.add(zipCode);
        }
        if (selectReplace == 1) {
            where.append(" and SALESEMPLOYEE1_ID = ?");
            values.add(currentSalesPersonID);
        }
        int count = (int) DbUtils.queryLong(0, "select count(*) from CUSTOMER" + where, values.toArray());
        if (canCommit && count > 0) {
            List<Object> updateValues = new ArrayList<>();
            // The new sales person comes first because its placeholder precedes the WHERE clause:
            // with both flags set the values are [new ID, zip code, current ID].
            updateValues.add(newSalesPersonID);
            updateValues.addAll(values);
            DbUtils.update("update CUSTOMER set SALESEMPLOYEE1_ID = ?" + where, updateValues.toArray());
        }
        return count;
    }
}
