/*
 * Describes a turnover group by code and description, with a db flag, a link to another
 * TurnoverGroup and a list of ledger accounts. All members are plain get/set pairs.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.PersistentObject;

/**
 * A turnover group: revenue is booked per turnover group on its ledger accounts.
 */
public class TurnoverGroup extends PersistentObject {

	private String code;
	private String description;
	private char dbFlag = 'X';
	private TurnoverGroup turnoverGroup;
	/**
	 * A raw List: its element type is not checked, so callers must cast what they read. It is null
	 * until set.
	 */
	private List ledgerAccounts;

	public TurnoverGroup() {
	}

	public TurnoverGroup(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public List getLedgerAccounts() {
		return ledgerAccounts;
	}

	public void setLedgerAccounts(List ledgerAccounts) {
		this.ledgerAccounts = ledgerAccounts;
	}

}
