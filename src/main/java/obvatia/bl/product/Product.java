/*
 * Holds the full settings of a product as a mutable bean: references to related objects such as
 * the group, supplier, stock room and tax group, the size and finishing method lists, and numeric
 * and flag settings. No method computes anything. Every getter returns its field and every setter
 * overwrites it without checks, so keeping the values consistent is up to the callers. Objects
 * made with the no-arg constructor have null references, zero numbers and false flags until they
 * are set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import obvatia.bl.bag.LaundryBagType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;

import java.util.List;

/**
 * A product (article) that is rented, washed or sold: its group, supplier, washing process, packing and stock settings.
 */
public class Product extends PersistentObjectDesc {

	private String code;
	private String shortDescription;
	private String legacyProductCode;
	private ProductGroup productGroup;
	private Supplier supplier;
	private Color color;
	private Fabric fabric;
	private WashingProcess washingProcess;
	private WeighingCategory weighingCategory;
	private RegistrationUnit registrationUnit;
	private TreatmentCheckScheme treatmentCheckScheme;
	private CodeTapePlacement codeTapePlacement;
	private PackingFamily packingFamily;
	private ProductRanking productRanking;
	private StockRoom defaultStockroom;
	private TaxGroup taxGroup;
	private LaundryBagType laundryBagType;
	private QualityGrade defaultSalesGrade;
	/**
	 * Points at another Product instance, and the class itself never follows a parent chain.
	 */
	private Product parentProduct;
	/**
	 * The three lists are held by reference: the setter stores the list it gets and the getter
	 * hands out that same list, so changes a caller makes to it show up in this product. They are
	 * null until set.
	 */
	private List<PackContents> allPackContents;
	private List<ProductSize> allProductSizes;
	private List<ProductFinishingMethod> allProductFinishingMethods;
	/**
	 * The int settings below are codes and counts kept exactly as given. The class gives no
	 * meaning or range to any of them, and each starts at 0.
	 */
	private int typeOfMerchandise;
	private int packType;
	private int putUpType;
	private int packingSequence;
	/**
	 * An int here, while the per-size value in ProductSize is a long, so copying a size value into
	 * this field needs an explicit cast.
	 */
	private int maxCartQty;
	private int maxWashes;
	private int maximumNumberOfRepairs;
	private int fulFillmentGroup;
	private int minApprovalQty;
	private int orPackContentsAllowed;
	private int deliverFromOnPickListRSCMO;
	/**
	 * These double settings are 0.0 until set, with no rounding or unit handling in this class.
	 */
	private double theoreticalWeight;
	private double autoReplacement;
	private double volumeUnits;
	/**
	 * Flags start false, so a newly built Product counts as inactive and not a pack until
	 * setActive or setPack is called.
	 */
	private boolean active;
	private boolean pack;
	private boolean uniquePoolItem;
	private boolean recordPassiveStock;
	private boolean cleanRoomBatchPairScan;
	private boolean fixedStockRoom;
	private boolean lotNumberRequired;
	private boolean suppressOnPackingReports;
	/**
	 * The field name starts with a lower-case a, so its accessors are getABCCode and setABCCode.
	 */
	private String aBCCode;

	public Product() {
	}

	/**
	 * Hands the ID to the PersistentObjectDesc constructor, and all settings keep their defaults.
	 */
	public Product(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getLegacyProductCode() {
		return legacyProductCode;
	}

	public void setLegacyProductCode(String legacyProductCode) {
		this.legacyProductCode = legacyProductCode;
	}

	public ProductGroup getProductGroup() {
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup) {
		this.productGroup = productGroup;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Fabric getFabric() {
		return fabric;
	}

	public void setFabric(Fabric fabric) {
		this.fabric = fabric;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public RegistrationUnit getRegistrationUnit() {
		return registrationUnit;
	}

	public void setRegistrationUnit(RegistrationUnit registrationUnit) {
		this.registrationUnit = registrationUnit;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme() {
		return treatmentCheckScheme;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme) {
		this.treatmentCheckScheme = treatmentCheckScheme;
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

	public ProductRanking getProductRanking() {
		return productRanking;
	}

	public void setProductRanking(ProductRanking productRanking) {
		this.productRanking = productRanking;
	}

	/**
	 * The accessor name spells Stockroom, while ProductSize spells its own getDefaultStockRoom.
	 */
	public StockRoom getDefaultStockroom() {
		return defaultStockroom;
	}

	public void setDefaultStockroom(StockRoom defaultStockroom) {
		this.defaultStockroom = defaultStockroom;
	}

	public TaxGroup getTaxGroup() {
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup) {
		this.taxGroup = taxGroup;
	}

	public LaundryBagType getLaundryBagType() {
		return laundryBagType;
	}

	public void setLaundryBagType(LaundryBagType laundryBagType) {
		this.laundryBagType = laundryBagType;
	}

	public QualityGrade getDefaultSalesGrade() {
		return defaultSalesGrade;
	}

	public void setDefaultSalesGrade(QualityGrade defaultSalesGrade) {
		this.defaultSalesGrade = defaultSalesGrade;
	}

	public Product getParentProduct() {
		return parentProduct;
	}

	public void setParentProduct(Product parentProduct) {
		this.parentProduct = parentProduct;
	}

	/**
	 * Returns the stored list itself, which is null when it was never set.
	 */
	public List<PackContents> getAllPackContents() {
		return allPackContents;
	}

	/**
	 * Stores the given reference, so later changes to the caller's list are seen through
	 * getAllPackContents.
	 */
	public void setAllPackContents(List<PackContents> allPackContents) {
		this.allPackContents = allPackContents;
	}

	/**
	 * Nothing in this class fills the size list, so it stays null until setAllProductSizes is
	 * called.
	 */
	public List<ProductSize> getAllProductSizes() {
		return allProductSizes;
	}

	public void setAllProductSizes(List<ProductSize> allProductSizes) {
		this.allProductSizes = allProductSizes;
	}

	public List<ProductFinishingMethod> getAllProductFinishingMethods() {
		return allProductFinishingMethods;
	}

	public void setAllProductFinishingMethods(List<ProductFinishingMethod> allProductFinishingMethods) {
		this.allProductFinishingMethods = allProductFinishingMethods;
	}

	public int getTypeOfMerchandise() {
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise) {
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public int getPackType() {
		return packType;
	}

	public void setPackType(int packType) {
		this.packType = packType;
	}

	public int getPutUpType() {
		return putUpType;
	}

	public void setPutUpType(int putUpType) {
		this.putUpType = putUpType;
	}

	public int getPackingSequence() {
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence) {
		this.packingSequence = packingSequence;
	}

	public int getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(int maxCartQty) {
		this.maxCartQty = maxCartQty;
	}

	public int getMaxWashes() {
		return maxWashes;
	}

	public void setMaxWashes(int maxWashes) {
		this.maxWashes = maxWashes;
	}

	public int getMaximumNumberOfRepairs() {
		return maximumNumberOfRepairs;
	}

	public void setMaximumNumberOfRepairs(int maximumNumberOfRepairs) {
		this.maximumNumberOfRepairs = maximumNumberOfRepairs;
	}

	/**
	 * The accessor names keep the capital F of the field fulFillmentGroup.
	 */
	public int getFulFillmentGroup() {
		return fulFillmentGroup;
	}

	public void setFulFillmentGroup(int fulFillmentGroup) {
		this.fulFillmentGroup = fulFillmentGroup;
	}

	public int getMinApprovalQty() {
		return minApprovalQty;
	}

	public void setMinApprovalQty(int minApprovalQty) {
		this.minApprovalQty = minApprovalQty;
	}

	public int getOrPackContentsAllowed() {
		return orPackContentsAllowed;
	}

	public void setOrPackContentsAllowed(int orPackContentsAllowed) {
		this.orPackContentsAllowed = orPackContentsAllowed;
	}

	public int getDeliverFromOnPickListRSCMO() {
		return deliverFromOnPickListRSCMO;
	}

	public void setDeliverFromOnPickListRSCMO(int deliverFromOnPickListRSCMO) {
		this.deliverFromOnPickListRSCMO = deliverFromOnPickListRSCMO;
	}

	public double getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}

	public double getAutoReplacement() {
		return autoReplacement;
	}

	public void setAutoReplacement(double autoReplacement) {
		this.autoReplacement = autoReplacement;
	}

	public double getVolumeUnits() {
		return volumeUnits;
	}

	public void setVolumeUnits(double volumeUnits) {
		this.volumeUnits = volumeUnits;
	}

	/**
	 * Reads the plain flag only. It does not depend on the active flag of the product group, which
	 * this class never checks.
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Whether the product is a pack comes from this flag alone, not from allPackContents being
	 * filled.
	 */
	public boolean isPack() {
		return pack;
	}

	public void setPack(boolean pack) {
		this.pack = pack;
	}

	public boolean isUniquePoolItem() {
		return uniquePoolItem;
	}

	public void setUniquePoolItem(boolean uniquePoolItem) {
		this.uniquePoolItem = uniquePoolItem;
	}

	public boolean isRecordPassiveStock() {
		return recordPassiveStock;
	}

	public void setRecordPassiveStock(boolean recordPassiveStock) {
		this.recordPassiveStock = recordPassiveStock;
	}

	public boolean isCleanRoomBatchPairScan() {
		return cleanRoomBatchPairScan;
	}

	public void setCleanRoomBatchPairScan(boolean cleanRoomBatchPairScan) {
		this.cleanRoomBatchPairScan = cleanRoomBatchPairScan;
	}

	/**
	 * Set independently of defaultStockroom, and nothing here ties the two together.
	 */
	public boolean isFixedStockRoom() {
		return fixedStockRoom;
	}

	public void setFixedStockRoom(boolean fixedStockRoom) {
		this.fixedStockRoom = fixedStockRoom;
	}

	public boolean isLotNumberRequired() {
		return lotNumberRequired;
	}

	public void setLotNumberRequired(boolean lotNumberRequired) {
		this.lotNumberRequired = lotNumberRequired;
	}

	public boolean isSuppressOnPackingReports() {
		return suppressOnPackingReports;
	}

	public void setSuppressOnPackingReports(boolean suppressOnPackingReports) {
		this.suppressOnPackingReports = suppressOnPackingReports;
	}

	public String getABCCode() {
		return aBCCode;
	}

	public void setABCCode(String aBCCode) {
		this.aBCCode = aBCCode;
	}
}
