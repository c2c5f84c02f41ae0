/*
 * Wraps one list of ApplicationServerMessage in a PersistentObject, so the list can travel the
 * same way as any other persistent row.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;

/**
 * Not a table row: carries the shut-down messages of all application servers of all clusters, so
 * the maintenance dialog can load and store them in one call.
 */
public class DummyAppServerCluster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private List<ApplicationServerMessage> shutDownMessages = new ArrayList<>();

	public DummyAppServerCluster() {
	}

	public List<ApplicationServerMessage> getShutDownMessages() { return shutDownMessages; }
	public void setShutDownMessages(List<ApplicationServerMessage> shutDownMessages) {
		// Null becomes a new empty list, so getShutDownMessages never returns null; a non-null
		// list is kept as given, not copied, so later changes to it show through.
		this.shutDownMessages = shutDownMessages == null ? new ArrayList<>() : shutDownMessages;
	}
}
