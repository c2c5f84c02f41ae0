/*
 * Fills a URIScanInfo with the row and position codes of the sort-session location that holds the
 * item's client.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import java.util.List;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortingStation {

	/**
	 * Chains location to contents on location ID, and contents to UNIQUERESIDENTIALITEM on client.
	 * Only the first row is used; with no row, usi keeps its previous codes.
	 */
	public void loadRowCodeAndPositionCode(URIScanInfo usi, long ltxsortsessionID) throws ServerArchipelException {
		// The row and position of the location that the item's client has in the session.
		List<Object[]> rows = DbUtils.queryRows("select L.ROWCODE, L.POSITIONCODE from LTXSORTSESSIONLOCATION L join LTXSORTSESSIONLOCCONTENTS C "
				+ "on C.LTXSORTSESSIONLOCATION_ID = L.LTXSORTSESSIONLOCATION_ID join UNIQUERESIDENTIALITEM URI on URI.CLIENT_ID = C.CLIENT_ID "
				+ "where L.LTXSORTSESSION_ID = ? and URI.UNIQUERESIDENTIALITEM_ID = ?", ltxsortsessionID, usi.getId());
		if (!rows.isEmpty()) {
			usi.setRowCode((String) rows.get(0)[0]);
			usi.setPositionCode((String) rows.get(0)[1]);
		}
	}
}
