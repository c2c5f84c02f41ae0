package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.FlagResource;

import java.io.Serializable;

/**
 * The Class UniqueItemFlagDTO.
 */
public class UniqueItemFlagDTO implements Serializable {

	/**
	 * startDate is a long with no stated unit, and an unset start date reads as 0.
	 */
	private long startDate;
	/**
	 * freeText and flag may be null when never set.
	 */
	private String freeText;
	private FlagResource flag;
	private boolean accepted;
	/**
	 * The field and accessor names keep the spelling "Completness". Property names derived from
	 * the accessors depend on that exact spelling.
	 */
	private boolean includeCompletnessCheck;

	/**
	 * Gets the start date.
	 *
	 * @return the startDate
	 */
	public long getStartDate() {
		return startDate;
	}

	/**
	 * Sets the start date.
	 *
	 * @param startDate the startDate to set
	 */
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	/**
	 * Gets the free text.
	 *
	 * @return the freeText
	 */
	public String getFreeText() {
		return freeText;
	}

	/**
	 * Sets the free text.
	 *
	 * @param freeText the freeText to set
	 */
	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

	/**
	 * Gets the flag.
	 *
	 * @return the flag
	 */
	public FlagResource getFlag() {
		return flag;
	}

	/**
	 * Sets the flag.
	 *
	 * @param flag the flag to set
	 */
	public void setFlag(FlagResource flag) {
		this.flag = flag;
	}

	/**
	 * Checks if is accepted.
	 *
	 * @return the accepted
	 */
	public boolean isAccepted() {
		return accepted;
	}

	/**
	 * Sets the accepted.
	 *
	 * @param accepted the accepted to set
	 */
	public void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}
	
	/**
	 * Checks if is completeness check included.
	 *
	 * @return true, if is completeness check included
	 */
	public boolean isIncludeCompletnessCheck() {
		return includeCompletnessCheck;
	}

	/**
	 * Sets the completeness check included.
	 *
	 * @param includeCompletnessCheck
	 *            the new completeness check included
	 */
	public void setIncludeCompletnessCheck(boolean includeCompletnessCheck) {
		this.includeCompletnessCheck = includeCompletnessCheck;
	}
}
