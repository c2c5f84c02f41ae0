/*
 * Records, for one application server (name and port) on one date, the peak counts of single and
 * full users, and the single and full licences that stood beside them. It is a plain persistent
 * bean: values are only stored and returned, with nothing computed or checked here.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/** The most users connected at once to an application server on a day, with its licences then. */
public class PeakUsers extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String serverName;
	/**
	 * Together with serverName identifies the server; a port of 0 is the default when it is never
	 * set.
	 */
	private int serverPort;
	private Date peakDate;
	/**
	 * The user counts and the licence counts below are separate fields, so comparing use with
	 * licences is left to the reader of the record.
	 */
	private long singleUsers;
	private long fullUsers;
	private long singleLicenses;
	private long fullLicenses;

	public PeakUsers() {
	}

	public PeakUsers(long id) {
		super(id);
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public Date getPeakDate() {
		return peakDate;
	}

	public void setPeakDate(Date peakDate) {
		this.peakDate = peakDate;
	}

	public long getSingleUsers() {
		return singleUsers;
	}

	public void setSingleUsers(long singleUsers) {
		this.singleUsers = singleUsers;
	}

	public long getFullUsers() {
		return fullUsers;
	}

	public void setFullUsers(long fullUsers) {
		this.fullUsers = fullUsers;
	}

	public long getSingleLicenses() {
		return singleLicenses;
	}

	public void setSingleLicenses(long singleLicenses) {
		this.singleLicenses = singleLicenses;
	}

	public long getFullLicenses() {
		return fullLicenses;
	}

	public void setFullLicenses(long fullLicenses) {
		this.fullLicenses = fullLicenses;
	}
}
