/*
 * Bean carrying a local print server's code and description, with the id, last-change user and
 * timestamp inherited from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.LocalPrintServer;

/**
 * Resource form of LocalPrintServer.
 */
public class LocalPrintServerResource extends PersistentResource<LocalPrintServer> {
	private String code;
	private String description;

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
}
