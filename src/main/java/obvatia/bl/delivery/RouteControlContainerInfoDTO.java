/*
 * Serializable carrier that pairs a route control's mat carry unit with its container, by ID and
 * by code, plus a loaded flag. It has plain getters and setters and no logic.
 */
package obvatia.bl.delivery;

/** A mat carry unit of a route control, with its container. */
public class RouteControlContainerInfoDTO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long matCarryUnitID;
	/**
	 * The numeric container ID and its textual code are set independently by whoever fills this
	 * object.
	 */
	private long containerID;
	private String containerIDCode;
	private boolean loaded;

	public long getMatCarryUnitID() {
		return matCarryUnitID;
	}

	public void setMatCarryUnitID(long matCarryUnitID) {
		this.matCarryUnitID = matCarryUnitID;
	}

	public long getContainerID() {
		return containerID;
	}

	public void setContainerID(long containerID) {
		this.containerID = containerID;
	}

	public String getContainerIDCode() {
		return containerIDCode;
	}

	public void setContainerIDCode(String containerIDCode) {
		this.containerIDCode = containerIDCode;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}
