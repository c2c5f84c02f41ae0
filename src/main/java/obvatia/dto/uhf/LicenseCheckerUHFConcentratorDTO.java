/*
 * Holds the outcome of a licence check for a UHF concentrator: an error code and two counts, the
 * licensed maximum and the exceeded value. Each is set and read through plain accessors.
 */
package obvatia.dto.uhf;


public class LicenseCheckerUHFConcentratorDTO {

	private String errorCode;
	private int licenseExceededValue;
	private int licenseMaxValue;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(final String errorCode) {
		this.errorCode = errorCode;
	}

	public int getLicenseExceededValue() {
		return licenseExceededValue;
	}

	public void setLicenseExceededValue(final int licenseExceededValue) {
		this.licenseExceededValue = licenseExceededValue;
	}

	public int getLicenseMaxValue() {
		return licenseMaxValue;
	}

	public void setLicenseMaxValue(final int licenseMaxValue) {
		this.licenseMaxValue = licenseMaxValue;
	}
}
