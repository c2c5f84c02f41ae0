/*
 * Persistent line of a ScreenTemplate that takes part in IPOSequence through its sequence number
 * and one-character dbFlag. It also carries the ScreenComponentDialog it shows, an access mode and
 * an expanded flag.
 */
package obvatia.bl.scan;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;

public class ScreenTemplateLine extends PersistentObject implements IPOSequence {

	private int accessMode;
	private boolean expanded;
	/**
	 * Because of this initializer, a fresh line never has a null dialog, so
	 * getScreenComponentDialog().setScreenComponent(...) needs no check; the setter can still
	 * replace the dialog with null.
	 */
	private ScreenComponentDialog screenComponentDialog = new ScreenComponentDialog(); // a new line gets its component set on it
	private ScreenTemplate screenTemplate;
	/**
	 * Being a short, the number cannot hold values above 32767.
	 */
	private short sequenceNumber;
	/**
	 * Starts as 'X' on every new instance, including one built with an id; only setDbFlag changes
	 * it.
	 */
	private char dbFlag = 'X';

	public ScreenTemplateLine() {
		super();
	}

	public ScreenTemplateLine(final long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(final int accessMode) {
		this.accessMode = accessMode;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(final boolean expanded) {
		this.expanded = expanded;
	}

	public ScreenComponentDialog getScreenComponentDialog() {
		return screenComponentDialog;
	}

	public void setScreenComponentDialog(final ScreenComponentDialog screenComponentDialog) {
		this.screenComponentDialog = screenComponentDialog;
	}

	public ScreenTemplate getScreenTemplate() {
		return screenTemplate;
	}

	public void setScreenTemplate(final ScreenTemplate screenTemplate) {
		this.screenTemplate = screenTemplate;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
