/*
 * Persistent link between a UniqueBundle and the Container it was packed into, with the time the
 * link was made. It keeps a back reference to the container while Container keeps a list of these,
 * and neither setter updates the other side.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueBundle;

public class ContainerContentBundle extends PersistentObject {

	private Timestamp creationTimestamp;
	private UniqueBundle uniqueBundle;
	private Container container;

	public ContainerContentBundle() {
	}

	public ContainerContentBundle(long id) {
		super(id);
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public UniqueBundle getUniqueBundle() {
		return uniqueBundle;
	}

	public void setUniqueBundle(UniqueBundle uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}
}
