/*
 * Answers read-only questions about the PERIOD table through DbUtils queries: whether any period
 * exists, which years are defined, which period numbers a year has, and the start or end date of
 * one period. Both date getters share periodDate, which picks the column by name and gives null
 * when no row matches.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The accounting periods (table PERIOD: YEAR, PERIOD, STARTDATE, ENDDATE). */
@Repository
public class PDPeriod {

    public boolean arePeriodsDefined() throws ServerArchipelException {
        // Any single row makes the result true; only an empty table gives false.
        return !DbUtils.queryRows("select 1 from PERIOD").isEmpty();
    }

    public List<Integer> getPeriodYears() throws ServerArchipelException {
        List<Integer> years = new ArrayList<>();
        for (Long year : DbUtils.queryLongs("select distinct YEAR from PERIOD order by YEAR")) {
            // The values come back as Long and are narrowed with intValue; each year appears once,
            // in ascending order.
            years.add(year.intValue());
        }
        return years;
    }

    public List<Integer> getPeriodsForYear(int year) throws ServerArchipelException {
        List<Integer> periods = new ArrayList<>();
        for (Long period : DbUtils.queryLongs("select PERIOD from PERIOD where YEAR = ? order by PERIOD", year)) {
            periods.add(period.intValue());
        }
        return periods;
    }

    public Date getPeriodStartDate(int year, int period) throws ServerArchipelException {
        return periodDate("STARTDATE", year, period);
    }

    public Date getPeriodEndDate(int year, int period) throws ServerArchipelException {
        return periodDate("ENDDATE", year, period);
    }

    private Date periodDate(String column, int year, int period) throws ServerArchipelException {
        // The column name is joined into the SQL text, so only the two fixed names from the
        // getters reach it; year and period are bound. If several rows match, the first row is
        // used.
        List<Object[]> rows = DbUtils.queryRows("select " + column + " from PERIOD where YEAR = ? and PERIOD = ?", year, period);
        return rows.isEmpty() ? null : DbUtils.asDate(rows.get(0)[0]);
    }
}
