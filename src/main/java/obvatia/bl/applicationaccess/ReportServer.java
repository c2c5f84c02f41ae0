/*
 * Persistent record of one report server: its code, host and port, an active flag and the cluster
 * it belongs to, all held in plain fields behind accessors.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A report server (host and port) of a report server cluster. */
public class ReportServer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String host;
	private int port;
	/**
	 * A new server starts active. Only an explicit setActive(false) switches it off.
	 */
	private boolean active = true;
	/**
	 * Link back to the owning cluster, which lists its servers in allReportServers. Setting one
	 * side does not update the other.
	 */
	private ReportServerCluster reportServerCluster;

	public ReportServer() {
	}

	public ReportServer(long id) {
		super(id);
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public ReportServerCluster getReportServerCluster() { return reportServerCluster; }
	public void setReportServerCluster(ReportServerCluster reportServerCluster) { this.reportServerCluster = reportServerCluster; }
}
