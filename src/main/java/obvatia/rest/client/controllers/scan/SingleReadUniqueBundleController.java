/*
 * Lets the client look up a unique bundle by its ID code for a given packing note customer, then
 * scan it onto a packing note or unlink it from a packing note line. A lookup returns a DTO built
 * by the scan service with the mapped bundle resource attached. The scan and unlink endpoints hand
 * their work to the delivery processes and return the resulting packing note as a resource.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.delivery.DeliveryProcesses;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.AbsTransactional;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.SingleReadUniqueBundleDTO;
import obvatia.rest.client.entities.PackingNoteLineResource;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.rest.client.mappers.PackingNoteLineMapper;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.client.mappers.UniqueBundleMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/singleReadUniqueBundles")
@AbsTransactional
public class SingleReadUniqueBundleController implements GenericController
{
	private PDUniqueBundle pdUniqueBundle;
	
	private UniqueBundleMapper uniqueBundleMapper;
	
	private PackingNoteMapper packingNoteMapper;
	
	private PackingNoteLineMapper packingNoteLineMapper;
	
	private ScanService scanService;
	
	private DeliveryProcesses deliveryProcesses;
	
	
	@GetMapping(value = "/idCode:{idCode}")
	public SingleReadUniqueBundleDTO getSingleReadUniqueBundleByIDCode(@PathVariable(name = "idCode") String idCode, 
			@RequestParam long packingNoteCustomerID) throws ServerArchipelException {
		UniqueBundle uniqueBundle = pdUniqueBundle.getUniqueBundleByIDCode(idCode, true);
		// An unknown ID code gives back a new, empty DTO rather than an error.
		if(uniqueBundle == null) {
			return new SingleReadUniqueBundleDTO();
		}
		SingleReadUniqueBundleDTO singleReadUniqueBundle = scanService.buildSingleReadUniqueBundle(uniqueBundle, packingNoteCustomerID);
		// The bundle resource is set after the service builds the DTO, so it overwrites any bundle
		// value the service may have put there.
		singleReadUniqueBundle.setUniqueBundle(uniqueBundleMapper.getResourceFromPO(uniqueBundle));
		return singleReadUniqueBundle;
	}

    @PostMapping(value = "/{uniqueBundleID}/scan")
	@AbsTransactional(doCommit = true)
	public PackingNoteResource processScan(@PathVariable(name = "uniqueBundleID") long uniqueBundleID,
			@RequestParam long packingNoteID,
			@RequestBody PackingNoteLineResource packingNoteLineResource) throws ServerArchipelException, ScanException {
		// The request line is converted to a persistent object before the call. The packing note
		// returned by the delivery process is what gets mapped and sent back.
		PackingNote packingNoteResponse = deliveryProcesses.scanUniqueBundleOnPackingNote(uniqueBundleID, packingNoteID, packingNoteLineMapper.getPOFromResource(packingNoteLineResource));
		return packingNoteMapper.getResourceFromPO(packingNoteResponse);
	}
    
	@PostMapping(value = "/{uniqueBundleID}/unlink")
	@AbsTransactional(doCommit = true)
	public PackingNoteResource processUnlink(@PathVariable(name = "uniqueBundleID") long uniqueBundleID,
			@RequestParam long packingNoteLineID
			) throws ServerArchipelException {
		// Responds with the packing note as it stands after the bundle is unlinked from the given
		// line.
		PackingNote updatedPackingNote = deliveryProcesses.unlinkUniqueBundleFromPackingNoteLine(uniqueBundleID, packingNoteLineID);
		return packingNoteMapper.getResourceFromPO(updatedPackingNote);
	}
    
}
