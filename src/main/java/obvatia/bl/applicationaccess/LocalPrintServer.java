/*
 * Persistent settings of one local print server: its code, description, hostname, protocol and web
 * server port. The class holds the values only and checks none of them.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A local print server that prints the forms of the workstations linked to it.
 */
public class LocalPrintServer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * Hostname, protocol and port are separate fields; nothing here joins them into an address or
	 * checks that they fit together.
	 */
	private String hostname;
	private String protocol;
	/**
	 * An int that is 0 until set; no range check is made.
	 */
	private int websrvPort;

	public LocalPrintServer() {
	}

	public LocalPrintServer(long id) {
		super(id);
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

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getWebsrvPort() {
		return websrvPort;
	}

	public void setWebsrvPort(int websrvPort) {
		this.websrvPort = websrvPort;
	}
}
