/*
 * Signals a refused scan as a WarningException. ScanProcedures throws it with the ID code and the
 * reason in the message.
 */
package obvatia.bl.scan;

import obvatia.exceptions.WarningException;

public class ScanException extends WarningException {
	/**
	 * 0 unless setBoxNumber is called; the constructors set only the message and the cause.
	 */
	private int boxNumber;


	private static final long serialVersionUID = 1L;

	public ScanException(final String message) {
		super(message);
	}

	public ScanException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}
}
