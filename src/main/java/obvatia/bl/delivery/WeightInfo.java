/*
 * Serializable carrier of a container id with its soil and clean weight, with no logic.
 */
package obvatia.bl.delivery;

/** The weights of a container of an exchange cart. */
public class WeightInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An id, not a Container object, so only the number travels. It reads 0 when unset.
	 */
	private long containerID;
	/**
	 * Both weights default to 0.0, which cannot be told apart from a real zero weight.
	 */
	private double soilWeight;
	private double cleanWeight;

	public long getContainerID() {
		return containerID;
	}

	public void setContainerID(long containerID) {
		this.containerID = containerID;
	}

	public double getSoilWeight() {
		return soilWeight;
	}

	public void setSoilWeight(double soilWeight) {
		this.soilWeight = soilWeight;
	}

	public double getCleanWeight() {
		return cleanWeight;
	}

	public void setCleanWeight(double cleanWeight) {
		this.cleanWeight = cleanWeight;
	}
}
