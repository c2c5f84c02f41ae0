/*
 * Copies a repair type's fields between the business object and its REST resource in both
 * directions. Reading takes only the first entry of each of the two description rows. Writing
 * replaces each row with a one-entry list built from the resource text, so only one description
 * per row moves either way. The repair type group moves only as an ID: it is read only when the
 * object has a group, and written back as a group built from that ID only when the ID is not
 * negative.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.DescriptionObject;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.RepairTypeGroup;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.RepairTypeResource;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class RepairTypeMapper implements GenericMapper<RepairTypeResource, RepairType> {

    @Override
    public void updateResourceFromPO(RepairTypeResource repairTypeResource, RepairType repairType) throws ServerArchipelException {
        repairTypeResource.setCode(repairType.getCode());
        // get(0) needs at least one entry in each row list: an empty list throws
        // IndexOutOfBoundsException, and any entries after the first are dropped.
        repairTypeResource.setPrimaryDescription(repairType.getRow1Descriptions().get(0).getDescription());
        repairTypeResource.setSecondaryDescription(repairType.getRow2Descriptions().get(0).getDescription());
        repairTypeResource.setDescription(repairType.getDescription());
        repairTypeResource.setColor(repairType.getColor());
        // Without a group, the resource's group ID is not touched, so a reused resource keeps
        // whatever value it already held.
        if (repairType.getRepairTypeGroup() != null)
        {
            repairTypeResource.setRepairTypeGroupID(repairType.getRepairTypeGroup().getID());
        }
        repairTypeResource.setSequenceNumber(repairType.getRepairUsageSequenceNumber());
        repairTypeResource.setDefaultTime(repairType.getDefaultTime());
        repairTypeResource.setDefaultFor(repairType.getDefaultFor());
        repairTypeResource.setSystemUserID(repairType.getSystemUserID());
        repairTypeResource.setTimestamp(repairType.getTimestamp());
    }

    @Override
    public void updatePOFromResource(RepairType repairType, RepairTypeResource repairTypeResource) throws ServerArchipelException {
        repairType.setCode(repairTypeResource.getCode());
        DescriptionObject descriptionObject = new DescriptionObject();
        // TODO: check multi-language logic here and/or hide this info to the client
        descriptionObject.setDescription(repairTypeResource.getPrimaryDescription());
        // List.of is unmodifiable, so it is wrapped in an ArrayList to give the row a list that
        // can change. Only the description is set on the new object.
        repairType.setRow1Descriptions(new ArrayList<>(List.of(descriptionObject)));
        DescriptionObject secondaryDescriptionObject = new DescriptionObject();
        secondaryDescriptionObject.setDescription(repairTypeResource.getSecondaryDescription());
        repairType.setRow2Descriptions(new ArrayList<>(List.of(secondaryDescriptionObject)));
        repairType.setDescription(repairTypeResource.getDescription());
        repairType.setColor(repairTypeResource.getColor());
        // An ID of 0 or more attaches a new group holding just that ID, for example 7 gives new
        // RepairTypeGroup(7). An ID of -1 or lower leaves the object's current group as it is
        // rather than clearing it.
        if (repairTypeResource.getRepairTypeGroupID() > -1)
        {
            repairType.setRepairTypeGroup(new RepairTypeGroup(repairTypeResource.getRepairTypeGroupID()));
        }
        repairType.setRepairUsageSequenceNumber(repairTypeResource.getSequenceNumber());
        repairType.setDefaultTime(repairTypeResource.getDefaultTime());
        repairType.setDefaultFor(repairTypeResource.getDefaultFor());
        repairType.setSystemUserID(repairTypeResource.getSystemUserID());
        repairType.setTimestamp(repairTypeResource.getTimestamp());
    }
}
