/*
 * Holds the paging input of a list call; all three fields are final and set once in the
 * constructor.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Timestamp;

/**
 * The paging of a gateway list request: the cursor and timestamp of the last record already
 * received and the number of records wanted.
 */
public class PaginationRequestParamDTO {

	private final long cursor;
	private final Timestamp lastTimestamp;
	/**
	 * nrRecords is stored as given, with no check, so 0 or a negative count passes through
	 * unchanged; lastTimestamp may also be null.
	 */
	private final int nrRecords;

	public PaginationRequestParamDTO(long cursor, Timestamp lastTimestamp, int nrRecords) {
		this.cursor = cursor;
		this.lastTimestamp = lastTimestamp;
		this.nrRecords = nrRecords;
	}

	public long getCursor() {
		return cursor;
	}

	public Timestamp getLastTimestamp() {
		return lastTimestamp;
	}

	public int getNrRecords() {
		return nrRecords;
	}
}
