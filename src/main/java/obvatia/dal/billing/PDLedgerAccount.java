/*
 * The query given to the PDLookup constructor selects only ACCOUNTNUMBER by LEDGERACCOUNTS_ID, and
 * read copies that column into the account.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.LedgerAccount;
import obvatia.dal.PDLookup;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/** The ledger accounts (LEDGERACCOUNTS), read with the products' ledger accounts. */
@Repository
public class PDLedgerAccount extends PDLookup<LedgerAccount> {

	public PDLedgerAccount() {
		super("select ACCOUNTNUMBER from LEDGERACCOUNTS where LEDGERACCOUNTS_ID = ?");
	}

	@Override
	protected void read(ResultSet rs, LedgerAccount po) throws SQLException {
		// Column 1 is ACCOUNTNUMBER, the only column selected.
		po.setAccountNumber(rs.getString(1));
	}
}
