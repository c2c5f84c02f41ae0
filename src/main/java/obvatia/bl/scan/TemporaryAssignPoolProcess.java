/*
 * Records a temporary link between one pool garment and one wearer employment. It reads the
 * garment's open assignment and stops if that already points at the given employment. Otherwise it
 * ends any open assignment and stores a new one that starts now. All reads and writes go through
 * the injected assignment data object.
 */
package obvatia.bl.scan;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.dal.garment.PDWearerTempAssignment;
import obvatia.exceptions.ServerArchipelException;

/**
 * Assigns a scanned pool garment to a wearer for a time (WEARERTEMPASSIGNMENT): an open assignment
 * to another wearer ends first. Answers 1 when the garment was already assigned to this wearer
 * (nothing changes), else 0.
 */
@Service
public class TemporaryAssignPoolProcess {

	@Autowired
	private PDWearerTempAssignment pdWearerTempAssignment;

	public int processTemporaryAssignPoolGarments(UniqueItemScanInfo uiInfo, WearerEmployment wearerEmployment, DeliveryLoad deliveryLoad)
			throws ServerArchipelException {
		long uniqueItemID = uiInfo.getId();
		WearerTempAssignment open = pdWearerTempAssignment.getWearerTempAssignment(uniqueItemID);
		if (open != null && open.getWearerEmploymentID() == wearerEmployment.getID()) {
			// Early exit: no row is ended or created, so repeated scans for the same wearer leave
			// the data as it is.
			return 1;
		}
		pdWearerTempAssignment.disconnectPoolGarmentFromTemporaryAssignment(uniqueItemID);
		WearerTempAssignment assignment = new WearerTempAssignment();
		assignment.setUniqueItemID(uniqueItemID);
		assignment.setWearerEmploymentID(wearerEmployment.getID());
		assignment.setStartDate(new Date());
		pdWearerTempAssignment.create(assignment);
		return 0;
	}
}
