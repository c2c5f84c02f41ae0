/*
 * Holds the host, port and socket protocol of an agent's TCP device, with an enum that maps each
 * protocol to an integer code and back.
 */
package obvatia.rest.client.dtos.peripheralagent;

import java.io.Serializable;

public class TCPDeviceDTO implements Serializable {

	private String hostname;
	private int portNumber;

	public static enum SocketProtocol {
		NOT_APPLICABLE(0),
		STANDARD_EPC_CRLF(1),
		DATAMARS(2),
		TAGSYS(3),
		TAGSYS_UDOOR(4),
		TAGSYS_STXNG(5),
		SICK(6),
		TAGPILOT(7);

		private int value;

		private SocketProtocol(int value) {
			this.value = value;
		}

		/**
		 * Scans all constants for a matching code, so getValue(3) returns TAGSYS; any code outside
		 * 0 to 7, such as 8 or -1, throws IllegalArgumentException instead of returning null.
		 */
		public static SocketProtocol getValue(int value) {
			for (SocketProtocol v : SocketProtocol.values()) {
				if (v.value == value) {
					return v;
				}
			}
			throw new IllegalArgumentException("Incorrect value for SocketProtocol: " + value);
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Starts as NOT_APPLICABLE rather than null, but the setter stores whatever it is given, null
	 * included.
	 */
	private SocketProtocol socketProtocol = SocketProtocol.NOT_APPLICABLE;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public TCPDeviceDTO.SocketProtocol getSocketProtocol() {
		return socketProtocol;
	}

	public void setSocketProtocol(TCPDeviceDTO.SocketProtocol socketProtocol) {
		this.socketProtocol = socketProtocol;
	}
}
