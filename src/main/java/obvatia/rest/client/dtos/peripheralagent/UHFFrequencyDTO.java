/*
 * Marks one frequency channel of a UHF reader as active or not, identified by a channel index and
 * tied to a hop table ID; fields default to 0 and false until set.
 */
package obvatia.rest.client.dtos.peripheralagent;

import java.io.Serializable;

/**
 * Container for Peripheral UHF Frequency Configuration
 */
public class UHFFrequencyDTO implements Serializable {
	private int channelIndex;
	private boolean active;
	private int hopTableID;

	public int getChannelIndex() {
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex) {
		this.channelIndex = channelIndex;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getHopTableID() {
		return hopTableID;
	}

	public void setHopTableID(int hopTableID) {
		this.hopTableID = hopTableID;
	}
}
