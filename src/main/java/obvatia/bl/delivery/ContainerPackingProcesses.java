/*
 * Records how packing notes are packed into a container and turns them into consignment notes. In
 * processContainerPacking, updateContainerPackingInfo first links the notes to the bulk note and
 * stores the container link, and then the first note gets the employee. Each note is then
 * processed by DeliveryService, followed by the bulk note, and generateConsignmentNotes groups
 * only the processed individual notes by customer. getContainerPackingInfo and
 * scanAlreadyPackedContainer read an existing packing back, finding the bulk note through the
 * lowest-ID open note.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dtos.delivery.ConsignmentNoteGenerationInfo;
import obvatia.dtos.delivery.ContainerPackingDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ContainerPackingInfo;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The packing of packing notes in a container: the notes packed together are gathered on a bulk note, the container is
 * registered on them, they are processed and put on consignment notes (one per customer, consignment note level 1).
 */
@Service
public class ContainerPackingProcesses extends GenericService {

	private DeliveryService deliveryService;
	private PDPackingNote pdPackingNote;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDPackingNoteLine pdPackingNoteLine;

	/** Sets the delivered amounts of the bulk note's lines to the sums of the notes' lines of the same product, size and finishing method. */
	public void updatePackingNotesLinesQuantities(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {
		// With no notes the query would contain an empty in-list, which SQL rejects, so the method
		// returns before querying.
		if (packingNotes.isEmpty()) {
			return;
		}
		// Builds a comma-separated ID list, for example "11, 12" for notes 11 and 12, and only
		// long values enter the SQL.
		StringBuilder ids = new StringBuilder();
		for (PackingNote pn : packingNotes) {
			ids.append(ids.length() > 0 ? ", " : "").append(pn.getID());
		}
		for (Object[] row : DbUtils.queryRows("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, sum(DELIVEREDAMOUNT) from PACKINGNOTELINE where PACKINGNOTE_ID in ("
				+ ids + ") group by PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID")) {
			// Updates first and inserts only when no bulk line matched, while nvl(..., -999) lets
			// a null size or finishing method match a null one. For example, if notes 11 and 12
			// each hold product 5 with no size or finishing method, delivered 3 and 4, the group
			// row is (5, null, null, 7). The bulk note's line for product 5 with null size and
			// finishing is set to 7, or a new line is inserted.
			if (DbUtils.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = ? where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and nvl(SIZEDEFINITION_ID, -999) = nvl(?, -999)"
					+ " and nvl(FINISHINGMETHOD_ID, -999) = nvl(?, -999)", row[3], bulkPackingNote.getID(), row[0], row[1], row[2]) == 0) {
				// New lines start with standard and variation amounts of 0, and the new ID is
				// drawn from pdPackingNoteLine.
				DbUtils.update("insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STANDARDAMOUNT,"
						+ " VARIATIONAMOUNT, DELIVEREDAMOUNT) values (?, ?, ?, ?, ?, 0, 0, ?)", pdPackingNoteLine.getTableNextID("PACKINGNOTELINE"), bulkPackingNote.getID(),
						row[0], row[1], row[2], row[3]);
			}
		}
	}

	/** Puts the notes on the bulk note (when there is one) and stores the container of the packing on the first note. */
	public void updateContainerPackingInfo(ContainerPackingDTO dto) throws ServerArchipelException {
		// Notes are linked only to a bulk note that has a positive ID.
		if (dto.getBulkPackingNote() != null && dto.getBulkPackingNote().getID() > 0) {
			for (PackingNote pn : dto.getPackingNotes()) {
				DbUtils.update("update PACKINGNOTE set BULKPACKINGNOTE_ID = ? where PACKINGNOTE_ID = ?", dto.getBulkPackingNote().getID(), pn.getID());
			}
		}
		PackingNoteContainer pnc = dto.getPackingNoteContainer();
		// Creates the container link only if it has not been stored yet (ID 0 or less), attaching
		// it to the first note. Writing the new ID back makes a repeat call skip creation.
		if (pnc != null && pnc.getID() <= 0 && !dto.getPackingNotes().isEmpty()) {
			pnc.setPackingNoteID(dto.getPackingNotes().get(0).getID());
			pnc.setID(pdPackingNoteContainer.onlyCreate(pnc));
		}
	}

	/** Registers the packing, processes the notes (and the bulk note) and puts them on consignment notes. */
	public ConsignmentNoteGenerationInfo processContainerPacking(ContainerPackingDTO dto) throws ServerArchipelException {
		updateContainerPackingInfo(dto);
		// Only the first note gets the employee, and only if it has none yet, while a non-positive
		// employee ID writes null. With no notes, -1 is passed as the note ID instead of calling
		// get(0) on an empty list.
		DbUtils.update("update PACKINGNOTE set EMPLOYEE_ID = ? where PACKINGNOTE_ID = ? and EMPLOYEE_ID is null", dto.getEmployeeID() > 0 ? dto.getEmployeeID() : null,
				dto.getPackingNotes().isEmpty() ? -1 : dto.getPackingNotes().get(0).getID());
		List<PackingNote> processed = new ArrayList<>();
		for (PackingNote pn : dto.getPackingNotes()) {
			// The processing results, not the passed notes, go to generateConsignmentNotes, and
			// the bulk note, processed afterwards, is never put on a consignment note here.
			processed.add(deliveryService.processDeliveryNote((ProxyCallbackProgressListenerWithLogger) null, pn, getCurrentPlant(), false, true));
		}
		if (dto.getBulkPackingNote() != null && dto.getBulkPackingNote().getID() > 0) {
			deliveryService.processDeliveryNote((ProxyCallbackProgressListenerWithLogger) null, dto.getBulkPackingNote(), getCurrentPlant(), false, true);
		}
		return generateConsignmentNotes(processed, false);
	}

	/** The open notes (status below 30) packed in the container, with their bulk note. */
	public ContainerPackingDTO getContainerPackingInfo(long containerID) throws ServerArchipelException {
		ContainerPackingDTO dto = new ContainerPackingDTO();
		List<PackingNote> notes = new ArrayList<>();
		// Rows are ordered by note ID, so notes.get(0) below is the lowest-ID open note, and its
		// bulk note stands for the whole packing.
		for (Long id : DbUtils.queryLongs("select distinct PN.PACKINGNOTE_ID from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC, STATUS S where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
				+ " and S.STATUS_ID = PN.STATUS_ID and S.CODE < '30' and PNC.CONTAINER_ID = ? order by 1", containerID)) {
			notes.add(genericLoadInfo(id, PackingNote.class));
		}
		dto.setPackingNotes(notes);
		long bulkID = notes.isEmpty() ? -1 : DbUtils.queryLong(-1, "select BULKPACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", notes.get(0).getID());
		// The bulk note is left null when there are no notes or the stored ID is not positive.
		dto.setBulkPackingNote(bulkID > 0 ? genericLoadInfo(bulkID, PackingNote.class) : null);
		return dto;
	}

	/** The packing of a container that is already packed: its notes, bulk note and container. */
	public ContainerPackingDTO scanAlreadyPackedContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException {
		// A link without a container queries with container ID -1.
		ContainerPackingDTO dto = getContainerPackingInfo(packingNoteContainer.getContainer() != null ? packingNoteContainer.getContainer().getID() : -1);
		dto.setPackingNoteContainer(packingNoteContainer);
		dto.setContainerAlreadyPacked(true);
		return dto;
	}

	/** Parks the notes (status PN/10, no longer in process at a workstation) for the employee. */
	public void parkPackingNotes(ContainerPackingInfo info) throws ServerArchipelException {
		for (PackingNoteResource pn : info.getPackingNotes()) {
			pdPackingNote.parkPackingNote(pn.getId());
			// Every note is parked, but the parking employee is written only when the ID is
			// positive.
			if (info.getEmployeeID() > 0) {
				DbUtils.update("update PACKINGNOTE set PARKEDBYEMPLOYEE_ID = ? where PACKINGNOTE_ID = ?", info.getEmployeeID(), pn.getId());
			}
		}
	}

	/** Puts the notes on consignment notes, one per customer; the numbers of the consignment notes made. */
	public ConsignmentNoteGenerationInfo generateConsignmentNotes(List<PackingNote> packingNotes, boolean approved) throws ServerArchipelException {
		// A LinkedHashMap keeps customers in order of first appearance, so note numbers are
		// reported in that order.
		Map<Long, List<PackingNote>> perCustomer = new LinkedHashMap<>();
		for (PackingNote pn : packingNotes) {
			// Each note is reloaded so its customer, date and route come from stored data, and
			// notes without a customer get no consignment note.
			PackingNote loaded = genericLoadInfo(pn.getID(), PackingNote.class);
			if (loaded.getCustomer() != null) {
				perCustomer.computeIfAbsent(loaded.getCustomer().getID(), k -> new ArrayList<>()).add(loaded);
			}
		}
		ConsignmentNoteGenerationInfo info = new ConsignmentNoteGenerationInfo();
		info.setConsignmentNoteLevel(1);
		for (Map.Entry<Long, List<PackingNote>> e : perCustomer.entrySet()) {
			// The group's first note supplies the delivery date and route for that customer's
			// consignment notes.
			PackingNote first = e.getValue().get(0);
			for (ConsignmentNote cn : deliveryService.generateConsignmentNoteForCustomer(null, first.getDeliveryDate(), new Customer(e.getKey()), first.getRoute(), null,
					-1, -1, null, null, null, true, null, e.getValue())) {
				info.getGeneratedConsignmentNoteNumberList().add(cn.getNoteNumber());
			}
		}
		return info;
	}
}
