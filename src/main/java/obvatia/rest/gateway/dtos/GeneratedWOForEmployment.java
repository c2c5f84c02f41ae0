package obvatia.rest.gateway.dtos;

import java.io.Serializable;

/**
 * Contains the generated WO number for an Employment (Wearer).
 * 
 * A list of these will be created for the employment numbers sent as parameters.
 * 
 */
public class GeneratedWOForEmployment implements Serializable
{
	/** The employment number for which we are creating this WO. */
	private short				employmentNumber;
	/** The WO number which was generated for this Employment. */
	private long				workOrderNumber;

	/**
	 * @param employmentNumber
	 *            The employment number for which we are creating this WO.
	 * @param workOrderNumber
	 *            The WO number which was generated for this Employment.
	 */
	public GeneratedWOForEmployment (short employmentNumber, long workOrderNumber)
	{
		// The employment number is a short, so its values are limited to -32768..32767.
		this.employmentNumber = employmentNumber;
		this.workOrderNumber = workOrderNumber;
	}

	/**
	 * @return The employment number for which we are creating this WO.
	 */
	public short getEmploymentNumber ()
	{
		return employmentNumber;
	}

	/**
	 * @param employmentNumber
	 *            The employment number for which we are creating this WO.
	 */
	public void setEmploymentNumber (short employmentNumber)
	{
		this.employmentNumber = employmentNumber;
	}

	/**
	 * @return The WO number which was generated for this Employment.
	 */
	public long getWorkOrderNumber ()
	{
		return workOrderNumber;
	}

	/**
	 * @param workOrderNumber
	 *            The WO number which was generated for this Employment.
	 */
	public void setWorkOrderNumber (long workOrderNumber)
	{
		this.workOrderNumber = workOrderNumber;
	}
}
