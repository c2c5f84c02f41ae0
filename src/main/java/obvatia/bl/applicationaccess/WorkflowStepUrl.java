/*
 * Holds one web address for a workflow step and whether it opens by itself. The address string is
 * stored without parsing or checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A web page that a workflow step shows.
 */
public class WorkflowStepUrl extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String url;
	/**
	 * False by default until setAutoOpen(true) is called.
	 */
	private boolean autoOpen;

	public WorkflowStepUrl() {
	}

	public WorkflowStepUrl(long id) {
		super(id);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isAutoOpen() {
		return autoOpen;
	}

	public void setAutoOpen(boolean autoOpen) {
		this.autoOpen = autoOpen;
	}
}
