/*
 * Runs as a scheduled process that passes both validation and execution to
 * RouteDocumentGenerationProcessing with the delivery document type, so the shared generator does
 * all the work.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.RouteDocumentGenerationProcessing;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.callback.CallbackManager;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * The scheduled creation of the delivery documents of the route controls that are queued for it.
 */
@Service
public class ProcessCreateDeliveryDocs implements IScheduledProcessProcessor, MethodObject, IABSInjectable {

	/** Document type of delivery documents in RouteDocumentGenerationProcessing. */
	private static final int DELIVERY_DOCUMENTS = 2;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Uses the same constant as execute, so the settings are validated for the same document
		// type that is generated.
		return getBean(RouteDocumentGenerationProcessing.class).validateProcessSettings(logFile, DELIVERY_DOCUMENTS);
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The CallbackManager bean is passed along for the generator's progress reporting.
		getBean(RouteDocumentGenerationProcessing.class).executeProcess(plantProcess, logFile, getBean(CallbackManager.class), DELIVERY_DOCUMENTS);
	}
}
