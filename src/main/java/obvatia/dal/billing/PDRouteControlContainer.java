/*
 * Reads one route control's container rows with a single query and turns each row into a DTO,
 * keeping the query's order.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.delivery.RouteControlContainerInfoDTO;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Reads the containers (mats carry units) loaded for a route control (ROUTECONTROLCONTAINER).
 */
@Repository
public class PDRouteControlContainer {

	/** The mat carry units of the route control with their containers and whether they are loaded. */
	public List<RouteControlContainerInfoDTO> getMatCarryUnitsForRouteControl(long routeControlID) throws ServerArchipelException {
		List<RouteControlContainerInfoDTO> result = new ArrayList<>();
		// Rows come back ordered by MATCARRYUNIT_ID, so containers of the same carry unit sit next
		// to each other in the list; no rows gives an empty list.
		for (Object[] row : DbUtils.queryRows("select MATCARRYUNIT_ID, CONTAINER_ID, CONTAINERIDCODE, LOADED from ROUTECONTROLCONTAINER where ROUTECONTROL_ID = ? order by MATCARRYUNIT_ID", routeControlID)) {
			RouteControlContainerInfoDTO dto = new RouteControlContainerInfoDTO();
			dto.setMatCarryUnitID(DbUtils.asLong(row[0]));
			dto.setContainerID(DbUtils.asLong(row[1]));
			dto.setContainerIDCode((String) row[2]);
			// Only the exact string "Y" counts as loaded; "N", NULL or any other value gives
			// false.
			dto.setLoaded("Y".equals(row[3]));
			result.add(dto);
		}
		return result;
	}
}
