/*
 * Plugs put-up document creation into the scheduled-process framework. Both the settings check and
 * the run go to the RouteDocumentGenerationProcessing bean, always with the put-up document type,
 * so that shared processing knows which documents to build.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.callback.CallbackManager;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * The scheduled creation of the put-up documents of the route controls that are queued for it.
 */
@Service
public class ProcessCreatePutUpDocs implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	/** Document type of put-up documents in RouteDocumentGenerationProcessing. */
	private static final int PUT_UP_DOCUMENTS = 1;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Only the log file and the document type are passed on; the plant process takes no part
		// in the settings check.
		return getBean(RouteDocumentGenerationProcessing.class).validateProcessSettings(logFile, PUT_UP_DOCUMENTS);
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The shared bean and the CallbackManager are looked up on every call instead of being
		// held in a field, so each run uses whatever beans the container supplies at that moment.
		getBean(RouteDocumentGenerationProcessing.class).executeProcess(plantProcess, logFile, getBean(CallbackManager.class), PUT_UP_DOCUMENTS);
	}
}
