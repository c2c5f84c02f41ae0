/*
 * Runs the scheduled import of order files from the folder named by the setting PDSIMPORTDIR. It
 * does this by pointing ImportOrdersTVNO at that setting and the process's plant, then running its
 * import. initialize must come first, since importPDS reads the plant from the stored plant
 * process.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The scheduled import of the orders of the PDS system: the order files in the folder of the setting PDSIMPORTDIR,
 * in the line format of the order import (ImportOrdersTVNO).
 */
@Service
public class PDSImportScheduledProcess extends GenericService {

	private PlantProcess plantProcess;
	private ImportOrdersTVNO importOrdersTVNO;

	public void initialize(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	/** Imports the order files; the number of order lines imported. */
	public int importPDS() throws ServerArchipelException {
		// Sets plant and setting name on the importer just before each run. The name therefore
		// stays PDSIMPORTDIR in that importer until it is initialized again.
		importOrdersTVNO.initialize(plantProcess.getPlant(), "PDSIMPORTDIR");
		return importOrdersTVNO.doImport();
	}
}
