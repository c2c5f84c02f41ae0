/*
 * Describes one UHF reader attached to an agent: how to reach and log in to it, its type, brand
 * and region, its reading and power settings, and the lists of its antennas and frequency
 * channels. The nested enum turns the one-letter type code into a constant. Apart from that lookup
 * the class is a mutable bean whose fields keep Java defaults until set and whose getters return
 * the stored references as they are.
 */
package obvatia.rest.client.dtos.peripheralagent;

import java.io.Serializable;
import java.util.List;

/**
 * Container for Peripheral UHF Device Configuration
 */
public class UHFDeviceDTO implements Serializable {

	public static enum UHFDeviceType {
		SINGLE("S"),
		MULTI("M");

		private String value;

		private UHFDeviceType(String value) {
			this.value = value;
		}

		/**
		 * Compares codes with equals, so the match is exact and case-sensitive: getValue("M")
		 * returns MULTI, while "m" or null finds no match and throws IllegalArgumentException. The
		 * enum has no method that returns a constant's code.
		 */
		public static UHFDeviceType getValue(String value) {
			for (UHFDeviceType v : UHFDeviceType.values()) {
				if (v.value.equals(value)) {
					return v;
				}
			}
			throw new IllegalArgumentException("Incorrect value for UHFDeviceType: " + value);
		}
	}


	private long uhfReaderConfigurationID;
	private String ipAddress;
	/**
	 * Port is an int here, as in TCPDeviceDTO, while the agent's own port in PeripheralAgentDTO is
	 * a long.
	 */
	private int portNumber;
	private UHFDeviceType uhfDeviceType;
	private String description;
	private String username;
	private String password;
	private long brandNumber;
	private String brandName;
	private String model;
	/**
	 * Holds a reference to a region object, null until set.
	 */
	private UHFRegionDTO region;
	private int freqAutoSet;
	private int maxNumberOfAntennas;
	/**
	 * These mode, session and start-stop settings, like freqAutoSet above, are bare ints with no
	 * enum or range check, so any number passes through.
	 */
	private int readerMode;
	private int searchMode;
	private int sessionNumber;
	/**
	 * Minimum and maximum power are ints but the increment is a double, so a step can be
	 * fractional; nothing here requires the minimum to be below the maximum or the increment to be
	 * positive.
	 */
	private int minPower;
	private int maxPower;
	private double incrementPower;
	private int timeoutPeriod;
	private int readerStartStopControl;
	/**
	 * Both values are longs, unlike the int timeout period above them, and neither is bounded
	 * beyond its default of 0.
	 */
	private long ldcEmptyFieldTimeout;
	private long ldcFieldPingInterval;
	private boolean antennaHub;
	/**
	 * Both lists are null until set; nothing ties the number of antennas to maxNumberOfAntennas or
	 * rejects duplicate antenna numbers or channel indexes.
	 */
	private List<UHFAntennaDTO> uhfAntennas;
	private List<UHFFrequencyDTO> uhfFrequencies;

	public long getUhfReaderConfigurationID() {
		return uhfReaderConfigurationID;
	}

	public void setUhfReaderConfigurationID(long uhfReaderConfigurationID) {
		this.uhfReaderConfigurationID = uhfReaderConfigurationID;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public UHFDeviceType getUhfDeviceType() {
		return uhfDeviceType;
	}

	public void setUhfDeviceType(UHFDeviceType uhfDeviceType) {
		this.uhfDeviceType = uhfDeviceType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public long getBrandNumber() {
		return brandNumber;
	}

	public void setBrandNumber(long brandNumber) {
		this.brandNumber = brandNumber;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public UHFRegionDTO getRegion() {
		return region;
	}

	public void setRegion(UHFRegionDTO region) {
		this.region = region;
	}

	public int getFreqAutoSet() {
		return freqAutoSet;
	}

	public void setFreqAutoSet(int freqAutoSet) {
		this.freqAutoSet = freqAutoSet;
	}

	public int getMaxNumberOfAntennas() {
		return maxNumberOfAntennas;
	}

	public void setMaxNumberOfAntennas(int maxNumberOfAntennas) {
		this.maxNumberOfAntennas = maxNumberOfAntennas;
	}

	public int getReaderMode() {
		return readerMode;
	}

	public void setReaderMode(int readerMode) {
		this.readerMode = readerMode;
	}

	public int getSearchMode() {
		return searchMode;
	}

	public void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
	}

	public int getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber(int sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	public int getMinPower() {
		return minPower;
	}

	public void setMinPower(int minPower) {
		this.minPower = minPower;
	}

	public int getMaxPower() {
		return maxPower;
	}

	public void setMaxPower(int maxPower) {
		this.maxPower = maxPower;
	}

	public double getIncrementPower() {
		return incrementPower;
	}

	public void setIncrementPower(double incrementPower) {
		this.incrementPower = incrementPower;
	}

	public int getTimeoutPeriod() {
		return timeoutPeriod;
	}

	public void setTimeoutPeriod(int timeoutPeriod) {
		this.timeoutPeriod = timeoutPeriod;
	}

	public int getReaderStartStopControl() {
		return readerStartStopControl;
	}

	public void setReaderStartStopControl(int readerStartStopControl) {
		this.readerStartStopControl = readerStartStopControl;
	}

	public long getLdcEmptyFieldTimeout() {
		return ldcEmptyFieldTimeout;
	}

	public void setLdcEmptyFieldTimeout(long ldcEmptyFieldTimeout) {
		this.ldcEmptyFieldTimeout = ldcEmptyFieldTimeout;
	}

	public long getLdcFieldPingInterval() {
		return ldcFieldPingInterval;
	}

	public void setLdcFieldPingInterval(long ldcFieldPingInterval) {
		this.ldcFieldPingInterval = ldcFieldPingInterval;
	}

	public boolean isAntennaHub() {
		return antennaHub;
	}

	public void setAntennaHub(boolean antennaHub) {
		this.antennaHub = antennaHub;
	}

	public List<UHFAntennaDTO> getUhfAntennas() {
		return uhfAntennas;
	}

	public void setUhfAntennas(List<UHFAntennaDTO> uhfAntennas) {
		this.uhfAntennas = uhfAntennas;
	}

	public List<UHFFrequencyDTO> getUhfFrequencies() {
		return uhfFrequencies;
	}

	public void setUhfFrequencies(List<UHFFrequencyDTO> uhfFrequencies) {
		this.uhfFrequencies = uhfFrequencies;
	}
}
