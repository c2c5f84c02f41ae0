/*
 * Copies a container repair type's code, description, default time, time increment, system user ID
 * and timestamp between its business object and its REST resource, in both directions. The repair
 * type group is not assigned as is but converted through RepairTypeGroupMapper. A repair history
 * mapped by ContainerRepairHistoryMapper therefore carries its type, and that type's group,
 * through three levels of mappers.
 */
package obvatia.rest.client.mappers.scan;

import obvatia.bl.scan.ContainerRepairType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.ContainerRepairTypeResource;
import obvatia.rest.client.mappers.GenericMapper;

import org.springframework.stereotype.Service;

@Service
public class ContainerRepairTypeMapper implements
	GenericMapper<ContainerRepairTypeResource, ContainerRepairType> {

    /**
     * Converts the nested repair type group, and that mapper copies only flat fields, which ends
     * the chain of nested conversions.
     */
    private RepairTypeGroupMapper repairTypeGroupMapper;

    @Override
    public void updateResourceFromPO(
	    ContainerRepairTypeResource containerRepairTypeResource,
	    ContainerRepairType containerRepairType)
	    throws ServerArchipelException {

	containerRepairTypeResource.setCode(containerRepairType.getCode());
	containerRepairTypeResource.setDescription(containerRepairType.getDescription());
	containerRepairTypeResource.setRepairTypeGroup(repairTypeGroupMapper.getResourceFromPO(containerRepairType.getRepairTypeGroup()));
	containerRepairTypeResource.setDefaultTime(containerRepairType.getDefaultTime());
	containerRepairTypeResource.setTimeIncrement(containerRepairType.getTimeIncrement());
	containerRepairTypeResource.setSystemUserID(containerRepairType.getSystemUserID());
	containerRepairTypeResource.setTimestamp(containerRepairType.getTimestamp());

    }

    /**
     * Assigns the same fields as updateResourceFromPO in reverse, and the two lists must stay
     * aligned for every value to survive a round trip.
     */
    @Override
    public void updatePOFromResource(
	    ContainerRepairType containerRepairType,
	    ContainerRepairTypeResource containerRepairTypeResource)
	    throws ServerArchipelException {

	containerRepairType.setCode(containerRepairTypeResource.getCode());
	containerRepairType.setDescription(containerRepairTypeResource.getDescription());
	containerRepairType.setRepairTypeGroup(repairTypeGroupMapper.getPOFromResource(containerRepairTypeResource.getRepairTypeGroup()));
	containerRepairType.setDefaultTime(containerRepairTypeResource.getDefaultTime());
	containerRepairType.setTimeIncrement(containerRepairTypeResource.getTimeIncrement());
	containerRepairType.setSystemUserID(containerRepairTypeResource.getSystemUserID());
	containerRepairType.setTimestamp(containerRepairTypeResource.getTimestamp());

    }

}
