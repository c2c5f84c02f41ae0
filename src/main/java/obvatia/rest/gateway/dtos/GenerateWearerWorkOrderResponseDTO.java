package obvatia.rest.gateway.dtos;

import java.util.List;

/**
 * The response to the call for Generate Wearer Work Order.
 * 
 */
public class GenerateWearerWorkOrderResponseDTO extends GatewayResponseDTO
{
	/** Contains the generated order numbers for the employments' wearers sent as parameters. */
	private List <GeneratedWOForEmployment> workOrderNumbers;

	/**
	 * @return	Contains the generated order numbers for the employments' wearers sent as parameters.
	 */
	public List <GeneratedWOForEmployment> getWorkOrderNumbers ()
	{
		// Returns the stored list itself, so changes the caller makes are seen in this response.
		return workOrderNumbers;
	}

	/**
	 * @param	workOrderNumbers	Contains the generated order numbers for the employments' wearers sent as parameters.
	 */
	public void setWorkOrderNumbers (List <GeneratedWOForEmployment> workOrderNumbers)
	{
		// Keeps the caller's list without copying it.
		this.workOrderNumbers = workOrderNumbers;
	}
}
