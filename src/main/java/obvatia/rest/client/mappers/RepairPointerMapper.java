/*
 * Maps a repair pointer and its REST resource in both directions. The coordinates, percentages,
 * front flag, sequence and icon ID are copied directly. The repair type goes out as an ID. On the
 * way back, a new repair type is built from that ID only when it is above zero. The incoming icon
 * ID is also passed to that new repair type through setDefaultFor.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.RepairPointerResource;

import org.springframework.stereotype.Service;

@Service
public class RepairPointerMapper implements GenericMapper<RepairPointerResource, RepairPointerInfo> {

	@Override
	public void updateResourceFromPO(RepairPointerResource repairPointerResource, RepairPointerInfo repairPointerInfo) throws ServerArchipelException {
		// Both the absolute coordinates and the percentages are copied as they are, with no
		// conversion between them.
		repairPointerResource.setXCoordinate(repairPointerInfo.getXCoordinate());
		repairPointerResource.setYCoordinate(repairPointerInfo.getYCoordinate());
		repairPointerResource.setXPercentage(repairPointerInfo.getXPercentage());
		repairPointerResource.setYPercentage(repairPointerInfo.getYPercentage());
		repairPointerResource.setFront(repairPointerInfo.isFront());
		// With no repair type, the resource's repair type ID is not set.
		if (repairPointerInfo.getRepairType() != null) {
			repairPointerResource.setRepairTypeID(repairPointerInfo.getRepairType().getID());
		}
		repairPointerResource.setSequence(repairPointerInfo.getSequence());
		repairPointerResource.setRepairIconID(repairPointerInfo.getRepairIconID());
		repairPointerResource.setSystemUserID(repairPointerInfo.getSystemUserID());
		repairPointerResource.setTimestamp(repairPointerInfo.getTimestamp());
	}

	@Override
	public void updatePOFromResource(RepairPointerInfo repairPointerInfo, RepairPointerResource repairPointerResource)
			throws ServerArchipelException {
		repairPointerInfo.setXCoordinate(repairPointerResource.getXCoordinate());
		repairPointerInfo.setYCoordinate(repairPointerResource.getYCoordinate());
		repairPointerInfo.setXPercentage(repairPointerResource.getXPercentage());
		repairPointerInfo.setYPercentage(repairPointerResource.getYPercentage());
		repairPointerInfo.setFront(repairPointerResource.isFront());
		// An ID of 0 or below leaves the pointer's current repair type unchanged.
		if (repairPointerResource.getRepairTypeID() > 0) {
			repairPointerInfo.setRepairType(new RepairType(repairPointerResource.getRepairTypeID()));
			// This runs on the repair type just created above, so setDefaultFor receives the icon
			// ID from the resource. For example, type 4 with icon 9 gives a new RepairType(4) on
			// which setDefaultFor(9) is called.
			repairPointerInfo.getRepairType().setDefaultFor(repairPointerResource.getRepairIconID());
		}
		repairPointerInfo.setSequence(repairPointerResource.getSequence());
		// The icon ID is also stored on the pointer itself, whether or not a repair type was
		// built.
		repairPointerInfo.setRepairIconID(repairPointerResource.getRepairIconID());
		repairPointerInfo.setSystemUserID(repairPointerResource.getSystemUserID());
		repairPointerInfo.setTimestamp(repairPointerResource.getTimestamp());
	}
}
