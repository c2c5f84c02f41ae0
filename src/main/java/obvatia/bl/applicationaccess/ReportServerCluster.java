/*
 * Persistent record of a report server cluster: its name, default and active flags, the report
 * type it serves, its servers and the round robin position among them.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A group of report servers that renders the reports of workstations.
 */
public class ReportServerCluster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int reportType;
	/**
	 * Starts at 0. This class does not bound it, so code that indexes allReportServers with it
	 * relies on the value staying below the list size.
	 */
	private int roundRobin;
	/**
	 * Starts as an empty list and is null only if setAllReportServers is given null.
	 */
	private java.util.ArrayList<ReportServer> allReportServers = new java.util.ArrayList<>();

	private String name;
	private boolean defaultCluster;
	/**
	 * Unlike ReportServer.active, a new cluster starts inactive.
	 */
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

	/** Same as isDefaultCluster(). */
	public boolean isDefaultServerCluster() { return isDefaultCluster(); }
	/** The kind of reports the cluster prints (0: all). */
	public int getReportType() { return reportType; }
	public void setReportType(int reportType) { this.reportType = reportType; }
	/**
	 * Returns the list itself, not a copy, so adding or removing servers through it changes this
	 * cluster.
	 */
	public java.util.ArrayList<ReportServer> getAllReportServers() { return allReportServers; }
	public void setAllReportServers(java.util.ArrayList<ReportServer> allReportServers) { this.allReportServers = allReportServers; }
	/** Index in allReportServers of the server that gets the next report (round robin over the servers). */
	public int getRoundRobin() { return roundRobin; }
	public void setRoundRobin(int roundRobin) { this.roundRobin = roundRobin; }
}
