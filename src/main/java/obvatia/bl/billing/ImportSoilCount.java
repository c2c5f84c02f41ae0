/*
 * Runs the soil count file import for a plant as a Spring @Service; it imports nothing and only
 * logs a warning with the plant's ID.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the import of soil count files from the counting stations, outside equipment that is not
 * available here: the run only logs that no files were imported.
 */
@Service
public class ImportSoilCount implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	public void importSoilCountFiles(PlantProcess plantProcess) throws ServerArchipelException {
		// plantProcess and its plant must be non-null, because the log arguments read
		// plantProcess.getPlant().getID() and would otherwise throw NullPointerException.
		logger.warn("No soil count station available: no soil count files imported for plant {}", plantProcess.getPlant().getID());
	}
}
