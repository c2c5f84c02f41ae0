/*
 * The position is a short, so it cannot exceed 32767.
 */
package obvatia.bl;

/** A child row that has a position in the list of its parent. */
public interface IPOSequence extends IPOChild {

    short getSequenceNumber();

    void setSequenceNumber(short sequenceNumber);
}
