/*
 * Holds one peripheral agent's configuration as a mutable bean: scalar settings for the plant,
 * identity and connection, plus a workstation, a single TCP device and lists of serial and UHF
 * devices. Every field starts at its Java default (0 or null) and changes only through its setter.
 * No value is checked or copied, so getters hand back the same list and object references the
 * setters received.
 */
package obvatia.rest.client.dtos.peripheralagent;

import java.io.Serializable;
import java.util.List;

/**
 * Container for Peripheral Agent Configuration
 */
public class PeripheralAgentDTO implements Serializable {

	private long plantID;
	private String code;
	private String description;
	private String hostname;
	private long portNumber;
	private long connectionTimeoutTime;

	private PeripheralAgentWorkstationDTO workstation;
	/**
	 * Java serialization of this object also writes every list element, so the list implementation
	 * passed in must itself be serializable; both element types declared here implement
	 * Serializable.
	 */
	private List<SerialDeviceDTO> serialDevices;
	private TCPDeviceDTO tcpDevice;
	private List<UHFDeviceDTO> uhfDevices;

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public long getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(long portNumber) {
		this.portNumber = portNumber;
	}

	public long getConnectionTimeoutTime() {
		return connectionTimeoutTime;
	}

	public void setConnectionTimeoutTime(long connectionTimeoutTime) {
		this.connectionTimeoutTime = connectionTimeoutTime;
	}

	public PeripheralAgentWorkstationDTO getWorkstation() {
		return workstation;
	}

	public void setWorkstation(PeripheralAgentWorkstationDTO workstation) {
		this.workstation = workstation;
	}

	public List<SerialDeviceDTO> getSerialDevices() {
		return serialDevices;
	}

	public void setSerialDevices(List<SerialDeviceDTO> serialDevices) {
		this.serialDevices = serialDevices;
	}

	public TCPDeviceDTO getTcpDevice() {
		return tcpDevice;
	}

	public void setTcpDevice(TCPDeviceDTO tcpDevice) {
		this.tcpDevice = tcpDevice;
	}

	public List<UHFDeviceDTO> getUhfDevices() {
		return uhfDevices;
	}

	public void setUhfDevices(List<UHFDeviceDTO> uhfDevices) {
		this.uhfDevices = uhfDevices;
	}
}
