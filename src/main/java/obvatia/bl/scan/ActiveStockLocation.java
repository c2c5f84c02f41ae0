/*
 * Describes an active stock location by section, a location string and a nullable Long uniqueID,
 * and owns two child lists of ActiveStockLocationDay and ActiveStockLocationDelScheme entries. The
 * lists are stored and returned as given, without copying, so a caller that changes a returned
 * list changes this object's state. Both lists start as null until set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import java.util.List;

public class ActiveStockLocation extends PersistentObject {

	private List<ActiveStockLocationDay> allDays;
	private List<ActiveStockLocationDelScheme> allDelSchemes;
	private String section;
	private Long uniqueID;
	private String location;

	public ActiveStockLocation() {
		super();
	}

	public ActiveStockLocation(final long id) {
		super(id);
	}

	public List<ActiveStockLocationDay> getAllDays() {
		return allDays;
	}

	public void setAllDays(final List<ActiveStockLocationDay> allDays) {
		this.allDays = allDays;
	}

	public List<ActiveStockLocationDelScheme> getAllDelSchemes() {
		return allDelSchemes;
	}

	public void setAllDelSchemes(final List<ActiveStockLocationDelScheme> allDelSchemes) {
		this.allDelSchemes = allDelSchemes;
	}

	public String getSection() {
		return section;
	}

	public void setSection(final String section) {
		this.section = section;
	}

	public Long getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(final Long uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
