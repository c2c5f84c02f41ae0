/*
 * Plain bean pairing a flag ID with its sound string, plus two more sound strings for a good scan
 * and an error scan.
 */
package obvatia.rest.client.dtos;

/**
 * The sound of a flag, with the scan sounds.
 */
public class FlagSoundDTO {
	private long flagID;
	private String sound;
	/**
	 * Sound data travels as plain strings. This class does not parse or check them, and each is
	 * null until set.
	 */
	private String internalSoundDataGoodScan;
	private String internalSoundDataErrorScan;

	public long getFlagID() {
		return flagID;
	}

	public void setFlagID(long flagID) {
		this.flagID = flagID;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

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
