/*
 * Per-plant settings of one product, saved as an IPOChild with a dbFlag. Each setting that can be
 * left empty is an object reference or a boxed Integer or Double, where null stands for empty.
 * Primitive int and boolean settings always have a value, 0 or false when unset, so they cannot be
 * left empty. changedForUpdate is a plain flag that callers set and read. The class itself never
 * sets it.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.Plant;

/**
 * The settings of a product in one plant; an empty setting means that the product's own value holds.
 */
public class PlantProductSettings extends PersistentObject implements IPOChild {

	/**
	 * Starts at 'X' until set.
	 */
	private char dbFlag = 'X';
	private Plant plant;
	private Product product;
	/**
	 * Object settings are null until set, and a null keeps the product's own value.
	 */
	private WashingProcess washProcess;
	private TreatmentCheckScheme treatmentCheckScheme;
	private StockRoom defaultStockroom;
	private CodeTapePlacement codeTapePlacement;
	private PackingFamily packingFamily;
	/**
	 * Boxed so that null can mean "not set for this plant"; a 0 is a real setting, not an empty
	 * one.
	 */
	private Integer packingSequence;
	private Integer maxCartQty;
	private Integer fulfillmentGroup;
	private Integer fillPercentage;
	private Integer packingGroup;
	private Integer packingProductType;
	/**
	 * Boxed like the Integer settings; null leaves the weight unset for this plant.
	 */
	private Double theoreticalWeight;
	/**
	 * These ints cannot be null and default to 0, so 0 is always a stored value. Their allowed
	 * ranges are not checked here.
	 */
	private int putUpType;
	private int minApprovalQty;
	private int suppressOnPackingReports;
	/**
	 * Booleans default to false, so a new instance is inactive with every option off.
	 */
	private boolean active;
	private boolean fixedStockroom;
	private boolean cleanRoomBatchPairScan;
	private boolean allowRouteAssistantAdd;
	/**
	 * Nothing in this class sets it; it changes only through its setter.
	 */
	private boolean changedForUpdate;

	public PlantProductSettings() {
	}

	public PlantProductSettings(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public WashingProcess getWashProcess() {
		return washProcess;
	}

	public void setWashProcess(WashingProcess washProcess) {
		this.washProcess = washProcess;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme() {
		return treatmentCheckScheme;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme) {
		this.treatmentCheckScheme = treatmentCheckScheme;
	}

	public StockRoom getDefaultStockroom() {
		return defaultStockroom;
	}

	public void setDefaultStockroom(StockRoom defaultStockroom) {
		this.defaultStockroom = defaultStockroom;
	}

	public CodeTapePlacement getCodeTapePlacement() {
		return codeTapePlacement;
	}

	public void setCodeTapePlacement(CodeTapePlacement codeTapePlacement) {
		this.codeTapePlacement = codeTapePlacement;
	}

	public PackingFamily getPackingFamily() {
		return packingFamily;
	}

	public void setPackingFamily(PackingFamily packingFamily) {
		this.packingFamily = packingFamily;
	}

	public Integer getPackingSequence() {
		return packingSequence;
	}

	public void setPackingSequence(Integer packingSequence) {
		this.packingSequence = packingSequence;
	}

	public Integer getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(Integer maxCartQty) {
		this.maxCartQty = maxCartQty;
	}

	public Integer getFulfillmentGroup() {
		return fulfillmentGroup;
	}

	public void setFulfillmentGroup(Integer fulfillmentGroup) {
		this.fulfillmentGroup = fulfillmentGroup;
	}

	public Integer getFillPercentage() {
		return fillPercentage;
	}

	public void setFillPercentage(Integer fillPercentage) {
		this.fillPercentage = fillPercentage;
	}

	public Integer getPackingGroup() {
		return packingGroup;
	}

	public void setPackingGroup(Integer packingGroup) {
		this.packingGroup = packingGroup;
	}

	public Integer getPackingProductType() {
		return packingProductType;
	}

	public void setPackingProductType(Integer packingProductType) {
		this.packingProductType = packingProductType;
	}

	public Double getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(Double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}

	public int getPutUpType() {
		return putUpType;
	}

	public void setPutUpType(int putUpType) {
		this.putUpType = putUpType;
	}

	public int getMinApprovalQty() {
		return minApprovalQty;
	}

	public void setMinApprovalQty(int minApprovalQty) {
		this.minApprovalQty = minApprovalQty;
	}

	public int getSuppressOnPackingReports() {
		return suppressOnPackingReports;
	}

	public void setSuppressOnPackingReports(int suppressOnPackingReports) {
		this.suppressOnPackingReports = suppressOnPackingReports;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isFixedStockroom() {
		return fixedStockroom;
	}

	public void setFixedStockroom(boolean fixedStockroom) {
		this.fixedStockroom = fixedStockroom;
	}

	public boolean isCleanRoomBatchPairScan() {
		return cleanRoomBatchPairScan;
	}

	public void setCleanRoomBatchPairScan(boolean cleanRoomBatchPairScan) {
		this.cleanRoomBatchPairScan = cleanRoomBatchPairScan;
	}

	public boolean isAllowRouteAssistantAdd() {
		return allowRouteAssistantAdd;
	}

	public void setAllowRouteAssistantAdd(boolean allowRouteAssistantAdd) {
		this.allowRouteAssistantAdd = allowRouteAssistantAdd;
	}

	public boolean isChangedForUpdate() {
		return changedForUpdate;
	}

	public void setChangedForUpdate(boolean changedForUpdate) {
		this.changedForUpdate = changedForUpdate;
	}
}
