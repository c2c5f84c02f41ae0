package obvatia.bl.scan;

import obvatia.exceptions.WarningException;

/** A scan that is not accepted: its message is shown to the user as it is. */
public class ScanException extends WarningException {

	private static final long serialVersionUID = 1L;

	public ScanException(final String message) {
		super(message);
	}

	public ScanException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
