package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/**
 * Persistent concentrator record holding only a console address beyond PersistentObject; both
 * constructors defer to the superclass.
 */
public class UHFConcentrator extends PersistentObject {

	private String consoleAddress;

	public UHFConcentrator() {
		super();
	}

	public UHFConcentrator(final long id) {
		super(id);
	}

	public String getConsoleAddress() {
		return consoleAddress;
	}

	public void setConsoleAddress(final String consoleAddress) {
		this.consoleAddress = consoleAddress;
	}
}
