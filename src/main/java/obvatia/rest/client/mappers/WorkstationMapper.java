/*
 * Spring-registered mapper that copies a workstation's configuration between the persistent
 * Workstation and its REST resource in both directions. Most flags and settings are copied one for
 * one. The business unit, plant department, local print server and form print configurations go
 * through their own mappers. The plant-department machine and two print flags live on a separate
 * WorkstationExtraInfo; outbound they are flattened onto the resource, and inbound they are folded
 * back, creating that object when it is missing. The plant has no resource field; inbound it is
 * looked up through PDPlant from the business unit's id.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartmentMachine;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.BusinessUnitResource;
import obvatia.rest.client.entities.WorkstationResource;

import org.springframework.stereotype.Service;

@Service
public class WorkstationMapper implements GenericMapper<WorkstationResource, Workstation> {

	private BusinessUnitMapper businessUnitMapper;

	private PlantDepartmentMapper plantDepartmentMapper;

	private LocalPrintServerMapper localPrintServerMapper;

	private FormPrintConfigurationMapper formPrintConfigurationMapper;

	/**
	 * Data-access object used only to find the plant belonging to a business unit when a resource
	 * is turned back into a persistent object.
	 */
	private PDPlant pdPlant;

	@Override
	public void updateResourceFromPO(WorkstationResource workstationResource, Workstation workstation) throws ServerArchipelException {
		workstationResource.setCode(workstation.getCode());
		workstationResource.setDescription(workstation.getDescription());
		// Some property names differ between the two sides, such as touchscreen versus
		// touchScreenConnected and delNotePrintAndProcess versus delNotePrintAndProcessing, so a
		// renamed property must be matched in both methods.
		workstationResource.setTouchscreen(workstation.isTouchScreenConnected());
		workstationResource.setBusinessUnit(businessUnitMapper.getResourceFromPO(workstation.getBusinessUnit()));
		workstationResource.setPlantDepartment(plantDepartmentMapper.getResourceFromPO(workstation.getPlantDepartment()));
		
		workstationResource.setConfirmClosingClient(workstation.isConfirmClosingClient());
		workstationResource.setDelNoteHistoryConsult(workstation.getDelNoteHistoryConsult());
		workstationResource.setDelNoteAllPlantDepartments(workstation.getDelNoteAllPlantDepartments());
		workstationResource.setAllowScanContainers(workstation.isAllowScanContainers());
		workstationResource.setDelNoteRecordWeight(workstation.isDelNoteRecordWeight());
		workstationResource.setDelNoteAllowAddProducts(workstation.getDelNoteAllowAddProducts());
		workstationResource.setPrintParkNote(workstation.isPrintParkNote());
		workstationResource.setDelNotePrintAndProcess(workstation.getDelNotePrintAndProcessing());
		workstationResource.setLocalPrintServer(localPrintServerMapper.getResourceFromPO(workstation.getLocalPrintServer()));
		workstationResource.setFormPrintConfigurationList(formPrintConfigurationMapper.getResourcesFromPersistentObjects(workstation.getFormPrintConfigurations()));
		workstationResource.setContainerStickerPrintMoment(workstation.getContainerStickerPrintMoment());
		workstationResource.setPrintContainerSticker(workstation.isPrintContainerSticker());
		workstationResource.setContainerScanMoment(workstation.getContainerScanMoment());
		workstationResource.setWeightCaptureMoment(workstation.getWeightCaptureMoment());
		// Both levels are checked because either the extra info or its machine may be absent; in
		// that case the resource's machine ID is not written and keeps whatever value it already
		// held.
		if (workstation.getWorkstationExtraInfo() != null && workstation.getWorkstationExtraInfo().getPlantDepartmentMachine() != null) {
			workstationResource.setPlantDepartmentMachineID(workstation.getWorkstationExtraInfo().getPlantDepartmentMachine().getID());
		}
		
		workstationResource.setKeyboardScannerAttached(workstation.isKeyboardScannerAttached());
		workstationResource.setPrintSoilReceptionTicket(workstation.isPrintSoilReceptionTicket());
		workstationResource.setWeightSoil(workstation.isWeightSoil());
		workstationResource.setAutoConfCaptureWeight(workstation.isAutoConfCaptureWeight());
		workstationResource.setAutoConfCustChange(workstation.isAutoConfCustChange());
		workstationResource.setDefaultSoilWeighingType(workstation.getDefaultSoilWeighingType());
		workstationResource.setSoilCountMethod(workstation.getSoilCountMethod());
		workstationResource.setMultiReadOperationMode(workstation.getMultiReadOperationMode());
		workstationResource.setTagValidationInterval(workstation.getTagValidationInterval());
		workstationResource.setTagValidationMaxBatchSize(workstation.getTagValidationMaxBatchSize());
		workstationResource.setConfirmMultiReadScans(workstation.isConfirmMultiReadScans());
		workstationResource.setMinimumTimeStableTagCount(workstation.getMinimumTimeStableTagCount());
		workstationResource.setUhfClearScreenDelayTime(workstation.getUhfClearScreenDelayTime());
		workstationResource.setOutscanPoolItems(workstation.getOutscanPoolItems());
		workstationResource.setDelNoteReqEmployeeNumber(workstation.isDelNoteReqEmployeeNumber());
		
		workstationResource.setTimezone(workstation.getTimezone());
		
		// The audit fields, system user ID and timestamp, are copied unchanged in both directions.
		workstationResource.setSystemUserID(workstation.getSystemUserID());
		workstationResource.setTimestamp(workstation.getTimestamp());
		// The two print flags live on the extra info, so a workstation without one leaves them
		// unset on the resource; the inbound method then creates extra info to hold them.
		if (workstation.getWorkstationExtraInfo() != null) {
		    workstationResource.setPrintCleanReturnTicket(workstation.getWorkstationExtraInfo().isPrintCleanReturnTicket());
			workstationResource.setPrintContainerLabel(workstation.getWorkstationExtraInfo().isPrintContainerLabel());
		}
	}

	/**
	 * Fields are written onto an existing persistent object, so anything the resource does not
	 * supply, like the plant-department machine when its ID is not positive, keeps its current
	 * value.
	 */
	@Override
	public void updatePOFromResource(Workstation workstation, WorkstationResource workstationResource) throws ServerArchipelException {
		workstation.setCode(workstationResource.getCode());
		workstation.setDescription(workstationResource.getDescription());
		workstation.setTouchScreenConnected(workstationResource.isTouchscreen());
		workstation.setBusinessUnit(businessUnitMapper.getPOFromResource(workstationResource.getBusinessUnit()));
		workstation.setPlantDepartment(plantDepartmentMapper.getPOFromResource(workstationResource.getPlantDepartment()));
		// The plant follows from the business unit: its id is passed to PDPlant and the result is
		// wrapped in a new Plant. With no business unit, the plant is set to null rather than left
		// unchanged.
		BusinessUnitResource businessUnit = workstationResource.getBusinessUnit();
		workstation.setPlant(businessUnit != null ? new Plant(pdPlant.getPlantForBusinessUnit(businessUnit.getId())) : null);
		workstation.setConfirmClosingClient(workstationResource.isConfirmClosingClient());
		workstation.setDelNoteHistoryConsult(workstationResource.getDelNoteHistoryConsult());
		workstation.setDelNoteAllPlantDepartments(workstationResource.getDelNoteAllPlantDepartments());
		workstation.setAllowScanContainers(workstationResource.isAllowScanContainers());
		workstation.setDelNoteRecordWeight(workstationResource.isDelNoteRecordWeight());
		workstation.setDelNoteAllowAddProducts(workstationResource.getDelNoteAllowAddProducts());
		workstation.setPrintParkNote(workstationResource.isPrintParkNote());
		workstation.setDelNotePrintAndProcessing(workstationResource.getDelNotePrintAndProcess());
		workstation.setLocalPrintServer(localPrintServerMapper.getPOFromResource(workstationResource.getLocalPrintServer()));
		workstation.setFormPrintConfigurations(formPrintConfigurationMapper.getPersistentObjectsFromResources(workstationResource.getFormPrintConfigurationList(),
				LoadActions.NO_ACTION));
		workstation.setContainerStickerPrintMoment(workstationResource.getContainerStickerPrintMoment());
		workstation.setPrintContainerSticker(workstationResource.isPrintContainerSticker());
		workstation.setContainerScanMoment(workstationResource.getContainerScanMoment());
		workstation.setWeightCaptureMoment(workstationResource.getWeightCaptureMoment());
		// Only a positive ID counts as a machine reference, so 0 means none, and the machine is
		// built from the ID alone. For example, ID 12 on a workstation without extra info yields a
		// new extra info holding machine 12, which the print-flag step below then reuses.
		if (workstationResource.getPlantDepartmentMachineID() > 0) {
			PlantDepartmentMachine plantDepartmentMachine = new PlantDepartmentMachine(workstationResource.getPlantDepartmentMachineID());
			if (workstation.getWorkstationExtraInfo() != null) {
				workstation.getWorkstationExtraInfo().setPlantDepartmentMachine(plantDepartmentMachine);
			} else {
				WorkstationExtraInfo workstationExtraInfo = new WorkstationExtraInfo();
				workstationExtraInfo.setPlantDepartmentMachine(plantDepartmentMachine);
				workstation.setWorkstationExtraInfo(workstationExtraInfo);
			}
		}
		workstation.setKeyboardScannerAttached(workstationResource.isKeyboardScannerAttached());
		workstation.setPrintSoilReceptionTicket(workstationResource.isPrintSoilReceptionTicket());
		workstation.setWeightSoil(workstationResource.isWeightSoil());
		workstation.setAutoConfCaptureWeight(workstationResource.isAutoConfCaptureWeight());
		workstation.setAutoConfCustChange(workstationResource.isAutoConfCustChange());
		workstation.setDefaultSoilWeighingType(workstationResource.getDefaultSoilWeighingType());
		workstation.setSoilCountMethod(workstationResource.getSoilCountMethod());
		workstation.setMultiReadOperationMode(workstationResource.getMultiReadOperationMode());
		workstation.setTagValidationInterval(workstationResource.getTagValidationInterval());
		workstation.setTagValidationMaxBatchSize(workstationResource.getTagValidationMaxBatchSize());
		workstation.setConfirmMultiReadScans(workstationResource.isConfirmMultiReadScans());
		workstation.setMinimumTimeStableTagCount(workstationResource.getMinimumTimeStableTagCount());
		workstation.setUhfClearScreenDelayTime(workstationResource.getUhfClearScreenDelayTime());
		workstation.setOutscanPoolItems(workstationResource.getOutscanPoolItems());
		workstation.setDelNoteReqEmployeeNumber(workstationResource.isDelNoteReqEmployeeNumber());
		// The time zone is copied as a plain value in both directions, without any conversion.
		workstation.setTimezone(workstationResource.getTimezone());
		
		workstation.setSystemUserID(workstationResource.getSystemUserID());
		workstation.setTimestamp(workstationResource.getTimestamp());
		// This check comes after the machine step, so extra info created there is found here and
		// receives the print flags. Both therefore end up on one object; otherwise a second new
		// extra info would replace the one holding the machine.
		if (workstation.getWorkstationExtraInfo() != null) {
			workstation.getWorkstationExtraInfo().setPrintCleanReturnTicket(workstationResource.isPrintCleanReturnTicket());
			workstation.getWorkstationExtraInfo().setPrintContainerLabel(workstationResource.isPrintContainerLabel());
		} else {
			WorkstationExtraInfo workstationExtraInfo = new WorkstationExtraInfo();
			workstationExtraInfo.setPrintCleanReturnTicket(workstationResource.isPrintCleanReturnTicket());
			workstationExtraInfo.setPrintContainerLabel(workstationResource.isPrintContainerLabel());
			workstation.setWorkstationExtraInfo(workstationExtraInfo);
		}
	}
}
