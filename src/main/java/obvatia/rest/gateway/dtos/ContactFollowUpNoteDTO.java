/*
 * Carries one follow-up note on a contact as plain fields with getters and setters: its id,
 * creation timestamp, the creating user's name and full name, the note text and a customer coms
 * name. Nothing is checked or derived, and each value is returned as it was set.
 */
package obvatia.rest.gateway.dtos;

public class ContactFollowUpNoteDTO {
	
	private long						contactFollowUpNoteID;
	/**
	 * Boxed, so null stands for a timestamp that was never set rather than zero.
	 */
	private Long						creationTimestamp;
	private String						createdByUserName;
	private String						createdByUserFullName;
	private String						note;
	private String						customerComsName;
	
	public long getContactFollowUpNoteID ()
	{
		return contactFollowUpNoteID;
	}
	
	public void setContactFollowUpNoteID (long globalNoteId)
	{
		this.contactFollowUpNoteID = globalNoteId;
	}
	
	public Long getCreationTimestamp ()
	{
		return creationTimestamp;
	}
	public void setCreationTimestamp (Long creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public String getCreatedByUserName ()
	{
		return createdByUserName;
	}
	public void setCreatedByUserName (String userName)
	{
		this.createdByUserName = userName;
	}

	public String getCreatedByUserFullName ()
	{
		return createdByUserFullName;
	}
	public void setCreatedByUserFullName (String userFullName)
	{
		this.createdByUserFullName = userFullName;
	}
	
	public String getNote ()
	{
		return note;
	}
	public void setNote (String note)
	{
		this.note = note;
	}

	public String getCustomerComsName ()
	{
		return customerComsName;
	}

	public void setCustomerComsName (String customerComsName)
	{
		this.customerComsName = customerComsName;
	}
	
}
