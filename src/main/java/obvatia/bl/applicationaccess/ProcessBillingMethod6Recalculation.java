/*
 * Recalculates billing method 6 usage for each customer whose default business unit is in the
 * plant and who has a product list line with BILLINGMETHOD 6. As an IScheduledProcessProcessor it
 * receives its log file from the caller, which also opens and closes it.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.bm6.BM6Service;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Recalculates the weekly usage of the billing method 6 products of the plant's customers.
 */
@Service
public class ProcessBillingMethod6Recalculation implements IScheduledProcessProcessor, MethodObject {

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// distinct makes a customer with several method 6 lines appear once, so it is recalculated
		// once.
		List<Long> customerIDs = DbUtils.queryLongs("select distinct C.CUSTOMER_ID from CUSTOMER C join PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = C.CUSTOMER_ID"
				+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where BU.PLANT_ID = ? and PLPC.BILLINGMETHOD = 6",
				plantProcess.getPlant().getID());
		// getBean is reached through MethodObject, as the class calls it without qualification.
		BM6Service bm6Service = getBean(BM6Service.class);
		// An exception for one customer stops the loop and leaves the earlier customers already
		// recalculated.
		for (Long customerID : customerIDs) {
			bm6Service.recalculateBM6(customerID);
		}
		logFile.addMessageLinePlusNewLine("Billing method 6 recalculated for " + customerIDs.size() + " customers");
	}
}
