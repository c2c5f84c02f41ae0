/*
 * Sums the quantity of prepared items not yet issued, over one work order line or over all lines
 * of a work order, from WORKORDERLINEPREPARATION joined to WORKORDERLINE.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The items prepared for work order lines and not yet issued (WORKORDERLINEPREPARATION). */
@Repository
public class PDWorkOrderLinePreparation {

	/** The quantity prepared and not issued, for the work order line (forWOL) or for the work order. */
	public int getQuantityPreparedNotIssued(boolean forWOL, long id) throws ServerArchipelException {
		// A null ISSUED counts as not issued. forWOL only picks which of two fixed column names
		// goes into the SQL, and the ID is always bound as a parameter; for example, forWOL false
		// with a work order's ID sums over all its lines.
		return (int) DbUtils.queryLong(0, "select sum(p.QUANTITY) from WORKORDERLINEPREPARATION p, WORKORDERLINE wol where wol.WORKORDERLINE_ID = p.WORKORDERLINE_ID "
				+ "and nvl(p.ISSUED, 'N') = 'N' and " + (forWOL ? "wol.WORKORDERLINE_ID" : "wol.WORKORDER_ID") + " = ?", id);
	}
}
