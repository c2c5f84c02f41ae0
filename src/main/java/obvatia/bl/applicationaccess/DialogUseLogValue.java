/*
 * Immutable once built: both fields are final and set only by the constructor. openTimestamp is
 * not checked and may be null.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.sql.Timestamp;

/** An open use of a dialog: the id of its DIALOGUSELOG row and when the dialog was opened. */
public class DialogUseLogValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final Timestamp openTimestamp;

	public DialogUseLogValue(long id, Timestamp openTimestamp) {
		this.id = id;
		this.openTimestamp = openTimestamp;
	}

	public long getID() { return id; }
	public Timestamp getOpenTimestamp() { return openTimestamp; }
}
