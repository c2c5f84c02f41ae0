/*
 * Holds a taxing city or county of a state together with its tax rates, as a bean that also
 * implements IPOChild.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A city or county of a state that levies its own tax (type 1 city, 2 county).
 */
public class CityCounty extends PersistentObject implements IPOChild {

	private String code;
	private String name;
	/**
	 * A plain int: 1 and 2 are the only values named above, and nothing here rejects other values.
	 */
	private int type;
	private States states;
	private boolean active;
	/**
	 * Every new instance, from either constructor, starts with 'X'.
	 */
	private char dbFlag = 'X';
	/**
	 * Null until set; the list object is kept, not copied, so later changes made through the
	 * caller's reference show here.
	 */
	private List<CityCountyTaxRate> allTaxRates;

	public CityCounty() {
	}

	public CityCounty(long id) {
		super(id);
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public States getStates() {
		return states;
	}

	public void setStates(States states) {
		this.states = states;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public List<CityCountyTaxRate> getAllTaxRates() {
		return allTaxRates;
	}

	public void setAllTaxRates(List<CityCountyTaxRate> allTaxRates) {
		this.allTaxRates = allTaxRates;
	}

}
