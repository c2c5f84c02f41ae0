/*
 * Recalculates automatic soil quantities for a plant. It finds the distribution point product line
 * ids whose customer's default business unit is in the plant and whose customer product list has
 * AUTOSOILQUANTITY rows. It then calls ProductService.updateAutosoilForPLPC once per id. Logging
 * is opened and closed through the ScheduledProcessRunnerWithLog bean, so the log is always ended.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.product.ProductService;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Recalculates the automatic soil quantities of the plant's product lines that have them, from
 * their current rent (ProductService.updateAutosoilForPLPC).
 */
@Service
public class ProcessAutoSoilRecalculation {

	public void doProcess(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessRunnerWithLog runner = Main.getBean(ScheduledProcessRunnerWithLog.class);
		// The log is taken before the try, so a failure here leaves no log open for the finally
		// block to end.
		ScheduledProcessLogFile log = runner.getLog(plantProcess);
		try {
			// Returns one id per distribution point row, so a customer product list used at three
			// distribution points yields three calls below.
			List<Long> plpdIDs = DbUtils.queryLongs("select PD.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PD"
					+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = PD.PRODUCTLISTPERCUSTOMER_ID"
					+ " join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID"
					+ " where BU.PLANT_ID = ? and exists (select 1 from AUTOSOILQUANTITY A where A.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID)",
					plantProcess.getPlant().getID());
			ProductService productService = Main.getBean(ProductService.class);
			// Runs one id at a time with no shared transaction here; an exception part-way leaves
			// earlier ids updated and skips the count message.
			for (Long plpdID : plpdIDs) {
				productService.updateAutosoilForPLPC(plpdID);
			}
			log.addMessageLinePlusNewLine("Automatic soil quantities recalculated for " + plpdIDs.size() + " product lines");
		} finally {
			// Runs on success and on any exception, including one from a null plant, so the log is
			// always closed.
			runner.endLog(log);
		}
	}
}
