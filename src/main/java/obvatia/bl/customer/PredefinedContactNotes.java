/*
 * A stored note text whose sequence number sets its place among the other predefined notes.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A predefined (speed) contact note, in its order. */
public class PredefinedContactNotes extends PersistentObject {

    private String note;
    /**
     * A short, so order values must stay within -32768 to 32767. Nothing here checks for
     * duplicates.
     */
    private short sequenceNumber;

    public PredefinedContactNotes() {
    }

    public PredefinedContactNotes(long id) {
        super(id);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
