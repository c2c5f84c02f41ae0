/*
 * Converts a packing note business object to and from its REST resource form. Resource building
 * copies plain fields, turns dates into long values, and hands each nested object (status,
 * delivery point, department, workstation, transport article, distribution point, lines,
 * containers) to its own mapper held in a field. Business units, employees and the parent note go
 * out only as IDs. Two flags and the action are computed by PackingNoteHelper, using whether the
 * customer packing note module is active. The reverse direction rebuilds those references as
 * instances holding only an ID, and replaces lines and containers only when the resource carries a
 * list.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteHelper;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PackingNoteContainerResource;
import obvatia.rest.client.entities.PackingNoteLineResource;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.List;
import java.util.TimeZone;

import org.springframework.stereotype.Service;

@Service
public class PackingNoteMapper implements GenericMapper<PackingNoteResource, PackingNote> {

	/**
	 * Supplies the module check that changes the process/print flag and the action sent to the
	 * client.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private StatusMapper statusMapper;
	private WorkstationMapper workstationMapper;
	private PackingNoteLineMapper packingNoteLineMapper;
	private PlantDepartmentMapper plantDepartmentMapper;
	private PackingNoteContainerMapper packingNoteContainerMapper;
	private TransportArticleMapper transportArticleMapper;
	private DeliveryPointMapper deliveryPointMapper;
	private DistributionPointMapper distributionPointMapper;
	
	/**
	 * Fills the resource in place. Any resource field that a null check below skips keeps whatever
	 * value it had before this call.
	 */
	@Override
	public void updateResourceFromPO(PackingNoteResource packingNoteResource, PackingNote packingNote) throws ServerArchipelException {
		packingNoteResource.setNoteNumber(packingNote.getNoteNumber());
		packingNoteResource.setStatus(statusMapper.getResourceFromPO(packingNote.getStatus()));
		packingNoteResource.setProductionDate(ABSDateUtilsJavaScript.fromDateToLong(packingNote.getProductionDate()));
		packingNoteResource.setDeliveryDate(ABSDateUtilsJavaScript.fromDateToLong(packingNote.getDeliveryDate()));
		packingNoteResource.setDeliveryPoint(deliveryPointMapper.getResourceFromPO(packingNote.getDeliveryPoint()));
		packingNoteResource.setPnRemark(packingNote.getPnRemark());
		// The process-or-print answer depends on the note and on whether CUSTOMERPACKINGNOTE is
		// active. The same module check is made again for the action, so both values are computed
		// under the same module setting.
		packingNoteResource.setAllowedToBeProcessedOrPrinted(PackingNoteHelper.isAllowedToProcessOrPrint(
				packingNote, systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)));
		packingNoteResource.setAllowedToBeParked(PackingNoteHelper
				.isAllowedToBeParked(packingNote));
		packingNoteResource.setAction(PackingNoteHelper.getPrintOrProcessAction(packingNote,
				systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)));
		packingNoteResource.setPlantDepartment(plantDepartmentMapper.getResourceFromPO(packingNote.getPlantDepartment()));
		// A missing business unit becomes -1. For example, a null process unit sends -1, and a
		// unit with ID 7 sends 7. The invoice unit on the next line follows the same rule.
		packingNoteResource.setProcessBusinessUnitID((packingNote.getProcessBU() != null ? packingNote.getProcessBU().getID() : -1));
		packingNoteResource.setInvoiceBusinessUnitID((packingNote.getInvoiceBU() != null ? packingNote.getInvoiceBU().getID() : -1));
		packingNoteResource.setOrigin(packingNote.getOrigin());
		packingNoteResource.setInProcessAtWorkstation(workstationMapper.getResourceFromPO(packingNote.getInProcessAtWorkStation()));
		packingNoteResource.setTransportArticle(transportArticleMapper.getResourceFromPO(packingNote.getTransportArticle()));
		// Read once into a local so the null check and the ID read use the same employee. With no
		// parked-by employee, the resource's parked-by ID is not touched.
		final Employee parkedByEmployee = packingNote.getParkedByEmployee();
		if (parkedByEmployee != null) {
			packingNoteResource.setParkedByEmployeeID(parkedByEmployee.getID());
		}
		packingNoteResource.setDistributionPoint(distributionPointMapper.getResourceFromPO(packingNote.getDistributionPoint()));
		packingNoteResource.setSystemUserID(packingNote.getSystemUserID());
		packingNoteResource.setTimestamp(packingNote.getTimestamp());
		// A null list leaves the resource's lines unset. An empty list still goes through the line
		// mapper. Containers below follow the same rule.
		List<PackingNoteLine> packingNoteLines = packingNote.getAllPackingNoteLines();
		if (packingNoteLines != null) {
			packingNoteResource.setPackingNoteLines(packingNoteLineMapper.getResourcesFromPersistentObjects(packingNoteLines));
		}
		List<PackingNoteContainer> packingNoteContainers = packingNote.getAllPNContainers();
		if (packingNoteContainers != null) {
			packingNoteResource.setPackingNoteContainers(packingNoteContainerMapper.getResourcesFromPersistentObjects(packingNoteContainers));
		}
		packingNoteResource.setCorrectedNoteNumber(packingNote.getCorrectedNoteNumber());
		packingNoteResource.setBulkPackingNoteID(packingNote.getBulkPackingNoteID());
		// The scan timestamp is converted together with the server's default time zone ID. The
		// reverse direction uses fromLongUTCToTimestamp.
		packingNoteResource.setContainerScanTimestamp(ABSDateUtilsJavaScript.fromTimestampToLongUTC(packingNote.getContainerScanTimestamp(), TimeZone.getDefault().getID()));
		// The parent note and the employee go out as IDs only, and only when present.
		if (packingNote.getParentPackingNote() != null) {
			packingNoteResource.setParentPackingNoteID(packingNote.getParentPackingNote().getID());
		}
		if (packingNote.getEmployee() != null) {
			packingNoteResource.setEmployeeID(packingNote.getEmployee().getID());
		}
	}

	/**
	 * Overwrites the note from the resource. Nested resources go back through the same mappers
	 * used for the outgoing direction.
	 */
	@Override
	public void updatePOFromResource(PackingNote packingNote, PackingNoteResource packingNoteResource)
			throws ServerArchipelException {
		packingNote.setNoteNumber(packingNoteResource.getNoteNumber());
		packingNote.setStatus(statusMapper.getPOFromResource(packingNoteResource.getStatus()));
		packingNote.setProductionDate(ABSDateUtilsJavaScript.fromLongToDate(packingNoteResource.getProductionDate()));
		packingNote.setDeliveryDate(ABSDateUtilsJavaScript.fromLongToDate(packingNoteResource.getDeliveryDate()));
		packingNote.setPnRemark(packingNoteResource.getPnRemark());
		packingNote.setPlantDepartment(plantDepartmentMapper.getPOFromResource(packingNoteResource.getPlantDepartment()));
		// Business units are always wrapped from the incoming IDs, with no check that the ID is
		// positive. The parked-by employee is set to none unless its ID is above zero. The parent
		// note and employee below are set only for IDs above zero.
		packingNote.setProcessBU(new BusinessUnit(packingNoteResource.getProcessBusinessUnitID()));
		packingNote.setInvoiceBU(new BusinessUnit(packingNoteResource.getInvoiceBusinessUnitID()));
		packingNote.setOrigin(packingNoteResource.getOrigin());
		packingNote.setInProcessAtWorkStation(workstationMapper.getPOFromResource(packingNoteResource.getInProcessAtWorkstation()));
		packingNote.setTransportArticle(transportArticleMapper.getPOFromResource(packingNoteResource.getTransportArticle()));
		// An ID of 0 or below clears the parked-by employee. For example, 0 gives null and 12
		// gives an Employee holding ID 12.
		packingNote.setParkedByEmployee(packingNoteResource.getParkedByEmployeeID() > 0
				? new Employee(packingNoteResource.getParkedByEmployeeID()) : null);
		packingNote.setDistributionPoint(distributionPointMapper.getPOFromResource(packingNoteResource.getDistributionPoint()));
		packingNote.setDeliveryPoint(deliveryPointMapper.getPOFromResource(packingNoteResource.getDeliveryPoint()));
		packingNote.setSystemUserID(packingNoteResource.getSystemUserID());
		packingNote.setTimestamp(packingNoteResource.getTimestamp());
		// When the resource sends no line list, the note keeps its current lines. Lines and
		// containers are both rebuilt with LoadActions.NO_ACTION.
		final List<PackingNoteLineResource> packingNoteLines = packingNoteResource.getPackingNoteLines();
		if (packingNoteLines != null) {
			packingNote.setAllPackingNoteLines(packingNoteLineMapper.getPersistentObjectsFromResources(packingNoteLines, LoadActions.NO_ACTION));
		}
		final List<PackingNoteContainerResource> packingNoteContainers = packingNoteResource.getPackingNoteContainers();
		if (packingNoteContainers != null) {
			packingNote.setAllPNContainers(packingNoteContainerMapper.getPersistentObjectsFromResources(packingNoteContainers, LoadActions.NO_ACTION));
		}
		packingNote.setCorrectedNoteNumber(packingNoteResource.getCorrectedNoteNumber());
		packingNote.setBulkPackingNoteID(packingNoteResource.getBulkPackingNoteID());
		packingNote.setContainerScanTimestamp(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(packingNoteResource.getContainerScanTimestamp()));
		// An ID of 0 does not clear the note's current parent. That differs from the parked-by
		// employee, which is set to null. The employee check below behaves the same way as this
		// one.
		if (packingNoteResource.getParentPackingNoteID() > 0) {
			packingNote.setParentPackingNote(new PackingNote(packingNoteResource.getParentPackingNoteID()));
		}
		if (packingNoteResource.getEmployeeID() > 0) {
			packingNote.setEmployee(new Employee(packingNoteResource.getEmployeeID()));
		}
	}
}
