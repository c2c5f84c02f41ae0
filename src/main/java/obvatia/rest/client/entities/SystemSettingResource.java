/*
 * Bean carrying one system setting as a name, a data type string and a value string; the value
 * stays text here and is not converted according to dataType.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.SystemSetting;

/**
 * Resource form of SystemSetting.
 */
public class SystemSettingResource extends PersistentResource<SystemSetting> {
	private String name;
	private String dataType;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
}
