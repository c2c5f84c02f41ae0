/*
 * Persistent child row of a Workstation that describes one serial port: its number, the
 * SerialDevice on it, the sorting layout, the device number and a log-message setting. It
 * implements IPOChild through a dbFlag that starts at 'X'. All fields are plain values with
 * getters and setters and no checks.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The serial port (COM port) of a workstation and the sorting device on it.
 */
public class ComportConfiguration extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag = 'X';

	/**
	 * Back reference to the owning workstation; it is null until set.
	 */
	private Workstation workstation;
	/**
	 * Port number as a plain int with no range check; it is 0 until set.
	 */
	private int comport;
	private SerialDevice serialDevice;
	private int sortRows;
	/**
	 * Together with sortRows this describes a grid of boxes. For 4 rows of 10 boxes, this field
	 * holds 10, not 40, and nothing here multiplies the two or rejects zero.
	 */
	private int sortBoxesPerRow;
	private int sortDeviceNumber;
	/**
	 * An int rather than a boolean, so any value is kept as given.
	 */
	private int sortDeviceLogMessages;

	public ComportConfiguration() {
	}

	public ComportConfiguration(long id) {
		super(id);
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public int getComport() {
		return comport;
	}

	public void setComport(int comport) {
		this.comport = comport;
	}

	public SerialDevice getSerialDevice() {
		return serialDevice;
	}

	public void setSerialDevice(SerialDevice serialDevice) {
		this.serialDevice = serialDevice;
	}

	public int getSortRows() {
		return sortRows;
	}

	public void setSortRows(int sortRows) {
		this.sortRows = sortRows;
	}

	public int getSortBoxesPerRow() {
		return sortBoxesPerRow;
	}

	public void setSortBoxesPerRow(int sortBoxesPerRow) {
		this.sortBoxesPerRow = sortBoxesPerRow;
	}

	public int getSortDeviceNumber() {
		return sortDeviceNumber;
	}

	public void setSortDeviceNumber(int sortDeviceNumber) {
		this.sortDeviceNumber = sortDeviceNumber;
	}

	public int getSortDeviceLogMessages() {
		return sortDeviceLogMessages;
	}

	public void setSortDeviceLogMessages(int sortDeviceLogMessages) {
		this.sortDeviceLogMessages = sortDeviceLogMessages;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
