package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.SystemSetting;

/**
 * Resource form of SystemSetting.
 */
public class SystemSettingResource extends PersistentResource<SystemSetting> {
	private String code;
	private String value;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
