/*
 * Gives the ID of a country's postal code format from POSTALCODEDEFINITION, using one DbUtils
 * query bound to the country ID.
 */
package obvatia.dal.customer;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The postal code formats per country (table POSTALCODEDEFINITION). */
@Repository
public class PDPostalCodeDefinition {

    /** The country's postal code format, -1 when it has none. */
    public long getDefIDPerCountry(long countryID) throws ServerArchipelException {
        return DbUtils.queryLong(-1, "select POSTALCODEDEFINITION_ID from POSTALCODEDEFINITION where COUNTRY_ID = ?", countryID);
    }
}
