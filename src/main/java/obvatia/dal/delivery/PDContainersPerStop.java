/*
 * Lists the CONTAINERSPERSTOP IDs of one distribution point in ID order and wraps each in a
 * ContainersPerStop built from its ID alone; no other column is read here, and a point with no
 * rows gives an empty list.
 */
package obvatia.dal.delivery;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The containers per stop of the distribution points (table CONTAINERSPERSTOP). */
@Repository
public class PDContainersPerStop {

	/** The containers per stop of the distribution point, for the grid. */
	public List<ContainersPerStop> getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException {
		List<ContainersPerStop> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select CONTAINERSPERSTOP_ID from CONTAINERSPERSTOP where DISTRIBUTIONPOINT_ID = ? order by CONTAINERSPERSTOP_ID",
				distributionPointID)) {
			result.add(new ContainersPerStop(id));
		}
		return result;
	}
}
