/*
 * Reads SORTTUBRELEASED, the rows that PDSortTub.updateStatusAndRuleForSortTub writes when a tub
 * is released. One method turns a single row into a details DTO. The other finds the latest
 * release of each tub number of a workstation and returns it as a released SortTub.
 */
package obvatia.dal.scan.tubsorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubReleasedDetailsDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Released sort tubs (SORTTUBRELEASED: a tub's number, rule and totals at its release, and the sterilization date when one is given). */
@Repository
public class PDSortTubReleased implements IPersistenceDelegateBasic {

	/**
	 * This column order fixes the index of each value in the row arrays read below.
	 */
	private static final String FIELDS = "SORTTUBRELEASED_ID, SORTTUB_ID, WORKSTATION_ID, TUBNUMBER, SORTINGRULE_ID, NUMBEROFITEMS, WEIGHT, RELEASEDATE, STERILIZATIONDATE";

	/** The details of the release, or null when there is none with the id. */
	public SortTubReleasedDetailsDTO loadSortTubReleasedDetails(long sortTubReleasedID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select " + FIELDS + " from SORTTUBRELEASED where SORTTUBRELEASED_ID = ?", sortTubReleasedID);
		if (rows.isEmpty()) {
			return null;
		}
		Object[] r = rows.get(0);
		SortTubReleasedDetailsDTO dto = new SortTubReleasedDetailsDTO();
		dto.setSortTubReleasedID(DbUtils.asLong(r[0]));
		dto.setSortTubID(DbUtils.asLong(r[1]));
		dto.setWorkstationID(DbUtils.asLong(r[2]));
		dto.setTubNumber((int) DbUtils.asLong(r[3]));
		dto.setSortingRuleID(DbUtils.asLong(r[4]));
		dto.setNumberOfItems((int) DbUtils.asLong(r[5]));
		dto.setWeight(DbUtils.asDouble(r[6]));
		// Dates become epoch milliseconds, and a NULL date, such as a sterilization date never
		// set, becomes 0.
		dto.setReleaseDate(r[7] == null ? 0 : ((java.util.Date) r[7]).getTime());
		dto.setSterilizationDate(r[8] == null ? 0 : ((java.util.Date) r[8]).getTime());
		return dto;
	}

	/**
	 * For each tub number of the workstation that is not in the list, the tub as it was at its latest
	 * release (number, rule and totals), by tub number.
	 */
	public List<SortTub> getLatestInfoForTubsNotIn(List<Integer> tubsToBeExcluded, long workstationID) throws ServerArchipelException {
		// workstationID is added twice because the outer query and the max subquery each take it.
		// The excluded numbers follow in list order, matching the placeholders built below.
		List<Object> params = new ArrayList<>();
		params.add(workstationID);
		params.add(workstationID);
		StringBuilder notIn = new StringBuilder();
		List<Integer> excluded = tubsToBeExcluded == null ? Collections.emptyList() : tubsToBeExcluded;
		// Example: [2, 5] gives ' and r.TUBNUMBER not in (?, ?)' with params [ws, ws, 2, 5]. A
		// null or empty list adds no clause.
		if (!excluded.isEmpty()) {
			notIn.append(" and r.TUBNUMBER not in (");
			for (int i = 0; i < excluded.size(); i++) {
				notIn.append(i == 0 ? "?" : ", ?");
				params.add(excluded.get(i));
			}
			notIn.append(")");
		}
		// For each tub number, the subquery keeps only the release with the highest id, so each
		// number appears once.
		List<Object[]> rows = DbUtils.queryRows("select r.SORTTUB_ID, r.TUBNUMBER, r.SORTINGRULE_ID, r.NUMBEROFITEMS, r.WEIGHT from SORTTUBRELEASED r"
				+ " where r.WORKSTATION_ID = ? and r.SORTTUBRELEASED_ID = (select max(l.SORTTUBRELEASED_ID) from SORTTUBRELEASED l"
				+ " where l.WORKSTATION_ID = ? and l.TUBNUMBER = r.TUBNUMBER)" + notIn + " order by r.TUBNUMBER", params.toArray());
		List<SortTub> result = new ArrayList<>();
		for (Object[] r : rows) {
			// The id is the SORTTUB_ID of the release, and only number, rule, totals and status
			// are set. ID code, business unit and user stay unset.
			SortTub tub = new SortTub(DbUtils.asLong(r[0]));
			tub.setWorkstationID(workstationID);
			tub.setTubNumber((int) DbUtils.asLong(r[1]));
			tub.setSortingRuleID(DbUtils.asLong(r[2]));
			tub.setNumberOfItems((int) DbUtils.asLong(r[3]));
			tub.setWeight(DbUtils.asDouble(r[4]));
			tub.setStatus(PDSortTub.STATUS_RELEASED);
			result.add(tub);
		}
		return result;
	}
}
