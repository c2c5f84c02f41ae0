/*
 * Hands out stack labels as the decimal string of the next value of a database sequence, read with
 * a single-row select on DUAL.
 */
package obvatia.bl.scan;

import org.springframework.stereotype.Service;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

/** The stack check of the multi-read scans: labels for new stacks. */
@Service
public class StackCheckProcesses {

	/** A new stack label: the next number of the sequence SEQ_STACKLABEL. */
	public String getNewStackLabel() throws ServerArchipelException {
		return String.valueOf(DbUtils.queryLong(0L, "select SEQ_STACKLABEL.nextval from DUAL"));
	}
}
