/*
 * Holds one plant setting row as plain fields. The value is kept as text whatever its data type.
 * SystemSettingMin builds the typed view from the data type, value, name and usedAsDefault flag.
 * The getters and setters only pass references, and nothing here checks that the value parses
 * under the data type.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A system setting of a plant: its short name, group, data type (I integer, L long, F float, S string, C char, B boolean Y/N, D date yyyy-MM-dd), value as text and maximum (for number series).
 */
public class SystemSetting extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private String name;
	private String description;
	private String groupName;
	/**
	 * A one-letter code. SystemSettingMin reads null or any unknown code as text, so a misspelt
	 * code yields a String value rather than an error.
	 */
	private String dataType;
	/**
	 * The text form of the value. It is trimmed only when converted to a typed value, and a null
	 * here stays null in the typed view.
	 */
	private String value;
	private boolean usedAsDefault;
	/**
	 * Stays zero unless set. Nothing here compares the value against it.
	 */
	private long maxValue;

	public SystemSetting() {
	}

	public SystemSetting(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isUsedAsDefault() {
		return usedAsDefault;
	}

	public void setUsedAsDefault(boolean usedAsDefault) {
		this.usedAsDefault = usedAsDefault;
	}

	public long getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(long maxValue) {
		this.maxValue = maxValue;
	}
}
