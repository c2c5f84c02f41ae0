/*
 * Closes every small open debit of a plant in one update statement, driven by a per-plant setting;
 * nothing is read back or counted.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.springframework.stereotype.Service;

/**
 * Writes off the open amounts of the plant's debit AR transactions (of its business units) that are below the SMALLVALUEWRITEOFF setting.
 */
@Service
public class ProcessSmallValueWriteOff implements MethodObject, IABSInjectable {

	public void execute(PlantProcess plantProcess) throws ServerArchipelException {
		Float limit = getFloatSettingValue(plantProcess.getPlant(), "SMALLVALUEWRITEOFF");
		// An unset, zero or negative limit switches the write-off off, so no row is changed.
		if (limit == null || limit <= 0) {
			return;
		}
		// The limit is strict and only positive balances count. With a limit of 1.00, an open 0.40
		// moves to the applied total and is closed, while an open 1.00 or 0 stays as it is.
		DbUtils.update("update ARTRANSACTION set TOTALAPPLIEDAMOUNT = coalesce(TOTALAPPLIEDAMOUNT, 0) + AMOUNTOPEN, AMOUNTOPEN = 0, ISOPEN_YN = 'N',"
				+ " REMARK = 'Small value write-off', TIMESTAMP = ? where DEBITCREDIT = 'D' and ISOPEN_YN = 'Y' and AMOUNTOPEN > 0 and AMOUNTOPEN < ?"
				+ " and BUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?)", new Timestamp(System.currentTimeMillis()), limit,
				plantProcess.getPlant().getID());
	}
}
