package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Scans that other jobs run as part of their own processing, initialised per use. */
@Service
@Scope("prototype")
public class ScanProcesses {

	private PlantProcess plantProcess;

	/** Starts the scans for the plant process that runs them (null for a user's session). */
	public void initialize(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public PlantProcess getPlantProcess() {
		return plantProcess;
	}
}
