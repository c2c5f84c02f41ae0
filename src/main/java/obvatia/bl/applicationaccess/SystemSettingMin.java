package obvatia.bl.applicationaccess;

/**
 * The value of a system setting of a plant, as the settings cache holds it.
 */
public class SystemSettingMin implements java.io.Serializable {

	private String shortName;
	private String value;
	private boolean usedAsDefault;

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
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

	private static final long serialVersionUID = 1L;
}
