/*
 * Customer bundle sticker request: the shared LPS values and a unique bundle ID, with no error
 * code.
 */
package obvatia.rest.printing.dtos;

public class LPSInfinityCustomerBundleStickerDTO extends LPSBasicDTO {

	private long uniqueBundleID;

	public long getUniqueBundleID() {
		return uniqueBundleID;
	}

	public void setUniqueBundleID(long uniqueBundleID) {
		this.uniqueBundleID = uniqueBundleID;
	}
}
