package obvatia.rest.client.controllers;

import obvatia.bl.delivery.DeliveryProcesses;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.controllers.aspect.CheckPOTimestamp;
import obvatia.rest.client.controllers.aspect.CheckPackingNotePermissionToUpdate;
import obvatia.rest.client.dtos.ContainerPackingBinNotesInfo;
import obvatia.rest.client.dtos.ContainerPackingContainerRegistrationInfo;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;
import java.util.Locale;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Handles processes related to container packing.</p>
 */
@RestController
@RequestMapping("/client/containerPacking")
@AbsTransactional
public class ContainerPackingController implements GenericController
{
	/**
	 * Packing note endpoints for container packing; writes that change a note's state are guarded
	 * by timestamp and update permission checks.
	 */
	private PDPackingNote pdPackingNote;
	private PackingNoteMapper packingNoteMapper;
	private DeliveryProcesses deliveryProcesses;
	private AppServerCache appServerCache;

	/**
	 * <p>Provides support to the container registration/container packing scan functionality. The notes found for the
	 * scanned note number are split into the parent packing note (the one without a parent) and the bin packing
	 * notes.</p>
	 *
	 * @param noteNumber The note number contained in the scanned barcode.
	 *
	 * @return The desired information, as a {@link obvatia.rest.client.dtos.ContainerPackingBinNotesInfo} object.
	 *
	 * @see ContainerPackingBinNotesInfo
	 */
	@GetMapping("/{noteNumber}/scan")
	public ContainerPackingBinNotesInfo scanPackingNote(@PathVariable long noteNumber) throws ServerArchipelException
	{
		ContainerPackingBinNotesInfo response = new ContainerPackingBinNotesInfo();
		// For one scanned note number, the note with no parent is taken as the parent note and
		// every other one is added as a bin note.
		List<PackingNote> allNotes = pdPackingNote.getPackingNotesForContainerPacking(noteNumber);

		for (PackingNote pn : allNotes)
		{
			// If several notes lack a parent, the last one in list order wins as the parent
			// packing note.
			if (pn.getParentPackingNote() == null)
				response.setParentPackingNote(packingNoteMapper.getResourceFromPO(pn));
			else
				response.getBinPackingNotes().add(packingNoteMapper.getResourceFromPO(pn));
		}

		return response;
	}

	/**
	 * <p>Adds a new 'PackingNoteContainer' reference to the already-existing parent packing note.</p>
	 *
	 * @param containerPackingContainerRegistrationInfo Data that assist the primary goal of the method.
	 *
	 * @return The resulting packing note.
	 */
	@PostMapping("/addPackingNoteContainer")
	@AbsTransactional(doCommit = true)
	public PackingNoteResource addPackingNoteContainer(@RequestBody ContainerPackingContainerRegistrationInfo containerPackingContainerRegistrationInfo) throws ServerArchipelException
	{
		// The registration info carries both the note to create and the weighing scale brand type
		// used when it is created.
		PackingNote packingNoteToBeCreated = packingNoteMapper.getPOFromResource(containerPackingContainerRegistrationInfo.getPackingNote());
		PackingNote packingNote = deliveryProcesses.addPackingNoteAndPackingNoteContainer(packingNoteToBeCreated, containerPackingContainerRegistrationInfo.getWeighingScaleBrandType());
		return packingNoteMapper.getResourceFromPO(packingNote);
	}

	/**
	 * <p>Removes a 'PackingNoteContainer' reference from the packing note. The weighing transaction and container scan
	 * of its first container are cancelled; a note with a note number is reset to status "40" and detached from its
	 * parent, any other note is removed.</p>
	 *
	 * @param packingNoteResource Mobile packing note information.
	 */
	@PostMapping("/removePackingNoteContainer")
	@AbsTransactional(doCommit = true)
	public void removePackingNoteContainer(@RequestBody PackingNoteResource packingNoteResource) throws ServerArchipelException
	{
		// Only the first packing note container is used; an empty list makes getFirst throw before
		// anything is cancelled.
		deliveryProcesses.cancelWeighingTransactionAndContainerScan(packingNoteResource.getId(), packingNoteResource.getPackingNoteContainers().get(0).getContainer().getId());
		// A note number above zero marks a note that must be kept: it is reset and detached. Zero
		// or negative numbers mean the note is removed.
		if (packingNoteResource.getNoteNumber() > 0)
		{
			// The status id is resolved through the cache by the "PN" group and code "40" with the
			// default locale.
			pdPackingNote.updatePackingNoteStatus(packingNoteResource.getId(), appServerCache.getStatusID("PN", "40", Locale.getDefault()));
			// Clearing PARENTPACKINGNOTE_ID detaches the note from its parent; the last argument
			// is passed as given.
			pdPackingNote.updateColumn("PACKINGNOTE", "PARENTPACKINGNOTE_ID", packingNoteResource.getId(), null, 2);
		}
		else
			pdPackingNote.remove(packingNoteResource.getId());
	}

	/**
	 * <p>Performs the requirements for parking a packing note.</p>
	 *
	 * @param packingNoteID       The considered packing note instance's id.
	 * @param packingNoteResource Mobile packing note information.
	 *
	 * @return The same note, already parked.
	 */
	@PostMapping("/{packingNoteID}/park")
	@CheckPOTimestamp
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public PackingNoteResource parkPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID, @RequestBody PackingNoteResource packingNoteResource) throws ServerArchipelException
	{
		// The parked note is mapped back from the same object, so the response reflects any
		// changes made while parking.
		PackingNote packingNote = packingNoteMapper.getPOFromResource(packingNoteResource);
		deliveryProcesses.parkPackingNoteFromContainerPacking(packingNote);

		return packingNoteMapper.getResourceFromPO(packingNote);
	}

	/**
	 * <p>Performs the processing of a packing note for container packing. Optionally, the associated parent packing
	 * note is closed afterwards.</p>
	 *
	 * @param packingNoteID       The considered packing note instance's id.
	 * @param closeNote           Whether the processed note's parent note must be closed at the end.
	 * @param packingNoteResource Mobile bin packing note information.
	 *
	 * @return The processed packing note.
	 */
	@PostMapping("/{packingNoteID}/processPackingNote")
	@CheckPOTimestamp
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public PackingNoteResource processPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID, @RequestParam boolean closeNote, @RequestBody PackingNoteResource packingNoteResource) throws ServerArchipelException
	{
		PackingNote packingNote = packingNoteMapper.getPOFromResource(packingNoteResource);
		deliveryProcesses.processPackingNoteForContainerPacking(packingNote);

		// Closing requires the processed note to have a parent; with closeNote true and no parent,
		// this throws. Close is called with cancel false.
		if (closeNote)
			deliveryProcesses.closeNote(packingNote.getParentPackingNote().getID(), false);

		return packingNoteMapper.getResourceFromPO(packingNote);
	}

	/**
	 * <p>Reopens a packing note so that it can be reprocessed.</p>
	 *
	 * @param packingNoteID                             The considered packing note instance's id.
	 * @param containerPackingContainerRegistrationInfo Data that assist the primary goal of the method.
	 *
	 * @return The reopened packing note.
	 *
	 * @see PackingNote
	 */
	@PostMapping("/{packingNoteID}/reopenPackingNote")
	@CheckPOTimestamp
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public PackingNoteResource reopenPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID, @RequestBody ContainerPackingContainerRegistrationInfo containerPackingContainerRegistrationInfo) throws ServerArchipelException
	{
		// Reopening uses the note and scale brand type from the body; the path packingNoteID is
		// bound for the aspects but not passed on.
		PackingNote packingNote = deliveryProcesses.reopenPackingNote(packingNoteMapper.getPOFromResource(containerPackingContainerRegistrationInfo.getPackingNote()), containerPackingContainerRegistrationInfo.getWeighingScaleBrandType());
		return packingNoteMapper.getResourceFromPO(packingNote);
	}

	@PostMapping("/{packingNoteID}/closeNote")
	@CheckPOTimestamp
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public void closeNote(@PathVariable(name = "packingNoteID") long packingNoteID, @RequestParam boolean cancel) throws ServerArchipelException
	{
		// The cancel flag is passed through to closeNote unchanged.
		deliveryProcesses.closeNote(packingNoteID, cancel);
	}

	@PostMapping("/{packingNoteID}/lock")
	@AbsTransactional(doCommit = true)
	public void lockPNsForContainerPacking(@PathVariable(name = "packingNoteID") long packingNoteID) throws ServerArchipelException
	{
		// Locking is delegated for the given packing note id; no timestamp or permission check
		// applies to this endpoint.
		pdPackingNote.lockPNsForContainerPacking(packingNoteID);
	}
}
