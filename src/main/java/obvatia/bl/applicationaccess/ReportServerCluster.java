package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A group of report servers that renders the reports of workstations.
 */
public class ReportServerCluster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private boolean defaultCluster;
	private boolean active;

	public ReportServerCluster() {
	}

	public ReportServerCluster(long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefaultCluster() {
		return defaultCluster;
	}

	public void setDefaultCluster(boolean defaultCluster) {
		this.defaultCluster = defaultCluster;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
