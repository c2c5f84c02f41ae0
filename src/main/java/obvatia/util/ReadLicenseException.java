/*
 * Holds only a message, and getOriginalMessage returns what getMessage returns; LicenseUtils
 * throws it from decodeLicense and parseLicenseData.
 */
package obvatia.util;

import obvatia.exceptions.ServerArchipelException;

/** The licence (or dialogs) file cannot be read, or is not valid for this database, computer or date. */
public class ReadLicenseException extends ServerArchipelException {

	private static final long serialVersionUID = 1L;

	public ReadLicenseException(String message) {
		super(message);
	}

	public String getOriginalMessage() {
		return getMessage();
	}
}
