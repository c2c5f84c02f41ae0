/*
 * Gathers the parameters of a request for a customer's contracts: a code, active and inactive
 * dates, an account manager number, a continue-service flag and the next anniversary date. It only
 * stores and returns them and overrides nothing from the request base type.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

/**
 * Container of request parameters for a call to get the contracts for a Customer.
 *
 */
public class ContractsPerCustomerDTO extends GatewayRequestDTO
{
	private String		code;
	/**
	 * The java.sql.Date objects are kept by reference, so later changes the caller makes to a Date
	 * after setting it show through the getter.
	 */
	private Date		dateActive;
	private Date		dateInactive;
	private Long		accountManagerNumber;
	private Boolean		continueService;
	private Date		nextAnniversaryDate;

	public String getCode ()
	{
		return code;
	}
	public void setCode (String code)
	{
		this.code = code;
	}
	public Date getDateActive ()
	{
		return dateActive;
	}
	public void setDateActive (Date dateActive)
	{
		this.dateActive = dateActive;
	}
	public Date getDateInactive ()
	{
		return dateInactive;
	}
	public void setDateInactive (Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}
	public Long getAccountManagerNumber ()
	{
		return accountManagerNumber;
	}
	public void setAccountManagerNumber (Long accountManagerNumber)
	{
		this.accountManagerNumber = accountManagerNumber;
	}
	/**
	 * Returns the Boolean as stored, null when never set; unboxing it to boolean would then throw
	 * NullPointerException.
	 */
	public Boolean isContinueService ()
	{
		return continueService;
	}
	public void setContinueService (Boolean continueService)
	{
		this.continueService = continueService;
	}
	public Date getNextAnniversaryDate ()
	{
		return nextAnniversaryDate;
	}
	public void setNextAnniversaryDate (Date nextAnniversaryDate)
	{
		this.nextAnniversaryDate = nextAnniversaryDate;
	}
}
