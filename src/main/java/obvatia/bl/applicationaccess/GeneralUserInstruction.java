/*
 * Holds a code, three dates and three lists: descriptions and instructions as DescriptionObject
 * entries per language, and the linked screens as UserInstructionPerScreen. getDescription and
 * getInstruction pick one language's entry through the shared linear search find. The lists start
 * empty, but the setters store whatever they get, including null, which find then treats as "no
 * entry".
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * An instruction shown to the users of the screens it is linked to, between two dates; description and instruction text per language.
 */
public class GeneralUserInstruction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private Date dateActive;
	private Date dateInactive;
	/**
	 * A third date stored apart from the active range; nothing here compares any of the three
	 * dates with each other or with today.
	 */
	private Date endDateAutoMsg;
	/**
	 * Declared as ArrayList rather than List, so the setters for descriptions and instructions
	 * accept only ArrayList instances.
	 */
	private ArrayList<DescriptionObject> allDescriptions = new ArrayList<>();
	private ArrayList<DescriptionObject> allInstructions = new ArrayList<>();
	private List<UserInstructionPerScreen> allScreens = new ArrayList<>();

	public GeneralUserInstruction() {
	}

	public GeneralUserInstruction(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public Date getEndDateAutoMsg() {
		return endDateAutoMsg;
	}

	public void setEndDateAutoMsg(Date endDateAutoMsg) {
		this.endDateAutoMsg = endDateAutoMsg;
	}

	public ArrayList<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(ArrayList<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public ArrayList<DescriptionObject> getAllInstructions() {
		return allInstructions;
	}

	public void setAllInstructions(ArrayList<DescriptionObject> allInstructions) {
		this.allInstructions = allInstructions;
	}

	public List<UserInstructionPerScreen> getAllScreens() {
		return allScreens;
	}

	public void setAllScreens(List<UserInstructionPerScreen> allScreens) {
		this.allScreens = allScreens;
	}

	/**
	 * Returns the first entry whose language id equals the given language's id, or null when the
	 * list or language is null or nothing matches. Entries without a language are skipped, and
	 * with two entries for one language the earlier wins. Example: entries for languages 1 and 2,
	 * asked for 2, give the second; asked for 3, null.
	 */
	private static DescriptionObject find(List<DescriptionObject> list, Language language) {
		if (list == null || language == null) return null;
		for (DescriptionObject d : list) {
			if (d.getLanguage() != null && d.getLanguage().getID() == language.getID()) return d;
		}
		return null;
	}

	public DescriptionObject getDescription(Language language) {
		return find(allDescriptions, language);
	}

	public DescriptionObject getInstruction(Language language) {
		return find(allInstructions, language);
	}
}
