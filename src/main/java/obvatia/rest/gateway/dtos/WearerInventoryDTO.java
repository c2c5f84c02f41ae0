/*
 * One wearer inventory line, filled either from a gateway request or from database rows. Dates are
 * kept as longs and counts as ints. Overloaded setters accept the SQL date and long forms that a
 * row reader supplies and convert them, so either source fills the same fields. Dates go through
 * ABSDateUtils.fromLocalDateToLong.
 */
package obvatia.rest.gateway.dtos;


import java.util.List;

import obvatia.util.ABSDateUtils;

import lombok.Getter;
import lombok.Setter;

/** The data of a gateway call: wearer inventory. */
@Getter
@Setter
public class WearerInventoryDTO {
	private long customerNumber;
	private long wearerNumber;
	private long sequenceNumber;
	private String productCode;
	private String sizeCode;
	private long dateActive;
	private long dateInactive;
	private String finishingMethodCode;
	private String emblemTemplate;
	private String specialGrade;
	private String seasonCode;
	private int maxInventory;
	private String remark;
	private Integer dispenseCredit;
	private Integer changesPerWeek;
	private List<ModificationDTO> modifications;
	private long wearerInventoryID;
	private long customerID;
	private long wearerID;
	private long wearerEmploymentID;
	private long productID;
	private long sizeID;
	private long finishingMethodID;
	private long emblemTemplateID;
	private int maxInv;
	private int circInv;
	private int freeOfChargeQty;
	private long replacementPrice;
	private long specialGradeId;
	private String wearerInvModifications;
	private boolean suppressStateTaxLoss;

	// The gateway request sends dates as yyyyMMdd numbers; the wearer inventory list reads them from the database.
	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}

	/**
	 * SQL date overload: a null date stores 0, the same value an unset primitive field holds.
	 */
	public void setDateActive(java.sql.Date dateActive) {
		this.dateActive = dateActive == null ? 0 : ABSDateUtils.fromLocalDateToLong(dateActive.toLocalDate());
	}

	public void setDateInactive(long dateInactive) {
		this.dateInactive = dateInactive;
	}

	public void setDateInactive(java.sql.Date dateInactive) {
		this.dateInactive = dateInactive == null ? 0 : ABSDateUtils.fromLocalDateToLong(dateInactive.toLocalDate());
	}

	public void setMaxInventory(long maxInventory) {
		// Narrowed with a plain cast, which keeps only the low 32 bits of the long.
		this.maxInventory = (int) maxInventory;
	}

	/**
	 * Boxed overload keeps null, so an absent dispense credit stays null rather than becoming 0.
	 */
	public void setDispenseCredit(Integer dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	/**
	 * Long overload for callers that hold a long; it is narrowed by cast, like setMaxInventory.
	 */
	public void setDispenseCredit(long dispenseCredit) {
		this.dispenseCredit = (int) dispenseCredit;
	}
}
