/*
 * Changes and sums SORTTUBCONTENTS, the rows that tie unique items and their weights to a tub,
 * each method with a single DbUtils statement. None of these methods touch the totals stored on
 * SORTTUB, so callers must run PDSortTub.recountTotals when those totals need to agree.
 */
package obvatia.dal.scan.tubsorting;

import java.sql.Timestamp;
import java.util.List;

import obvatia.bl.scan.tubsorting.SortTubContentDetailsDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The contents of sort tubs (SORTTUBCONTENTS: the unique items sorted into a tub, with their weight). */
@Repository
public class PDSortTubContents implements IPersistenceDelegateBasic {

	/** Moves all contents of one tub to another; the rows moved. */
	public int moveContents(long fromSortTubID, long toSortTubID) throws ServerArchipelException {
		// Example: moving tub 4 into tub 9 re-points every contents row of 4 and returns their
		// count, while NUMBEROFITEMS and WEIGHT of both tubs stay as they were.
		return DbUtils.update("update SORTTUBCONTENTS set SORTTUB_ID = ?, TIMESTAMP = ? where SORTTUB_ID = ?", toSortTubID, new Timestamp(System.currentTimeMillis()), fromSortTubID);
	}

	/** Removes all contents of the tub; the rows removed. */
	public int deleteContents(long sortTubID) throws ServerArchipelException {
		return DbUtils.update("delete from SORTTUBCONTENTS where SORTTUB_ID = ?", sortTubID);
	}

	/** The number of items and the total weight in the tub. */
	public SortTubContentDetailsDTO loadSortTubContentDetails(long sortTubID) throws ServerArchipelException {
		// Computed from the contents rows, not from the SORTTUB totals. An empty tub gives 0 items
		// and weight 0.
		List<Object[]> rows = DbUtils.queryRows("select count(*), coalesce(sum(WEIGHT), 0) from SORTTUBCONTENTS where SORTTUB_ID = ?", sortTubID);
		SortTubContentDetailsDTO dto = new SortTubContentDetailsDTO();
		dto.setSortTubID(sortTubID);
		if (!rows.isEmpty()) {
			dto.setNumberOfItems((int) DbUtils.asLong(rows.get(0)[0]));
			dto.setWeight(DbUtils.asDouble(rows.get(0)[1]));
		}
		return dto;
	}
}
