package obvatia.bl.scan;

import obvatia.exceptions.WarningException;

public class ScanException extends WarningException {

	private static final long serialVersionUID = 1L;

	public ScanException(final String message) {
		super(message);
	}

	public ScanException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
