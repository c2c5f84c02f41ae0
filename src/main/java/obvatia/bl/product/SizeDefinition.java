/*
 * Describes a size with its code, its billing group, and flags for activity and unfinished length.
 * As an IPOChild it also carries an edit flag, and its accessors store and return values without
 * checks.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import obvatia.bl.IPOChild;

/**
 * A size (S, M, 52 ...) that products are made in.
 */
public class SizeDefinition extends PersistentObjectDesc implements IPOChild {

	/**
	 * Every new instance starts as 'X', the same default that the other IPOChild rows in this
	 * package use.
	 */
	private char dbFlag = 'X';
	private String code;
	private SizeBillingGroup sizeBillingGroup;
	private boolean active;
	/**
	 * False by default, like active, so a new size is neither active nor marked as unfinished
	 * length until the setters run.
	 */
	private boolean unfinishedLength;

	public SizeDefinition() {
	}

	public SizeDefinition(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isUnfinishedLength() {
		return unfinishedLength;
	}

	public void setUnfinishedLength(boolean unfinishedLength) {
		this.unfinishedLength = unfinishedLength;
	}
}
