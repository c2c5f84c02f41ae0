/*
 * Buffer container content request: the shared LPS values plus one container ID, 0 until set.
 */
package obvatia.rest.printing.dtos;

public class LPSBufferContainerContentDTO extends LPSBasicDTO {

	private long containerID;

	public long getContainerID() {
		return containerID;
	}

	public void setContainerID(long containerID) {
		this.containerID = containerID;
	}
}
