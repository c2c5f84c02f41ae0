/*
 * Checks whether any authorisation definition other than efaID begins on the given start date,
 * across the whole table and not per function. The date is bound as a java.sql.Date built from its
 * millisecond value.
 */
package obvatia.dal.plant;

import obvatia.dal.DbUtils;
import java.util.Date;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDEmployeeFunctionAuthDef {

	public boolean existsEFADWithSameStartDate(Date startDate, long efaID) throws ServerArchipelException {
		// Another authorisation definition (not efaID itself) that starts on the same day.
		return DbUtils.queryLong(0, "select count(*) from EMPLOYEEFUNCTIONAUTHDEF where STARTDATE = ? and EMPLOYEEFUNCTIONAUTHDEF_ID <> ?",
				new java.sql.Date(startDate.getTime()), efaID) > 0;
	}
}
