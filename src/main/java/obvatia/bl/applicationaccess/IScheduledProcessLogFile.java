/*
 * Declares how a process run writes its log: plain message lines, lines with a priority and a
 * timestamp choice, the addMessageLinePlusNewLine variant, and end. Every call can throw
 * ServerArchipelException.
 */
package obvatia.bl.applicationaccess;

import obvatia.exceptions.ServerArchipelException;

/** The log of a process run: lines go to the log file and/or the process job's log in the database. */
public interface IScheduledProcessLogFile {

	void addMessageLine(String msg) throws ServerArchipelException;

	void addMessageLine(String msg, int priority, boolean withTimestamp) throws ServerArchipelException;

	void addMessageLinePlusNewLine(String msg) throws ServerArchipelException;

	void end() throws ServerArchipelException;
}
