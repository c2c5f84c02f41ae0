/*
 * Links one customer to one setting by their IDs and holds that customer's value for it, as a
 * persistent object. The object's own ID is passed to the superclass constructor.
 */
package obvatia.bl.garment.mua;

import obvatia.bl.PersistentObject;

/** The value of one MyUniformAssistant setting for one customer (table MUACUSTOMERSETTINGS). */
public class MUACustomerSettings extends PersistentObject {

	private long customerId;
	private long muaSettingsId;
	private String settingValue;

	public MUACustomerSettings() {
		super();
	}

	/**
	 * Hands the ID to the persistent superclass; the customer and setting IDs stay 0 until set.
	 */
	public MUACustomerSettings(final long id) {
		super(id);
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(final long customerId) {
		this.customerId = customerId;
	}

	public long getMuaSettingsId() {
		return muaSettingsId;
	}

	public void setMuaSettingsId(final long muaSettingsId) {
		this.muaSettingsId = muaSettingsId;
	}

	public String getSettingValue() {
		return settingValue;
	}

	public void setSettingValue(final String settingValue) {
		this.settingValue = settingValue;
	}
}
