/*
 * Carries one wearer number, fixed at construction with no setter, for a transaction read from an
 * imported batch.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * A wearer transaction of an imported batch, not stored yet: its wearer number is kept free when
 * another wearer number is chosen for the same customer.
 */
public class InvTransXML implements Serializable {

	private static final long serialVersionUID = 1L;

	private long wearerNr;

	public InvTransXML(long wearerNr) {
		this.wearerNr = wearerNr;
	}

	public long getWearerNr() {
		return wearerNr;
	}
}
