/*
 * Links a turnover group to a ledger account for one country and market segment, so the same group
 * can post to different accounts per country and segment. dbFlag is a plain char with no checks.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.MarketSegment;

/**
 * The ledger account of a turnover group, for a country and market segment.
 */
public class LedgerAcctsPerTurnovergroup extends PersistentObject {

	private TurnoverGroup turnoverGroup;
	private LedgerAccount ledgerAccount;
	private Country country;
	private MarketSegment marketSegment;
	private char dbFlag;

	public LedgerAcctsPerTurnovergroup() {
	}

	public LedgerAcctsPerTurnovergroup(long id) {
		super(id);
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public LedgerAccount getLedgerAccount() {
		return ledgerAccount;
	}

	public void setLedgerAccount(LedgerAccount ledgerAccount) {
		this.ledgerAccount = ledgerAccount;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public MarketSegment getMarketSegment() {
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment) {
		this.marketSegment = marketSegment;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
