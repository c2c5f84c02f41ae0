/*
 * Copies a container repair history record between its business object and its REST resource, with
 * one method for each direction. Calculated minutes, entered minutes, system user ID and timestamp
 * are assigned directly. The nested container and repair type are passed through ContainerMapper
 * and ContainerRepairTypeMapper. Both methods write into an object the caller supplies and return
 * nothing.
 */
package obvatia.rest.client.mappers.scan;

import obvatia.bl.scan.ContainerRepairHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.ContainerRepairHistoryResource;
import obvatia.rest.client.mappers.ContainerMapper;
import obvatia.rest.client.mappers.GenericMapper;

import org.springframework.stereotype.Service;

@Service
public class ContainerRepairHistoryMapper implements
	GenericMapper<ContainerRepairHistoryResource, ContainerRepairHistory> {

    /**
     * Converts the nested repair type in both directions, and that mapper in turn converts the
     * type's repair group.
     */
    private ContainerRepairTypeMapper containerRepairTypeMapper;
    /**
     * Converts the nested container in both directions.
     */
    private ContainerMapper containerMapper;

    @Override
    public void updateResourceFromPO(
	    ContainerRepairHistoryResource containerRepairHistoryResource,
	    ContainerRepairHistory containerRepairHistory)
	    throws ServerArchipelException {

	// Calculated and entered minutes are copied as two separate values; neither is derived from
	// the other here.
	containerRepairHistoryResource.setCalculatedMinutes(containerRepairHistory.getCalculatedMinutes());
	containerRepairHistoryResource.setMinutes(containerRepairHistory.getMinutes());
	containerRepairHistoryResource.setContainer(containerMapper.getResourceFromPO(containerRepairHistory.getContainer()));
	containerRepairHistoryResource.setContainerRepairType(containerRepairTypeMapper.getResourceFromPO(containerRepairHistory.getContainerRepairType()));
	containerRepairHistoryResource.setSystemUserID(containerRepairHistory.getSystemUserID());
	containerRepairHistoryResource.setTimestamp(containerRepairHistory.getTimestamp());

    }

    /**
     * Copies the same six fields as updateResourceFromPO, in the opposite direction. A field added
     * to only one of the two methods is lost on a round trip.
     */
    @Override
    public void updatePOFromResource(
	    ContainerRepairHistory containerRepairHistory,
	    ContainerRepairHistoryResource containerRepairHistoryResource)
	    throws ServerArchipelException {

	containerRepairHistory.setCalculatedMinutes(containerRepairHistoryResource.getCalculatedMinutes());
	containerRepairHistory.setMinutes(containerRepairHistoryResource.getMinutes());
	containerRepairHistory.setContainer(containerMapper.getPOFromResource(containerRepairHistoryResource.getContainer()));
	containerRepairHistory.setContainerRepairType(containerRepairTypeMapper.getPOFromResource(containerRepairHistoryResource.getContainerRepairType()));
	containerRepairHistory.setSystemUserID(containerRepairHistoryResource.getSystemUserID());
	containerRepairHistory.setTimestamp(containerRepairHistoryResource.getTimestamp());

    }

}
