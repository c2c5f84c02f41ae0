/*
 * Persistent described plant holding its code, name, language, country, timezone text and numeric
 * hour difference, an image, two turnover group references and the list of its departments. The
 * three constructors differ only in whether the id and code are set. None of them calls
 * fillDefaultValues, so a Plant made with new has timezoneHrsDiff 0 until that method or the
 * setter runs.
 */
package obvatia.bl.plant;

import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.PersistentObjectDesc;

import java.util.List;

/**
 * A plant (laundry site): its code, name, language, country and timezone, and its plant departments.
 */
public class Plant extends PersistentObjectDesc {

	private String code;
	private String name;
	private Language language;
	private Country country;
	private String timezone;
	/**
	 * Independent of timezone: setTimezone does not recompute this value, so only callers keep the
	 * two in step.
	 */
	private int timezoneHrsDiff;
	private byte[] image;
	private TurnoverGroup creditSqueezeTurnoverGroup;
	private TurnoverGroup roundAmntTurnoverGroup;
	/**
	 * Held by reference and null until set; storing the list does not set the plant of each
	 * PlantDepartment in it.
	 */
	private List<PlantDepartment> allPlantDepartments;

	public Plant() {
	}

	public Plant(long id) {
		super(id);
	}

	public Plant(long id, String code) {
		super(id);
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getTimezoneHrsDiff() {
		return timezoneHrsDiff;
	}

	public void setTimezoneHrsDiff(int timezoneHrsDiff) {
		this.timezoneHrsDiff = timezoneHrsDiff;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public TurnoverGroup getCreditSqueezeTurnoverGroup() {
		return creditSqueezeTurnoverGroup;
	}

	public void setCreditSqueezeTurnoverGroup(TurnoverGroup creditSqueezeTurnoverGroup) {
		this.creditSqueezeTurnoverGroup = creditSqueezeTurnoverGroup;
	}

	public TurnoverGroup getRoundAmntTurnoverGroup() {
		return roundAmntTurnoverGroup;
	}

	public void setRoundAmntTurnoverGroup(TurnoverGroup roundAmntTurnoverGroup) {
		this.roundAmntTurnoverGroup = roundAmntTurnoverGroup;
	}

	public List<PlantDepartment> getAllPlantDepartments() {
		return allPlantDepartments;
	}

	public void setAllPlantDepartments(List<PlantDepartment> allPlantDepartments) {
		this.allPlantDepartments = allPlantDepartments;
	}

	/**
	 * New plants start with an unknown timezone offset (-999) until a timezone is stored.
	 */
	public void fillDefaultValues() {
		// Overwrites any offset already present: after setTimezoneHrsDiff(2), a call here leaves
		// -999.
		timezoneHrsDiff = -999;
	}
}
