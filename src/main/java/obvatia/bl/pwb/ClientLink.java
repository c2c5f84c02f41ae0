/*
 * Holds only a client number and a name as plain values rather than a Client reference; the two
 * are set separately, and nothing keeps them in step with a client.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * A reference to a client, such as the client that a delivery note was moved from.
 */
public class ClientLink extends PersistentObject {

	private long clientNumber;
	private String name;

	public ClientLink() {
	}

	public ClientLink(long id) {
		super(id);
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
}
