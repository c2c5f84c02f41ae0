/*
 * Stores a container ID code as a plain string on a persistent record; the code starts null and
 * the setter stores it without checks.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** What a container scan found for an ID code. */
public class ContainerScanInfo extends PersistentObject {

	private String containerIDCode;

	public ContainerScanInfo() {
		super();
	}

	public ContainerScanInfo(final long id) {
		super(id);
	}

	public String getContainerIDCode() {
		return containerIDCode;
	}

	public void setContainerIDCode(final String containerIDCode) {
		this.containerIDCode = containerIDCode;
	}
}
