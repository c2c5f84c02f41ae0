/*
 * Scheduled processor that finds the contracts of the plant's customers that have at least one
 * CONTRACTPRODUCTWIC row. Each contract is passed to WearerInventoryControlProcessing for a
 * compliance update. The log records how many contracts were processed and how many the processing
 * reported as changed.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.WearerInventoryControlProcessing;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Wearer inventory control, enforce: the contracts with inventory maximums (CONTRACTPRODUCTWIC) of
 * the plant's customers apply them to their wearers' inventories.
 */
@Service
public class ProcessWearerInventoryControlEnforce implements IScheduledProcessProcessor, MethodObject {

	/**
	 * Dialog code passed with every compliance call.
	 */
	private static final String DIALOG_CODE = "SP184";

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// distinct keeps a contract shared by several of the plant's customers from being
		// processed twice.
		List<Long> contractIDs = DbUtils.queryLongs("select distinct CC.CONTRACT_ID from CONTRACTCUSTOMER CC join CUSTOMER C on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID"
				+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where BU.PLANT_ID = ?"
				+ " and exists (select 1 from CONTRACTPRODUCTWIC W where W.CONTRACT_ID = CC.CONTRACT_ID)", plantProcess.getPlant().getID());
		WearerInventoryControlProcessing wic = getBean(WearerInventoryControlProcessing.class);
		int changed = 0;
		for (Long contractID : contractIDs) {
			// A true result counts the contract as changed. The third argument is always passed as
			// null.
			if (wic.updateWearerInventoryGroupForCompliancy(DIALOG_CODE, contractID, null)) {
				changed++;
			}
		}
		logFile.addMessageLinePlusNewLine("Wearer inventory maximums enforced for " + contractIDs.size() + " contracts, " + changed + " changed");
	}
}
