/*
 * Gathers every per-workstation setting in one mutable bean. It records where the workstation sits
 * (plant, business unit, department) and how delivery notes, container scans, weighing, soil
 * counting and multi-tag reads behave. It also records which print server, form configurations and
 * report cluster the workstation uses. Setters store values without checks, and the int and long
 * settings are codes or amounts whose meanings are decided by the code that reads them, not here.
 * Extra machine settings live in a separate WorkstationExtraInfo object referenced from here.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;

import java.util.ArrayList;
import java.util.List;

/**
 * A workstation (PC or scanning station) of a plant, with the settings of its scanning, weighing and printing.
 */
public class Workstation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Code and description are plain strings; neither is checked for null, length or uniqueness.
	 */
	private String code;
	private String description;
	/**
	 * Plant, business unit and department are independent references; nothing here checks that the
	 * department or unit belongs to the plant.
	 */
	private Plant plant;
	private BusinessUnit businessUnit;
	private PlantDepartment plantDepartment;
	/**
	 * Kept as the raw string and not parsed into a time zone here, so an unknown name is only
	 * caught by code that parses it.
	 */
	private String timezone;
	private boolean touchScreenConnected;
	private boolean confirmClosingClient;
	/**
	 * Several delivery-note settings are ints rather than booleans, so they can hold more than two
	 * states; all start at 0.
	 */
	private int delNoteHistoryConsult;
	private int delNoteAllPlantDepartments;
	private boolean allowScanContainers;
	private boolean delNoteRecordWeight;
	/**
	 * An int setting, while the neighbouring delNoteAllowAllProducts is a boolean. The two are
	 * stored separately and not kept consistent with each other here.
	 */
	private int delNoteAllowAddProducts;
	private boolean delNoteAllowAllProducts;
	private boolean printParkNote;
	private int delNotePrintAndProcessing;
	private boolean delNoteReqEmployeeNumber;
	/**
	 * Null until set; a workstation without a local print server keeps null here.
	 */
	private LocalPrintServer localPrintServer;
	/**
	 * Starts as an empty list, but setFormPrintConfigurations stores its argument unchanged, so
	 * after a null argument the getter returns null.
	 */
	private List<FormPrintConfiguration> formPrintConfigurations = new ArrayList<>();
	private boolean printContainerSticker;
	/**
	 * The three moment settings are int codes that start at 0; which step each value selects is
	 * decided where they are read.
	 */
	private int containerStickerPrintMoment;
	private int containerScanMoment;
	private int weightCaptureMoment;
	/**
	 * One-to-one reference to the extra settings. It is null until set, so callers must check it
	 * before reading the machine or print flags.
	 */
	private WorkstationExtraInfo workstationExtraInfo;
	private boolean keyboardScannerAttached;
	private boolean printSoilReceptionTicket;
	private boolean weightSoil;
	private boolean autoConfCaptureWeight;
	private boolean autoConfCustChange;
	private int defaultSoilWeighingType;
	/**
	 * defaultSoilWeighingType and soilCountMethod are int codes starting at 0, kept apart from the
	 * boolean weightSoil flag.
	 */
	private int soilCountMethod;
	private int multiReadOperationMode;
	/**
	 * The tag validation interval and batch size are longs with no unit or range enforced here;
	 * both start at 0.
	 */
	private long tagValidationInterval;
	private long tagValidationMaxBatchSize;
	private boolean confirmMultiReadScans;
	/**
	 * A long like the tag validation settings, while uhfClearScreenDelayTime below is an int; none
	 * of them is range checked.
	 */
	private long minimumTimeStableTagCount;
	private int uhfClearScreenDelayTime;
	/**
	 * Int setting that starts at 0; the setter accepts any value, negatives included.
	 */
	private int outscanPoolItems;
	/**
	 * Null until set, like the other object references of this class.
	 */
	private ReportServerCluster reportServerCluster;

	public Workstation() {
	}

	public Workstation(long id) {
		super(id);
	}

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

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public String getTimezone() {
		return timezone;
	}

	/**
	 * Any string, including null or an empty one, is stored as given.
	 */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public boolean isTouchScreenConnected() {
		return touchScreenConnected;
	}

	public void setTouchScreenConnected(boolean touchScreenConnected) {
		this.touchScreenConnected = touchScreenConnected;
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

	public int getDelNoteAllowAddProducts() {
		return delNoteAllowAddProducts;
	}

	public void setDelNoteAllowAddProducts(int delNoteAllowAddProducts) {
		this.delNoteAllowAddProducts = delNoteAllowAddProducts;
	}

	public boolean isDelNoteAllowAllProducts() {
		return delNoteAllowAllProducts;
	}

	public void setDelNoteAllowAllProducts(boolean delNoteAllowAllProducts) {
		this.delNoteAllowAllProducts = delNoteAllowAllProducts;
	}

	public boolean isPrintParkNote() {
		return printParkNote;
	}

	public void setPrintParkNote(boolean printParkNote) {
		this.printParkNote = printParkNote;
	}

	public int getDelNotePrintAndProcessing() {
		return delNotePrintAndProcessing;
	}

	public void setDelNotePrintAndProcessing(int delNotePrintAndProcessing) {
		this.delNotePrintAndProcessing = delNotePrintAndProcessing;
	}

	public boolean isDelNoteReqEmployeeNumber() {
		return delNoteReqEmployeeNumber;
	}

	public void setDelNoteReqEmployeeNumber(boolean delNoteReqEmployeeNumber) {
		this.delNoteReqEmployeeNumber = delNoteReqEmployeeNumber;
	}

	public LocalPrintServer getLocalPrintServer() {
		return localPrintServer;
	}

	public void setLocalPrintServer(LocalPrintServer localPrintServer) {
		this.localPrintServer = localPrintServer;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller change this workstation's
	 * configurations.
	 */
	public List<FormPrintConfiguration> getFormPrintConfigurations() {
		return formPrintConfigurations;
	}

	/**
	 * No copy and no null check: the caller's list becomes this workstation's list.
	 */
	public void setFormPrintConfigurations(List<FormPrintConfiguration> formPrintConfigurations) {
		this.formPrintConfigurations = formPrintConfigurations;
	}

	public boolean isPrintContainerSticker() {
		return printContainerSticker;
	}

	public void setPrintContainerSticker(boolean printContainerSticker) {
		this.printContainerSticker = printContainerSticker;
	}

	public int getContainerStickerPrintMoment() {
		return containerStickerPrintMoment;
	}

	public void setContainerStickerPrintMoment(int containerStickerPrintMoment) {
		this.containerStickerPrintMoment = containerStickerPrintMoment;
	}

	public int getContainerScanMoment() {
		return containerScanMoment;
	}

	public void setContainerScanMoment(int containerScanMoment) {
		this.containerScanMoment = containerScanMoment;
	}

	public int getWeightCaptureMoment() {
		return weightCaptureMoment;
	}

	public void setWeightCaptureMoment(int weightCaptureMoment) {
		this.weightCaptureMoment = weightCaptureMoment;
	}

	public WorkstationExtraInfo getWorkstationExtraInfo() {
		return workstationExtraInfo;
	}

	public void setWorkstationExtraInfo(WorkstationExtraInfo workstationExtraInfo) {
		this.workstationExtraInfo = workstationExtraInfo;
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

	public boolean isAutoConfCaptureWeight() {
		return autoConfCaptureWeight;
	}

	public void setAutoConfCaptureWeight(boolean autoConfCaptureWeight) {
		this.autoConfCaptureWeight = autoConfCaptureWeight;
	}

	public boolean isAutoConfCustChange() {
		return autoConfCustChange;
	}

	public void setAutoConfCustChange(boolean autoConfCustChange) {
		this.autoConfCustChange = autoConfCustChange;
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

	/**
	 * Accepts any int; the modes it may take are not listed in this class.
	 */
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

	public int getOutscanPoolItems() {
		return outscanPoolItems;
	}

	public void setOutscanPoolItems(int outscanPoolItems) {
		this.outscanPoolItems = outscanPoolItems;
	}

	public ReportServerCluster getReportServerCluster() {
		return reportServerCluster;
	}

	public void setReportServerCluster(ReportServerCluster reportServerCluster) {
		this.reportServerCluster = reportServerCluster;
	}
}
