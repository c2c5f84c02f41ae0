/*
 * Mutable employee row built on PersistentObject, carrying plain display values: a number, a name,
 * a function description and a plant name rather than references to related objects.
 */
package obvatia.dto.plant;

import obvatia.bl.PersistentObject;

/**
 * An employee as a search list shows it: number, name, function and plant.
 */
public class DTOEmployee extends PersistentObject {

	private long number;
	private String name;
	/**
	 * Held as text, so the function itself cannot be reached from this row.
	 */
	private String functionDesc;
	private String plantName;

	public DTOEmployee() {
	}

	public DTOEmployee(long id) {
		super(id);
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFunctionDesc() {
		return functionDesc;
	}

	public void setFunctionDesc(String functionDesc) {
		this.functionDesc = functionDesc;
	}

	public String getPlantName() {
		return plantName;
	}

	public void setPlantName(String plantName) {
		this.plantName = plantName;
	}
}
