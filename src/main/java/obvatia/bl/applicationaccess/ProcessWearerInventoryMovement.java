/*
 * Brings the recorded movements of each wearer inventory in line with its circulating inventory in
 * a single insert-select statement. The movement sum is built once as SQL text and used both as
 * the difference and as the filter, so only inventories that are out of line get a new row.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Service;

/**
 * Garment inventory movements: for each wearer inventory of the plant's customers whose circulating
 * inventory differs from the sum of its recorded movements, today's movement (the difference) is
 * recorded.
 */
@Service
public class ProcessWearerInventoryMovement {

	public void doProcess(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessRunnerWithLog runner = Main.getBean(ScheduledProcessRunnerWithLog.class);
		ScheduledProcessLogFile log = runner.getLog(plantProcess);
		try {
			// An inventory with no movements sums to null, which coalesce turns into 0.
			String recorded = "coalesce((select sum(M.QUANTITY) from WEARERINVENTORYMOVEMENT M where M.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID), 0)";
			// Example: circulating 10 with movements summing to 7 inserts a movement of 3 dated
			// today. After that the sum equals 10, so a rerun adds nothing. A null circulating
			// inventory counts as 0, so movements summing to 2 get a movement of -2.
			int count = DbUtils.update("insert into WEARERINVENTORYMOVEMENT (WEARERINVENTORY_ID, CUSTOMER_ID, MOVEMENTDATE, QUANTITY)"
					+ " select WI.WEARERINVENTORY_ID, C.CUSTOMER_ID, ?, coalesce(WI.CIRCINVENTORY, 0) - " + recorded
					+ " from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
					+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID"
					+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where BU.PLANT_ID = ? and coalesce(WI.CIRCINVENTORY, 0) <> " + recorded,
					Date.valueOf(LocalDate.now()), plantProcess.getPlant().getID());
			// count is the number of rows the update call reports as inserted.
			log.addMessageLinePlusNewLine("Wearer inventory movements recorded: " + count);
		} finally {
			runner.endLog(log);
		}
	}
}
