/*
 * Persistent, described garment modification with codes, inactive date, executor, web and stock
 * options, and two repair types plus an unconfirmed flag. ModificationsPerGroup extends it, so the
 * same fields also appear on each group entry. The class holds values only; callers decide how
 * they combine.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import obvatia.bl.garment.Flag;
import obvatia.bl.scan.RepairType;

import java.sql.Date;

/**
 * A modification (repair, alteration) of a garment.
 */
public class Modification extends PersistentObjectDesc {

	private String code;
	/**
	 * Kept apart from code; neither value is derived from the other here.
	 */
	private String legacyModificationCode;
	/**
	 * A java.sql.Date (day only), null when unset. Nothing here keeps it in step with the active
	 * flag.
	 */
	private Date dateInactive;
	/**
	 * Plain int with no range check; default 0.
	 */
	private int executedBy;
	private boolean stockWithStandardSize;
	private boolean useInWebApplication;
	/**
	 * Separate from dateInactive; setting one never changes the other.
	 */
	private boolean active;
	/**
	 * Both repair types have the same type and are set on their own; either may be null.
	 */
	private RepairType repairType;
	private RepairType repairTypeCOG;
	/**
	 * Null until set.
	 */
	private Flag unconfirmedFlag;

	public Modification() {
	}

	public Modification(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLegacyModificationCode() {
		return legacyModificationCode;
	}

	public void setLegacyModificationCode(String legacyModificationCode) {
		this.legacyModificationCode = legacyModificationCode;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public int getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(int executedBy) {
		this.executedBy = executedBy;
	}

	public boolean isStockWithStandardSize() {
		return stockWithStandardSize;
	}

	public void setStockWithStandardSize(boolean stockWithStandardSize) {
		this.stockWithStandardSize = stockWithStandardSize;
	}

	public boolean isUseInWebApplication() {
		return useInWebApplication;
	}

	public void setUseInWebApplication(boolean useInWebApplication) {
		this.useInWebApplication = useInWebApplication;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public RepairType getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairType repairType) {
		this.repairType = repairType;
	}

	public RepairType getRepairTypeCOG() {
		return repairTypeCOG;
	}

	public void setRepairTypeCOG(RepairType repairTypeCOG) {
		this.repairTypeCOG = repairTypeCOG;
	}

	public Flag getUnconfirmedFlag() {
		return unconfirmedFlag;
	}

	public void setUnconfirmedFlag(Flag unconfirmedFlag) {
		this.unconfirmedFlag = unconfirmedFlag;
	}
}
