/*
 * Carries one row of a client choice list: client ID and number, name, room number and legacy
 * code. It is Serializable with a fixed serialVersionUID, so under standard Java serialization a
 * field known to only one side is read as its default by the other rather than failing.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

public class DTOSelectClient implements Serializable {
	private long clientID;
	private long clientNumber;
	private String name;
	private String roomNumber;
	private String legacyCode;


	private static final long serialVersionUID = 1L;

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public long getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public String getLegacyCode() {
		return legacyCode;
	}

	public void setLegacyCode(String legacyCode) {
		this.legacyCode = legacyCode;
	}
}
