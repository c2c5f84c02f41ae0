/*
 * Holds a reject reason as a persistent object that is also an IPOChild: its code, action and
 * type, a sequence number, web visibility, creator and creation time, and descriptions per
 * language. The IPOChild part is the dbFlag character, read and set through the overriding getter
 * and setter. getStringDescription picks the text for one language from the description list.
 */
package obvatia.bl.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class RejectReason extends PersistentObject implements IPOChild {

	private int action;
	/**
	 * Starts as an empty list. With no add method here, descriptions are changed through the list
	 * the getter returns or replaced through the setter; a null set there makes
	 * getStringDescription throw NullPointerException.
	 */
	private List<DescriptionObject> allDescriptions = new ArrayList<>();
	private String code;
	private int creationSystemUserID;
	private Timestamp creationTimestamp;
	private String description;
	private int rejectReasonType;
	/**
	 * A short, so sequence numbers range from -32768 to 32767.
	 */
	private short sequenceNumber;
	private boolean showOnWeb;
	/**
	 * Every new instance, from either constructor, starts with 'X', and only setDbFlag changes it.
	 */
	private char dbFlag = 'X';

	public RejectReason() {
		super();
	}

	public RejectReason(final long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getAction() {
		return action;
	}

	public void setAction(final int action) {
		this.action = action;
	}

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(final List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public int getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(final int creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(final Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public int getRejectReasonType() {
		return rejectReasonType;
	}

	public void setRejectReasonType(final int rejectReasonType) {
		this.rejectReasonType = rejectReasonType;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isShowOnWeb() {
		return showOnWeb;
	}

	public void setShowOnWeb(final boolean showOnWeb) {
		this.showOnWeb = showOnWeb;
	}

	/** The text of the description in the language, or null. */
	public String getStringDescription(final Language language) {
		// The first entry in list order whose language ID equals the given one wins. Entries
		// without a language are skipped, and a null language matches nothing.
		for (DescriptionObject descriptionObject : allDescriptions) {
			if (language != null && descriptionObject.getLanguage() != null && descriptionObject.getLanguage().getID() == language.getID()) {
				return descriptionObject.getDescription();
			}
		}
		return null;
	}
}
