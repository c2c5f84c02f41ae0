package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** The default settings (column layout, as text) of a web grid, used for users without own settings. */
public class DefaultWebGridSettings extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String gridName;
	private String settings;

	public DefaultWebGridSettings() {
	}

	public DefaultWebGridSettings(long id) {
		super(id);
	}

	public String getGridName() { return gridName; }
	public void setGridName(String gridName) { this.gridName = gridName; }
	public String getSettings() { return settings; }
	public void setSettings(String settings) { this.settings = settings; }
}
