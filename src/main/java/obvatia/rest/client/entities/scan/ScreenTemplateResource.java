/*
 * Wraps a screen template as the list of its line resources.
 */
package obvatia.rest.client.entities.scan;

import obvatia.bl.scan.ScreenTemplate;
import obvatia.rest.client.entities.PersistentResource;

import java.util.List;

public class ScreenTemplateResource extends PersistentResource<ScreenTemplate> {

	private List<ScreenTemplateLineResource> screenTemplateLines;

	public List<ScreenTemplateLineResource> getScreenTemplateLines() {
		return screenTemplateLines;
	}

	/**
	 * The reference is stored as given, not copied, so later changes to the caller's list show
	 * through this resource.
	 */
	public void setScreenTemplateLines(List<ScreenTemplateLineResource> screenTemplateLines) {
		this.screenTemplateLines = screenTemplateLines;
	}
}
