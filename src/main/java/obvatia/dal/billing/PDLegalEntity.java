/*
 * Answers whether any row exists in LEGALENTITY by counting all its rows; an empty table gives
 * false and any count above zero gives true.
 */
package obvatia.dal.billing;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Reads the legal entities (LEGALENTITY) that invoices can be issued by.
 */
@Repository
public class PDLegalEntity {

	/** Whether any legal entity is defined. */
	public boolean existsLegalEntity() throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from LEGALENTITY") > 0;
	}
}
