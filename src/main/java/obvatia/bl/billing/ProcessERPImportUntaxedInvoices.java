/*
 * Runs as a scheduled process that imports nothing: validation always passes, and each run writes
 * one line to the process log saying that no taxes were imported.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the import of the taxes of untaxed invoices from the ERP system, an outside system that is
 * not available here: the run only logs that nothing was imported.
 */
@Service
public class ProcessERPImportUntaxedInvoices implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Always true, so the scheduler never skips the run.
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The only effect of a run; no data is read or written.
		logFile.addMessageLine("The ERP system is not available: no taxes of untaxed invoices imported");
	}
}
