package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

/**
 * Persistent reader status holding an int status code and the time last seen, which stay 0 and
 * null until set; setStatus accepts any int without checking it.
 */
public class UHFReaderStatus extends PersistentObject {

	private int status;
	private Timestamp timeStampLastSeen;

	public UHFReaderStatus() {
		super();
	}

	public UHFReaderStatus(final long id) {
		super(id);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public Timestamp getTimeStampLastSeen() {
		return timeStampLastSeen;
	}

	public void setTimeStampLastSeen(final Timestamp timeStampLastSeen) {
		this.timeStampLastSeen = timeStampLastSeen;
	}
}
