/*
 * Holds one flag entry for a unique residential item as a persistent object: the item's ID as a
 * long, a start date, a code with its description, free text and a one-character dbFlag. Every
 * field is set and read through plain accessors, with no checks and no link between code and
 * description.
 */
package obvatia.bl.pwb;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class UniqueResidentialItemFlag extends PersistentObject {

	public UniqueResidentialItemFlag() {
	}

	/**
	 * Passes the ID on to the PersistentObject constructor; the no-argument form leaves it to the
	 * superclass default.
	 */
	public UniqueResidentialItemFlag(long id) {
		super(id);
	}

	private Date startDate;
	private long uniqueResidentialItemID;
	/**
	 * Starts as the char value 0 here, unlike the scan-package children that start dbFlag at 'X'.
	 */
	private char dbFlag;
	private String freeText;
	private String code;
	private String description;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public long getUniqueResidentialItemID() {
		return uniqueResidentialItemID;
	}

	public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
		this.uniqueResidentialItemID = uniqueResidentialItemID;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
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
}
