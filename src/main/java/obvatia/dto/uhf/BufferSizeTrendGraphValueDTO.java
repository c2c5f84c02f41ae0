/*
 * Stores one trend point as a long timestamp and an int buffer size. The no-argument constructor
 * leaves both at 0, and the other constructor sets both.
 */
package obvatia.dto.uhf;

/** A point of a buffer's size trend: the hour (epoch millis) and the items in the buffer then. */
public class BufferSizeTrendGraphValueDTO {

	private long timestamp;
	private int bufferSize;

	public BufferSizeTrendGraphValueDTO() {
	}

	/**
	 * Nothing here checks that the timestamp falls on a whole hour.
	 */
	public BufferSizeTrendGraphValueDTO(final long timestamp, final int bufferSize) {
		this.timestamp = timestamp;
		this.bufferSize = bufferSize;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(final int bufferSize) {
		this.bufferSize = bufferSize;
	}

}
