package obvatia.rest.gateway.dtos;

/**
 * The response to the call for Add Packing Note.
 * 
 */
public class AddPackingNoteResponseDTO extends GatewayResponseDTO
{
	/** The Packing Note number of the just created Packing note. */
	private long noteNumber;

	/**
	 * @return	The Packing Note number of the just created Packing note.
	 */
	public long getNoteNumber ()
	{
		// A primitive long, so a response whose number was never set reports 0 here, not null.
		return noteNumber;
	}

	/**
	 * @param	noteNumber	The Packing Note number of the just created Packing note.
	 */
	public void setNoteNumber (long noteNumber)
	{
		this.noteNumber = noteNumber;
	}
}
