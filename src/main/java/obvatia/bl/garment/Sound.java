/*
 * Holds a stored sound clip: its raw bytes together with the audio format values needed to play
 * them (channels, encoding, sample and frame rates and sizes, byte order) and its file name. All
 * members are plain getters and setters. getSound/setSound and getSoundData/setSoundData are two
 * names for the single sound field, so a write through either pair is seen through both.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class Sound extends PersistentObject {

	private boolean bigEndian;
	private int channels;
	private int encoding;
	private String fileName;
	/**
	 * A long, unlike the other counts, so frame counts beyond the int range fit.
	 */
	private long frameLength;
	private float frameRate;
	private int frameSize;
	private float sampleRate;
	private int sampleSizeInBits;
	/**
	 * The array is stored and returned as given, not copied, so a caller who changes it changes
	 * this object's sound.
	 */
	private byte[] sound;

	public Sound() {
		super();
	}

	public Sound(final long id) {
		super(id);
	}

	public boolean isBigEndian() {
		return bigEndian;
	}

	public void setBigEndian(final boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(final int channels) {
		this.channels = channels;
	}

	public int getEncoding() {
		return encoding;
	}

	public void setEncoding(final int encoding) {
		this.encoding = encoding;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	public long getFrameLength() {
		return frameLength;
	}

	public void setFrameLength(final long frameLength) {
		this.frameLength = frameLength;
	}

	public float getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(final float frameRate) {
		this.frameRate = frameRate;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public void setFrameSize(final int frameSize) {
		this.frameSize = frameSize;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(final float sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}

	public void setSampleSizeInBits(final int sampleSizeInBits) {
		this.sampleSizeInBits = sampleSizeInBits;
	}

	public byte[] getSound() {
		return sound;
	}

	public void setSound(final byte[] sound) {
		this.sound = sound;
	}

	/** The same bytes as getSound: the loads set one name and the readers take the other. */
	public byte[] getSoundData() {
		return sound;
	}

	public void setSoundData(final byte[] soundData) {
		this.sound = soundData;
	}
}
