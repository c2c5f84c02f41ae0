/*
 * Client endpoints for workstations: listing by business unit, lookup by code or ID, and creation.
 * Lookup by code enriches the mapped resource before returning it. It sets the multi-read UHF flag
 * when the UHF reader module is enabled, sets the label printer flag, and has
 * ApplicationAccessService fill in the peripheral agents. Creation stores the mapped workstation
 * and returns the posted resource with its new ID and its plant department ID set.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.uhf.PDWorkstationUHFReader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PlantDepartmentResource;
import obvatia.rest.client.entities.WorkstationResource;
import obvatia.rest.client.mappers.WorkstationMapper;
import obvatia.rest.controllers.GenericController;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/workstations")
@AbsTransactional
public class WorkstationController implements GenericController {

	private PDWorkstation pdWorkstation;
	private PDWorkstationUHFReader pdWorkstationUHFReader;
	private WorkstationMapper workstationMapper;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private ApplicationAccessService applicationAccessService;
	
	@GetMapping
	public List<WorkstationResource> getWorkstationsForBusinessUnit(@RequestParam long businessUnitID) throws ServerArchipelException {
		return workstationMapper.getResourcesFromPersistentObjects(pdWorkstation.getWorkstationsPerBusinessUnit(businessUnitID));
	}
	
	@GetMapping("/code:{workstationCode}")
	public WorkstationResource getWorkstationByCode(@PathVariable String workstationCode) throws ServerArchipelException {
		WorkstationResource workstation = workstationMapper.getResourceFromPO(pdWorkstation.getWorkstationForResource(workstationCode));
		// Without the UHF reader module, the multi-read flag stays as the mapper set it.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.UHFREADER)) {
			workstation.setMultiReadUHFDeviceAttached(pdWorkstationUHFReader.areMultiReadUHFReadersAttachedToWorkstation(workstation.getId()));			
		}
		// The label printer flag and the peripheral agents are filled whatever modules are
		// enabled. Both use the ID of the mapped resource.
		workstation.setLabelPrinterAttached(pdWorkstation.hasLabelPrinterInWorkstation(workstation.getId()));
		applicationAccessService.fillPeripheralAgentsForWorkstation(workstation);
		return workstation;
	}
	
	@PostMapping
	@AbsTransactional(doCommit = true)
	public WorkstationResource createWorkstation(@RequestBody WorkstationResource workstationResource) throws ServerArchipelException {
		// The workstation is created first, because the plant department lookup below needs its
		// new ID.
		long id = pdWorkstation.create(workstationMapper.getPOFromResource(workstationResource));
		workstationResource.setId(id);
		// The plant department attached to the response carries only an ID; no other field of it
		// is set here.
		PlantDepartmentResource plantDepartment = new PlantDepartmentResource();
		plantDepartment.setId(pdWorkstation.getPlantDepartmentIdForWorkstation(id));
		workstationResource.setPlantDepartment(plantDepartment);
		// The returned object is the request body updated in place, not a fresh load of the stored
		// workstation.
		return workstationResource;
	}
	
	@GetMapping("/{workstationID}")
	public WorkstationResource getWorkstationByID(@PathVariable int workstationID,
			@RequestParam(defaultValue = "false") boolean loadWorkstationDetails) throws ServerArchipelException {
		// Builds a Workstation holding only the ID and lets loadInfo fill it. loadDetails adds
		// more only when loadWorkstationDetails=true, which defaults to false.
		Workstation workstation = new Workstation(workstationID);
		pdWorkstation.loadInfo(workstation);
		if(loadWorkstationDetails) {
			pdWorkstation.loadDetails(workstation);
		}
		return workstationMapper.getResourceFromPO(workstation);
	}
}
