/*
 * Contract for a scheduled plant process: validateSettings says whether the plant's settings allow
 * a run, and execute performs it, both logging to logFile.
 */
package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ServerArchipelException;

public interface IScheduledProcessProcessor {

	boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException;

	void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException;
}
