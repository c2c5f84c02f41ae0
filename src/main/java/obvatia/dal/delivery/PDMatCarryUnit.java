/*
 * Reads and clears the mat carry units (pallets) linked to a container. The check counts loaded
 * rows, and the removal deletes the child rows through a subquery on the container before it
 * deletes the units themselves.
 */
package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** The mat carry units (pallets) that containers are loaded on (table MATCARRYUNIT). */
@Repository
public class PDMatCarryUnit {

	/** Whether the container's pallet is loaded on a truck. */
	public boolean isPalletLoaded(long containerID) throws ServerArchipelException {
		// Any loaded row for the container makes this true. The count is only compared with zero,
		// so two loaded units give the same answer as one.
		return DbUtils.queryLong(0, "select count(*) from MATCARRYUNIT where CONTAINER_ID = ? and LOADED = 'Y'", containerID) > 0;
	}

	/** Deletes the container's mat carry units, with their mats and sort positions. */
	public void removeMatCarryUnitForContainerID(long containerID) throws ServerArchipelException {
		String units = "(select MATCARRYUNIT_ID from MATCARRYUNIT where CONTAINER_ID = ?)";
		// The child tables are cleared first because the subquery finds units by container. Once
		// MATCARRYUNIT rows are gone, it would match nothing and leave their contents behind.
		DbUtils.update("delete from MATCARRYUNITCONTENTS where MATCARRYUNIT_ID in " + units, containerID);
		DbUtils.update("delete from MATSORTPOSITIONCONTENTS where MATCARRYUNIT_ID in " + units, containerID);
		DbUtils.update("delete from MATCARRYUNIT where CONTAINER_ID = ?", containerID);
	}
}
