/*
 * Persistent holder of one ScreenComponent reference, which stays null until set; every
 * ScreenTemplateLine creates one of these for its field.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ScreenComponentDialog extends PersistentObject {

	private ScreenComponent screenComponent;

	public ScreenComponentDialog() {
		super();
	}

	public ScreenComponentDialog(final long id) {
		super(id);
	}

	public ScreenComponent getScreenComponent() {
		return screenComponent;
	}

	public void setScreenComponent(final ScreenComponent screenComponent) {
		this.screenComponent = screenComponent;
	}
}
