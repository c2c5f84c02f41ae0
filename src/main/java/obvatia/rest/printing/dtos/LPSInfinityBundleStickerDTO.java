/*
 * Same fields as LPSBundleStickerDTO, a unique bundle ID and an error code String, but declared as
 * a class of its own.
 */
package obvatia.rest.printing.dtos;

public class LPSInfinityBundleStickerDTO extends LPSBasicDTO {

	private long uniqueBundleID;
	private String errorCode;

	public long getUniqueBundleID() {
		return uniqueBundleID;
	}

	public void setUniqueBundleID(long uniqueBundleID) {
		this.uniqueBundleID = uniqueBundleID;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
