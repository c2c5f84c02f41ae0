/*
 * Tells whether any unique residential item is linked to the given client, by counting its rows.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class ClientPDHelper {

	public boolean existsUriForClient(long clientID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from UNIQUERESIDENTIALITEM where CLIENT_ID = ?", clientID) > 0;
	}
}
