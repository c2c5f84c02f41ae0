package obvatia.rest.gateway.dtos;

import java.sql.Date;

/**
 * Little DTO to receive the data of a request to get the basic Packing Note information for
 * all the Packing Notes for a given Customer, Department (if selected) and Delivery Date.
 * 
 * 
 */
public class PackingNoteInfoRequestDTO extends GatewayRequestDTO
{
	/**
	 * A primitive long that holds this class's own copy of the customer number for the overridden
	 * accessors below.
	 */
	private long			customerNumber;
	/**
	 * The filters below are boxed or object types; null means that filter is not applied.
	 */
	private Long			departmentNumber;
	private Date			deliveryDate;
	private String			status;
	private Long			noteNumber;

	/**
	 * @return The Customer number
	 */
	@Override
	public long getCustomerNumber ()
	{
		// Overrides the GatewayRequestDTO accessor, so callers using the base type get this field.
		return customerNumber;
	}

	/**
	 * @param customerNumber		Sets the Customer Number
	 */
	@Override
	public void setCustomerNumber (long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	/**
	 * @return The optional Department Number to filter with
	 */
	public Long getDepartmentNumber ()
	{
		return departmentNumber;
	}

	/**
	 * @param departmentNumber		Sets the optional Department Number to filter with
	 */
	public void setDepartmentNumber (Long departmentNumber)
	{
		this.departmentNumber = departmentNumber;
	}

	/**
	 * @return The optional Delivery Date to filter with
	 */
	public Date getDeliveryDate ()
	{
		return deliveryDate;
	}

	/**
	 * @param deliveryDate		Sets the optional Delivery Date to filter with
	 */
	public void setDeliveryDate (Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	/**	@return The optional Packing Note Status to filter with */
	public String getStatus()
	{
		return status;
	}

	/**
	 * @param status The optional Packing Note Status to filter with
	 */
	public void setStatus(String status)
	{
		this.status = status;
	}

	/**
	 * @param noteNumber		The optional Packing Note Number to filter with
	 */
	public void setNoteNumber (Long noteNumber)
	{
		this.noteNumber = noteNumber;
	}

	/**	@return The optional Packing Note Number to filter with */
	public Long getNoteNumber ()
	{
		return noteNumber;
	}
}
