/*
 * Holds a workstation's settings as a mutable bean typed on Workstation through
 * PersistentResource, with one private field and one get/set (is/set for flags) pair per value. No
 * accessor validates, converts or derives anything: each setter stores its argument as given and
 * each getter returns that same field, so a read gives back exactly what was last written. Fields
 * never set keep Java defaults: false for flags, 0 for numbers, and null for strings, nested
 * resources and lists. Related settings arrive as nested resource objects and as two lists, all
 * held by reference.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.rest.client.dtos.peripheralagent.PeripheralAgentDTO;

import java.util.List;

public class WorkstationResource extends PersistentResource<Workstation> {
	/**
	 * Code and description are plain strings with no null or blank check, so a fresh instance
	 * reports null for both.
	 */
	private String code;
	private String description;
	private boolean touchscreen;
	/**
	 * Business unit and plant department are held as whole nested resources rather than IDs, so
	 * callers reach their details through those objects' accessors; either is null until set.
	 */
	private BusinessUnitResource businessUnit;
	private PlantDepartmentResource plantDepartment;
	private boolean confirmClosingClient;
	/**
	 * This and several later settings are int codes rather than booleans; the class keeps no list
	 * of allowed values and applies no range check, so any int, negatives included, is stored as
	 * is.
	 */
	private int delNoteHistoryConsult;
	private int delNoteAllPlantDepartments;
	private boolean allowScanContainers;
	private boolean delNoteRecordWeight;
	private boolean multiReadUHFDeviceAttached;
	private int delNoteAllowAddProducts;	
	private boolean printParkNote;
	private int delNotePrintAndProcess;	
	
	/**
	 * The print server is a nested resource like the business unit, and the list below it is kept
	 * by reference, not copied.
	 */
	private LocalPrintServerResource localPrintServer;	
	private List<FormPrintConfigurationResource> formPrintConfigurationList;
	/**
	 * The three fields ending in Moment are int codes with no checks here; a fresh instance holds
	 * 0 for each, whether or not 0 is a code that readers handle.
	 */
	private int containerStickerPrintMoment;
	private boolean printContainerSticker;
	private int weightCaptureMoment;
	private int containerScanMoment;
	/**
	 * Held as a bare long rather than as a nested resource, so nothing in this class ties it to
	 * the plantDepartment field; it is 0 until set.
	 */
	private long plantDepartmentMachineID;
	private boolean keyboardScannerAttached;
	private boolean printSoilReceptionTicket;
	private boolean weightSoil;
	private boolean autoConfCaptureWeight;
	private boolean autoConfCustChange;
	private int defaultSoilWeighingType;
	/**
	 * Peripheral agents are DTO objects from a separate package, not resource types, and the list
	 * is stored and returned by reference like formPrintConfigurationList.
	 */
	private List<PeripheralAgentDTO> peripheralAgents;
	private int soilCountMethod;
	private int multiReadOperationMode;
	/**
	 * These long settings carry no unit in this class, and their setters accept any value,
	 * including 0 or negatives.
	 */
	private long tagValidationInterval;
	private long tagValidationMaxBatchSize;
	private boolean confirmMultiReadScans;
	private long minimumTimeStableTagCount;
	/**
	 * Unlike the long timing values above, this one is an int, so it can only hold values up to
	 * Integer.MAX_VALUE.
	 */
	private int uhfClearScreenDelayTime;
	private int outscanPoolItems;
	private boolean delNoteReqEmployeeNumber;
	private boolean printCleanReturnTicket;
	private boolean printContainerLabel;
	
	/**
	 * Timezone is a free string; nothing here parses it or checks it against any list of zone
	 * names.
	 */
	private String timezone;
	private boolean labelPrinterAttached;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Boolean settings use the is prefix for their getters, while the int-coded settings use get.
	 */
	public boolean isTouchscreen() {
		return touchscreen;
	}
	public void setTouchscreen(boolean touchscreen) {
		this.touchscreen = touchscreen;
	}
	public BusinessUnitResource getBusinessUnit() {
		return businessUnit;
	}
	public void setBusinessUnit(BusinessUnitResource businessUnit) {
		this.businessUnit = businessUnit;
	}
	public PlantDepartmentResource getPlantDepartment() {
		return plantDepartment;
	}
	public void setPlantDepartment(PlantDepartmentResource plantDepartment) {
		this.plantDepartment = plantDepartment;
	}
	public boolean isConfirmClosingClient() {
		return confirmClosingClient;
	}
	public void setConfirmClosingClient(boolean confirmClosingClient) {
		this.confirmClosingClient = confirmClosingClient;
	}
	public int getDelNoteHistoryConsult() {
		return delNoteHistoryConsult;
	}
	public void setDelNoteHistoryConsult(int delNoteHistoryConsult) {
		this.delNoteHistoryConsult = delNoteHistoryConsult;
	}
	public int getDelNoteAllPlantDepartments() {
		return delNoteAllPlantDepartments;
	}
	public void setDelNoteAllPlantDepartments(int delNoteAllPlantDepartments) {
		this.delNoteAllPlantDepartments = delNoteAllPlantDepartments;
	}
	public boolean isAllowScanContainers() {
		return allowScanContainers;
	}
	public void setAllowScanContainers(boolean allowScanContainers) {
		this.allowScanContainers = allowScanContainers;
	}
	public boolean isDelNoteRecordWeight() {
		return delNoteRecordWeight;
	}

	public void setDelNoteRecordWeight(boolean delNoteRecordWeight) {
		this.delNoteRecordWeight = delNoteRecordWeight;
	}
	
	public boolean isMultiReadUHFDeviceAttached() {
		return multiReadUHFDeviceAttached;
	}
	public void setMultiReadUHFDeviceAttached(boolean multiReadUHFDeviceAttached) {
		this.multiReadUHFDeviceAttached = multiReadUHFDeviceAttached;
	}
	public int getDelNoteAllowAddProducts() {
		return delNoteAllowAddProducts;
	}
	public void setDelNoteAllowAddProducts(int delNoteAllowAddProducts) {
		this.delNoteAllowAddProducts = delNoteAllowAddProducts;
	}
	public boolean isPrintParkNote() {
		return printParkNote;
	}
	public void setPrintParkNote(boolean printParkNote) {
		this.printParkNote = printParkNote;
	}

	/**
	 * This getter sits apart from its setter further down, but both act on the same
	 * localPrintServer field.
	 */
	public LocalPrintServerResource getLocalPrintServer() {
		return localPrintServer;
	}

	public int getDelNotePrintAndProcess() {
		return delNotePrintAndProcess;
	}
	public void setDelNotePrintAndProcess(int delNotePrintAndProcess) {
		this.delNotePrintAndProcess = delNotePrintAndProcess;
	}

	public void setLocalPrintServer(LocalPrintServerResource localPrintServer) {
		this.localPrintServer = localPrintServer;
	}
	
	/**
	 * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
	 * this resource's state; it is null until set.
	 */
	public List<FormPrintConfigurationResource> getFormPrintConfigurationList() {
		return formPrintConfigurationList;
	}
	/**
	 * Keeps the caller's list reference without copying, so later changes to that list show up
	 * here; passing null clears the setting.
	 */
	public void setFormPrintConfigurationList(List<FormPrintConfigurationResource> formPrintConfigurationList) {
		this.formPrintConfigurationList = formPrintConfigurationList;
	}
	public int getContainerStickerPrintMoment() {
		return containerStickerPrintMoment;
	}
	public void setContainerStickerPrintMoment(int containerStickerPrintMoment) {
		this.containerStickerPrintMoment = containerStickerPrintMoment;
	}
	public boolean isPrintContainerSticker() {
		return printContainerSticker;
	}
	public void setPrintContainerSticker(boolean printContainerSticker) {
		this.printContainerSticker = printContainerSticker;
	}
	public int getWeightCaptureMoment() {
		return weightCaptureMoment;
	}
	public void setWeightCaptureMoment(int weightCaptureMoment) {
		this.weightCaptureMoment = weightCaptureMoment;
	}
	public int getContainerScanMoment() {
		return containerScanMoment;
	}
	public void setContainerScanMoment(int containerScanMoment) {
		this.containerScanMoment = containerScanMoment;
	}
	public long getPlantDepartmentMachineID() {
		return plantDepartmentMachineID;
	}
	public void setPlantDepartmentMachineID(long plantDepartmentMachineID) {
		this.plantDepartmentMachineID = plantDepartmentMachineID;
	}
	public boolean isKeyboardScannerAttached() {
		return keyboardScannerAttached;
	}
	public void setKeyboardScannerAttached(boolean keyboardScannerAttached) {
		this.keyboardScannerAttached = keyboardScannerAttached;
	}
	public boolean isPrintSoilReceptionTicket() {
		return printSoilReceptionTicket;
	}
	public void setPrintSoilReceptionTicket(boolean printSoilReceptionTicket) {
		this.printSoilReceptionTicket = printSoilReceptionTicket;
	}
	public boolean isWeightSoil() {
		return weightSoil;
	}
	public void setWeightSoil(boolean weightSoil) {
		this.weightSoil = weightSoil;
	}
	public boolean isAutoConfCustChange() {
		return autoConfCustChange;
	}
	public void setAutoConfCustChange(boolean autoConfCustChange) {
		this.autoConfCustChange = autoConfCustChange;
	}
	public boolean isAutoConfCaptureWeight() {
		return autoConfCaptureWeight;
	}
	public void setAutoConfCaptureWeight(boolean autoConfCaptureWeight) {
		this.autoConfCaptureWeight = autoConfCaptureWeight;
	}
	/**
	 * Same reference semantics as getFormPrintConfigurationList: the live list, or null if never
	 * set.
	 */
	public List<PeripheralAgentDTO> getPeripheralAgents() {
		return peripheralAgents;
	}
	/**
	 * Stores the given list reference as is; an empty list and null are kept distinct.
	 */
	public void setPeripheralAgents(List<PeripheralAgentDTO> peripheralAgents) {
		this.peripheralAgents = peripheralAgents;
	}
	public int getDefaultSoilWeighingType() {
		return defaultSoilWeighingType;
	}

	public void setDefaultSoilWeighingType(int defaultSoilWeighingType) {
		this.defaultSoilWeighingType = defaultSoilWeighingType;
	}

	public int getSoilCountMethod() {
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod) {
		this.soilCountMethod = soilCountMethod;
	}

	public int getMultiReadOperationMode() {
		return multiReadOperationMode;
	}

	public void setMultiReadOperationMode(int multiReadOperationMode) {
		this.multiReadOperationMode = multiReadOperationMode;
	}

	public long getTagValidationInterval() {
		return tagValidationInterval;
	}
	public void setTagValidationInterval(long tagValidationInterval) {
		this.tagValidationInterval = tagValidationInterval;
	}
	public long getTagValidationMaxBatchSize() {
		return tagValidationMaxBatchSize;
	}
	public void setTagValidationMaxBatchSize(long tagValidationMaxBatchSize) {
		this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
	}
	public boolean isConfirmMultiReadScans() {
		return confirmMultiReadScans;
	}
	public void setConfirmMultiReadScans(boolean confirmMultiReadScans) {
		this.confirmMultiReadScans = confirmMultiReadScans;
	}
	/**
	 * A long like the tag validation values, with no unit or lower bound enforced here.
	 */
	public long getMinimumTimeStableTagCount() {
		return minimumTimeStableTagCount;
	}
	public void setMinimumTimeStableTagCount(long minimumTimeStableTagCount) {
		this.minimumTimeStableTagCount = minimumTimeStableTagCount;
	}
	public int getUhfClearScreenDelayTime() {
		return uhfClearScreenDelayTime;
	}
	public void setUhfClearScreenDelayTime(int uhfClearScreenDelayTime) {
		this.uhfClearScreenDelayTime = uhfClearScreenDelayTime;
	}

	public boolean isDelNoteReqEmployeeNumber() {
		return delNoteReqEmployeeNumber;
	}

	public void setDelNoteReqEmployeeNumber(boolean delNoteReqEmployeeNumber) {
		this.delNoteReqEmployeeNumber = delNoteReqEmployeeNumber;
	}
	public int getOutscanPoolItems() {
		return outscanPoolItems;
	}
	public void setOutscanPoolItems(int outscanPoolItems) {
		this.outscanPoolItems = outscanPoolItems;
	}
	public boolean isPrintCleanReturnTicket() {
		return printCleanReturnTicket;
	}
	public void setPrintCleanReturnTicket(boolean printCleanReturnTicket) {
		this.printCleanReturnTicket = printCleanReturnTicket;
	}
	public boolean isPrintContainerLabel() {
		return printContainerLabel;
	}
	public void setPrintContainerLabel(boolean printContainerLabel) {
		this.printContainerLabel = printContainerLabel;
	}

	/**
	 * Returns the string exactly as last set, with no normalisation of case or format.
	 */
	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public boolean isLabelPrinterAttached() {
		return labelPrinterAttached;
	}

	public void setLabelPrinterAttached(boolean labelPrinterAttached) {
		this.labelPrinterAttached = labelPrinterAttached;
	}
}
