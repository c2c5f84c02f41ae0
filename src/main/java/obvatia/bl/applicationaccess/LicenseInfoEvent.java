/*
 * Persistent record that pairs a licence with an application server, plus a sequence number and an
 * activation time. It holds values only and checks nothing about them.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

/** The activation of a license on an application server (LICENSEINFOEVENT row). */
public class LicenseInfoEvent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * References the full LicenseInfo object rather than just its ID, unlike
	 * LicenseInfoAdjustment, which keeps plain long IDs.
	 */
	private LicenseInfo licenseInfo;
	private ApplicationServer applicationServer;
	/**
	 * Plain long, 0 until set; nothing here assigns or orders it.
	 */
	private long sequenceNumber;
	/**
	 * Null until set; no default time is filled in.
	 */
	private Timestamp activationTimestamp;

	public LicenseInfoEvent() {
	}

	public LicenseInfoEvent(long id) {
		super(id);
	}

	public LicenseInfo getLicenseInfo() { return licenseInfo; }
	public void setLicenseInfo(LicenseInfo licenseInfo) { this.licenseInfo = licenseInfo; }
	public ApplicationServer getApplicationServer() { return applicationServer; }
	public void setApplicationServer(ApplicationServer applicationServer) { this.applicationServer = applicationServer; }
	public long getSequenceNumber() { return sequenceNumber; }
	public void setSequenceNumber(long sequenceNumber) { this.sequenceNumber = sequenceNumber; }
	public Timestamp getActivationTimestamp() { return activationTimestamp; }
	public void setActivationTimestamp(Timestamp activationTimestamp) { this.activationTimestamp = activationTimestamp; }
}
