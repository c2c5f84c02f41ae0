/*
 * Persistent record of one uploaded licence: its file name, the licence content, when it was
 * created, a remark and whether it is the latest licence. LicenseComparator parses the file name
 * and content of two of these to compare plant modules.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * A licence file loaded into the database.
 */
public class LicenseInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Passed to LicenseUtils.parseLicenseData together with compressedLicense when the licence is
	 * read.
	 */
	private String licenseFilename;
	/**
	 * Stored as a String, not bytes; LicenseComparator hands it as it is to the licence parser.
	 */
	private String compressedLicense;
	private Timestamp creationTimestamp;
	private String remark;
	/**
	 * A plain flag: nothing in this class keeps it unique among licences.
	 */
	private boolean latestLicense;

	public LicenseInfo() {
	}

	public LicenseInfo(long id) {
		super(id);
	}

	public String getLicenseFilename() {
		return licenseFilename;
	}

	public void setLicenseFilename(String licenseFilename) {
		this.licenseFilename = licenseFilename;
	}

	public String getCompressedLicense() {
		return compressedLicense;
	}

	public void setCompressedLicense(String compressedLicense) {
		this.compressedLicense = compressedLicense;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isLatestLicense() {
		return latestLicense;
	}

	public void setLatestLicense(boolean latestLicense) {
		this.latestLicense = latestLicense;
	}
}
