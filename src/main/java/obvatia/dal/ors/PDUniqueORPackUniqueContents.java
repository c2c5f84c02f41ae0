/*
 * Answers whether a unique item appears in UNIQUEORPACKUNIQUECONTENTS, by counting its rows there
 * and treating any count above 0 as packed inside another pack.
 */
package obvatia.dal.ors;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The unique items packed as contents of OR packs (table UNIQUEORPACKUNIQUECONTENTS). */
@Repository
public class PDUniqueORPackUniqueContents {

	/** Whether the pack (its unique item) is packed as content of another pack. */
	public boolean isORPackContentOfAnotherPack(long uniqueItemID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from UNIQUEORPACKUNIQUECONTENTS where UNIQUEITEM_ID = ?", uniqueItemID) > 0;
	}
}
