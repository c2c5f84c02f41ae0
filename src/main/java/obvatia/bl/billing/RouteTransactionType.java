/*
 * Describes one route transaction type by its code, factory description and per-language
 * descriptions, and carries a one-character dbFlag as an IPOChild. Its lookup returns the
 * DescriptionObject on an exact language match and null otherwise, with no fallback.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.DescriptionObject;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

/**
 * The type of a route transaction.
 */
public class RouteTransactionType extends PersistentObject implements IPOChild {

	private String code;
	private String factoryDescription;
	private List<DescriptionObject> allDescriptions = new ArrayList<>();
	/**
	 * Starts as 'X' rather than the char default; the class stores the flag without giving its
	 * values any meaning.
	 */
	private char dbFlag = 'X';

	public RouteTransactionType() {
	}

	public RouteTransactionType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/** The description in the given language, or null when it has none in that language. */
	public DescriptionObject getDescription(Language language) {
		// A null list or a null language returns null at once; otherwise entries match by language
		// ID.
		if (allDescriptions != null && language != null) {
			for (DescriptionObject d : allDescriptions) {
				if (d.getLanguage() != null && d.getLanguage().getID() == language.getID()) {
					return d;
				}
			}
		}
		return null;
	}
}
