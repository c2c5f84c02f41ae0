/*
 * Prototype-scoped: initialize must store the plant process before runProcess. runProcess copies
 * each unique item's residual value into one history row per item and writes the count to a new
 * log file.
 */
package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.DbUtils;
import obvatia.dal.scan.PDInternalValueHistory;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The plant process 37: records the internal value of each unique item of the plant's business units
 * (its residual value amount, UNIQUEITEM.RESIDUALVALUEAMOUNT) in INTERNALVALUEHISTORY for today, once
 * a day.
 */
@Service
@Scope("prototype")
public class InternalValueCalculationProcess {

	@Autowired
	private PDInternalValueHistory pdInternalValueHistory;

	private PlantProcess plantProcess;

	public void initialize(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}

	public void runProcess() throws ServerArchipelException {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess, "");
		// A date without a time part, so it matches CALCULATIONDATE exactly in the query's
		// not-exists test.
		Date today = Date.valueOf(LocalDate.now());
		int count = 0;
		// The not-exists filter skips items already recorded today, so a second run on the same
		// day adds nothing; a null residual value is stored as 0.
		for (Object[] row : DbUtils.queryRows("select UI.UNIQUEITEM_ID, coalesce(UI.RESIDUALVALUEAMOUNT, 0) from UNIQUEITEM UI, BUSINESSUNIT BU"
				+ " where UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = ?"
				+ " and not exists (select 1 from INTERNALVALUEHISTORY H where H.UNIQUEITEMID = UI.UNIQUEITEM_ID and H.CALCULATIONDATE = ?) order by UI.UNIQUEITEM_ID",
				plantProcess.getPlant().getID(), today)) {
			InternalValueHistory history = new InternalValueHistory();
			history.setUniqueItemID(DbUtils.asLong(row[0]));
			history.setInternalValue(DbUtils.asDouble(row[1]));
			history.setCalculationDate(today);
			pdInternalValueHistory.create(history);
			count++;
		}
		// The count covers only rows created by this run, e.g. 0 on a same-day rerun.
		log.addMessageLine(count + " internal values calculated");
		log.end();
	}
}
