/*
 * Carries two sounds as Base64 text, one for a good scan and one for a failed scan, so a client
 * can pick between them by scan outcome.
 */
package obvatia.rest.client.dtos;

/**
 * The sounds of a good and of a failed scan, Base64 encoded.
 */
public class ScanningSoundDTO {
	/**
	 * Both strings stay null until set; decoding the Base64 is left to whoever reads them.
	 */
	private String internalSoundDataGoodScan;
	private String internalSoundDataErrorScan;

	public String getInternalSoundDataGoodScan() {
		return internalSoundDataGoodScan;
	}

	public void setInternalSoundDataGoodScan(String internalSoundDataGoodScan) {
		this.internalSoundDataGoodScan = internalSoundDataGoodScan;
	}

	public String getInternalSoundDataErrorScan() {
		return internalSoundDataErrorScan;
	}

	public void setInternalSoundDataErrorScan(String internalSoundDataErrorScan) {
		this.internalSoundDataErrorScan = internalSoundDataErrorScan;
	}
}
