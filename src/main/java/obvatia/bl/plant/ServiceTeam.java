/*
 * Persistent described child of a plant with a code and a sortAddress string, plus a dbFlag that
 * both constructors leave at 'X'.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

/**
 * A service team of a plant.
 */
public class ServiceTeam extends PersistentObjectDesc implements IPOChild {

	private char dbFlag = 'X';
	/**
	 * setPlant stores only this reference; the Plant has no team list to which the team would be
	 * added.
	 */
	private Plant plant;
	private String code;
	private String sortAddress;

	public ServiceTeam() {
	}

	public ServiceTeam(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}
}
