/*
 * Serves the packing note line endpoints: listing a note's lines, creating lines, recording
 * delivered quantities and looking up one product combination. Incoming resources are turned into
 * PackingNoteLine objects by packingNoteLineMapper. They are then handed to pdPackingNoteLine or
 * deliveryProcesses. The results are mapped back, so both POST endpoints answer with a
 * PackingNoteResource for the whole note. Only the two POST endpoints carry
 * @CheckPackingNotePermissionToUpdate and doCommit = true; the GET endpoints rely on the
 * class-level @AbsTransactional alone.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.delivery.DeliveryProcesses;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteProductDTO;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.controllers.aspect.CheckPackingNotePermissionToUpdate;
import obvatia.rest.client.entities.PackingNoteLineResource;
import obvatia.rest.client.entities.PackingNoteProductResponse;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.rest.client.mappers.FinishingMethodMapper;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.PackingNoteLineMapper;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.client.mappers.ProductMapper;
import obvatia.rest.client.mappers.SizeDefinitionMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/packingNoteLines")
@AbsTransactional
public class PackingNoteLineController implements GenericController {

	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PackingNoteLineMapper packingNoteLineMapper;
	private PackingNoteMapper packingNoteMapper;
	private DeliveryProcesses deliveryProcesses;
	private ProductMapper productMapper;
	private SizeDefinitionMapper sizeDefinitionMapper;
	private FinishingMethodMapper finishingMethodMapper;

	@GetMapping
	public List<PackingNoteLineResource> getPackingNoteLines(@RequestParam long packingNoteID,
			@RequestParam(defaultValue="-1") long multireadScanBatchID) throws ServerArchipelException {
		List<PackingNoteLine> pnlList;
		// The default -1 means no scan batch was sent. Any other value, including 0, loads the
		// batch's lines with their multiread scans and ignores packingNoteID when choosing lines.
		if (multireadScanBatchID != -1)
			pnlList = pdPackingNoteLine.getPackingNoteLinesAndMultireadScans(multireadScanBatchID);
		else
			pnlList = pdPackingNoteLine.getPackingNoteLines(packingNoteID);
		// This runs on whichever list was loaded and always uses packingNoteID, so callers on the
		// batch path must still send the packing note ID.
		pdPackingNoteLine.loadPackingNoteLinesLinkedScans(packingNoteID, pnlList);
		return packingNoteLineMapper.getResourcesFromPersistentObjects(pnlList);
	}

	@PostMapping
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public PackingNoteResource createPackingNoteLines(@RequestBody List<PackingNoteLineResource> packingNoteLineResources,
			@RequestParam(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
		List<PackingNoteLine> packingNoteLines = packingNoteLineMapper.getPersistentObjectsFromResources(packingNoteLineResources, LoadActions.NO_ACTION);
		// deliveryProcesses returns the packing note after the lines are added, and that note, not
		// the request lines, is what the response is built from.
		PackingNote packingNote = deliveryProcesses.createPackingNoteLines(packingNoteLines, packingNoteID);
		return packingNoteMapper.getResourceFromPO(packingNote);
	}

	@PostMapping("/updateDeliveredAmount")
	@CheckPackingNotePermissionToUpdate
	@AbsTransactional(doCommit = true)
	public PackingNoteResource updateDeliveredQuantityOnPackingNoteLines(@RequestBody List<PackingNoteLineResource> packingNoteLineResources,
			@RequestParam(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
		// Only the ID is set here; the note is not loaded, and the branches below fill in
		// status-related data before it is mapped.
		PackingNote packingNote = new PackingNote(packingNoteID);
		List<PackingNoteLine> packingNoteLines = packingNoteLineMapper.getPersistentObjectsFromResources(packingNoteLineResources, LoadActions.NO_ACTION);
		pdPackingNoteLine.updateDeliveredQuantities(packingNoteLines);
		// The note is moved to in progress only when at least one line has a delivered amount
		// above zero. For example, amounts [0, 3] take this branch, while [0, 0] or an empty list
		// take the else branch.
		if (!packingNoteLines.isEmpty() && packingNoteLines.stream().anyMatch(pnl -> pnl.getDeliveredAmount() > 0)) {
			deliveryProcesses.updatePackingNoteInProgress(packingNote);
		} else {
			// Without a status change, the stored system user and timestamp are copied onto the
			// bare note so the response still carries the note's current update info.
			POUpdateInfo pnUpdateInfo = pdPackingNote.getPOUpdateInfo(packingNoteID);
			packingNote.setSystemUserID(pnUpdateInfo.getSystemUserID());
			packingNote.setTimestamp(pnUpdateInfo.getTimestamp());
		}
		// The response lists exactly the lines from the request as mapped, not the note's full set
		// reloaded from storage.
		packingNote.setAllPackingNoteLines(packingNoteLines);
		return packingNoteMapper.getResourceFromPO(packingNote);
	}

	@GetMapping("/packingNoteProduct")
	public PackingNoteProductResponse getPackingNoteProduct(@RequestParam long productID, @RequestParam long sizeDefinitionID,
			@RequestParam long finishingMethodID) throws ServerArchipelException {
		// Builds the same product, size definition, finishing method and bundle quantity response
		// as the packing-note product list in ProductsController, but without the type field.
		PackingNoteProductDTO packingNoteProduct = pdPackingNoteLine.getPackingNoteProduct(productID, sizeDefinitionID, finishingMethodID);
		PackingNoteProductResponse response = new PackingNoteProductResponse();
		response.setProduct(productMapper.getResourceFromPO(packingNoteProduct.getProduct()));
		response.setSizeDefinition(sizeDefinitionMapper.getResourceFromPO(packingNoteProduct.getSizeDefinition()));
		response.setFinishingMethod(finishingMethodMapper.getResourceFromPO(packingNoteProduct.getFinishingMethod()));
		response.setBundleQty(packingNoteProduct.getBundleQty());
		return response;
	}

}
