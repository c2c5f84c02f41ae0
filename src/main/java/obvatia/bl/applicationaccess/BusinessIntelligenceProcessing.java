/*
 * Spring service that hands a PlantProcess straight to the PDPlantProcess bean, fetched through
 * Main.getBean on every call; it keeps no state of its own.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.dal.applicationaccess.PDPlantProcess;

import org.springframework.stereotype.Service;

/**
 * The business-intelligence exports of the scheduled processes: the revenue growth export runs the
 * database's export procedure for the plant under the process's log job.
 */
@Service
public class BusinessIntelligenceProcessing {

	public void runRevenueGrowthProcess(PlantProcess plantProcess) throws Exception {
		// Any exception from the data layer reaches the caller unchanged.
		Main.getBean(PDPlantProcess.class).runRevenueGrowthProcess(plantProcess);
	}
}
