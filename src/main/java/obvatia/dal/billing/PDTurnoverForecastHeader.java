/*
 * Reads and rewrites one business unit's turnover forecast rows, keyed by year and week. One
 * method counts the rows that carry a turnover group in a range of weeks. The other rewrites a
 * single week: it deletes every row of that week, then inserts one row per map entry.
 */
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
		// The week range is inclusive at both ends because SQL between is inclusive. For example,
		// weeks 10 to 12 cover 10, 11 and 12. Rows whose TURNOVERGROUP_ID is null are not counted.
		return DbUtils.queryLong(0, "select count(*) from TURNOVERFORECASTHEADER where BUSINESSUNIT_ID = ? and YEAR = ? and WEEK between ? and ? and TURNOVERGROUP_ID is not null",
				businessUnit.getID(), year, fromWeek, toWeek) > 0;
	}

	/** Replaces the business unit's forecast of the week with the amounts per turnover group. */
	public void storeForecast(BusinessUnit businessUnit, int year, int week, java.util.Map<Long, Double> amountPerTurnoverGroup, long sysUserID)
			throws ServerArchipelException {
		// The delete runs first, so a week always ends with exactly the given groups. An empty map
		// leaves the week with no rows at all.
		DbUtils.update("delete from TURNOVERFORECASTHEADER where BUSINESSUNIT_ID = ? and YEAR = ? and WEEK = ?", businessUnit.getID(), year, week);
		for (java.util.Map.Entry<Long, Double> e : amountPerTurnoverGroup.entrySet()) {
			// Each row takes its ID from the table's sequence. Its timestamp comes from the
			// database clock, not the server clock.
			DbUtils.update("insert into TURNOVERFORECASTHEADER (TURNOVERFORECASTHEADER_ID, BUSINESSUNIT_ID, YEAR, WEEK, TURNOVERGROUP_ID, AMOUNT, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (SEQ_TURNOVERFORECASTHEADER.nextval, ?, ?, ?, ?, ?, ?, current_timestamp)",
					businessUnit.getID(), year, week, e.getKey(), e.getValue(), sysUserID);
		}
	}
}
