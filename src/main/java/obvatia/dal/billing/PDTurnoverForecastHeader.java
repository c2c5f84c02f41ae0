package obvatia.dal.billing;

import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Reads the turnover forecasts per business unit and week (TURNOVERFORECASTHEADER).
 */
@Repository
public class PDTurnoverForecastHeader {

	/** Whether the business unit has a turnover forecast with turnover groups in the weeks of the year. */
	public boolean hasTurnoverGroups(BusinessUnit businessUnit, int year, int fromWeek, int toWeek) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from TURNOVERFORECASTHEADER where BUSINESSUNIT_ID = ? and YEAR = ? and WEEK between ? and ? and TURNOVERGROUP_ID is not null",
				businessUnit.getID(), year, fromWeek, toWeek) > 0;
	}
}
