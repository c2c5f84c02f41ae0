/*
 * Copies a repair type group's code, description, system user ID and timestamp between its
 * business object and its REST resource. It has no nested objects and no mapper fields, so it is
 * the innermost mapper reached from ContainerRepairTypeMapper.
 */
package obvatia.rest.client.mappers.scan;

import obvatia.bl.scan.RepairTypeGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.RepairTypeGroupResource;
import obvatia.rest.client.mappers.GenericMapper;

import org.springframework.stereotype.Service;

@Service
public class RepairTypeGroupMapper implements
	GenericMapper<RepairTypeGroupResource, RepairTypeGroup> {

    @Override
    public void updateResourceFromPO(
	    RepairTypeGroupResource repairTypeGroupResource,
	    RepairTypeGroup repairTypeGroup) throws ServerArchipelException {

	repairTypeGroupResource.setCode(repairTypeGroup.getCode());
	repairTypeGroupResource.setDescription(repairTypeGroup.getDescription());
	repairTypeGroupResource.setSystemUserID(repairTypeGroup.getSystemUserID());
	repairTypeGroupResource.setTimestamp(repairTypeGroup.getTimestamp());

    }

    /**
     * Assigns the same four fields as updateResourceFromPO in reverse; keep the two methods in
     * step so a round trip preserves each value.
     */
    @Override
    public void updatePOFromResource(RepairTypeGroup repairTypeGroup,
	    RepairTypeGroupResource repairTypeGroupResource)
	    throws ServerArchipelException {

	repairTypeGroup.setCode(repairTypeGroupResource.getCode());
	repairTypeGroup.setDescription(repairTypeGroupResource.getDescription());
	repairTypeGroup.setSystemUserID(repairTypeGroupResource.getSystemUserID());
	repairTypeGroup.setTimestamp(repairTypeGroupResource.getTimestamp());

    }

}
