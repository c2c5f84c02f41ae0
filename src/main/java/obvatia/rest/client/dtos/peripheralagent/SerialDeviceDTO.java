/*
 * Describes one serial device attached to an agent: its port and kind, the line settings for the
 * port, and the strings, character codes and offsets that frame and locate data in what the device
 * sends. All fields are plain mutable values with Java defaults, so an unset setting reads back as
 * 0 or null rather than failing.
 */
package obvatia.rest.client.dtos.peripheralagent;

import java.io.Serializable;

/**
 * Container for Peripheral Serial Device Configuration
 */
public class SerialDeviceDTO implements Serializable {

	/**
	 * Unlike the enums in the TCP and UHF device classes, this one has no code-lookup method, so
	 * its constants are used only by name; Java serialization also writes an enum by name.
	 */
	public static enum SerialDeviceType {
		BAR,
		CHP,
		MAT,
		WEI,
		SRT,
		PRN
	}

	private int comPort;
	private SerialDeviceType deviceType;
	private String brand;
	private String name;
	private int baudRate;
	private int dataBits;
	/**
	 * Parity is kept as free text while data and stop bits are ints, and nothing here limits it to
	 * a fixed set of values.
	 */
	private String parity;
	private int stopBits;
	private String initString;
	/**
	 * The three init and two end character fields are ints rather than chars, and each reads 0
	 * when never set.
	 */
	private int initChar1;
	private int initChar2;
	private int initChar3;
	private String verifyString;
	/**
	 * Verify and weight positions, the weight string size and the decimal count are bare ints with
	 * no range check, so zero or negative values pass through unchanged.
	 */
	private int verifyPosition;
	private int weightPosition;
	private int weightStringSize;
	private int weightDecimals;
	private int endChar1;
	private int endChar2;

	public int getComPort() {
		return comPort;
	}

	public void setComPort(int comPort) {
		this.comPort = comPort;
	}

	public SerialDeviceType getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(SerialDeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public String getParity() {
		return parity;
	}

	public void setParity(String parity) {
		this.parity = parity;
	}

	public int getStopBits() {
		return stopBits;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public String getInitString() {
		return initString;
	}

	public void setInitString(String initString) {
		this.initString = initString;
	}

	public int getInitChar1() {
		return initChar1;
	}

	public void setInitChar1(int initChar1) {
		this.initChar1 = initChar1;
	}

	public int getInitChar2() {
		return initChar2;
	}

	public void setInitChar2(int initChar2) {
		this.initChar2 = initChar2;
	}

	public int getInitChar3() {
		return initChar3;
	}

	public void setInitChar3(int initChar3) {
		this.initChar3 = initChar3;
	}

	public String getVerifyString() {
		return verifyString;
	}

	public void setVerifyString(String verifyString) {
		this.verifyString = verifyString;
	}

	public int getVerifyPosition() {
		return verifyPosition;
	}

	public void setVerifyPosition(int verifyPosition) {
		this.verifyPosition = verifyPosition;
	}

	public int getWeightPosition() {
		return weightPosition;
	}

	public void setWeightPosition(int weightPosition) {
		this.weightPosition = weightPosition;
	}

	public int getWeightStringSize() {
		return weightStringSize;
	}

	public void setWeightStringSize(int weightStringSize) {
		this.weightStringSize = weightStringSize;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public int getEndChar1() {
		return endChar1;
	}

	public void setEndChar1(int endChar1) {
		this.endChar1 = endChar1;
	}

	public int getEndChar2() {
		return endChar2;
	}

	public void setEndChar2(int endChar2) {
		this.endChar2 = endChar2;
	}
}
