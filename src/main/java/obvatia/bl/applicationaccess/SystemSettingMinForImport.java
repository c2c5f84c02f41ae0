/*
 * Adds setters to the typed setting value so an importer can fill the value and flag directly,
 * bypassing the parent's text parsing.
 */
package obvatia.bl.applicationaccess;

/** A system setting value read from a settings debug file instead of the database. */
public class SystemSettingMinForImport extends SystemSettingMin {

	private static final long serialVersionUID = 1L;

	public void setValue(Object value) {
		this.value = value;
	}

	public void setUseAsDefault(boolean usedAsDefault) {
		this.usedAsDefault = usedAsDefault;
	}
}
