/*
 * Carries the data of one container on a packing note: its type, weighing category, weights,
 * weighing and delivery scan details, bag label code, soil portion, amount, price, tax group and
 * an optional weight override. It is a plain holder that extends PersistentObject and implements
 * IPOChild, with one getter and setter per field and no logic between them. Unlike PackingNoteBox,
 * it refers to its packing note by packingNoteID alone, so no PackingNote object can be reached
 * from an instance.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.WeighingCategory;

public class PackingNoteContainer extends PersistentObject implements IPOChild {

	private Container container;
	/**
	 * A short, so sequence numbers above 32767 cannot be held.
	 */
	private short sequenceNumber;
	private ContainerType containerType;
	private WeighingCategory weighingCategory;
	/**
	 * Gross and tare are kept apart and no net weight is derived in this class, so any subtraction
	 * is left to the callers.
	 */
	private double grossWeight;
	private double tareWeight;
	/**
	 * Kept beside the weights but never applied to them here; the doubles keep whatever precision
	 * they were set with.
	 */
	private int weightDecimals;
	private String weighingSequencenr;
	private Timestamp weighingTimestamp;
	private long packingNoteID;
	/**
	 * Only carried by this object; nothing in this class acts on it after a store.
	 */
	private boolean createContainerScanAfterStore;
	private char dbFlag;
	private double soilPortion;
	/**
	 * Amount, price and soil portion are set independently, and no one of them is derived from
	 * another in this class.
	 */
	private double amount;
	private double price;
	private String bagLabelIDCode;
	private Timestamp deliveryScanTimestamp;
	private String taxGroupCode;
	/**
	 * Referenced by its fully qualified scan-package type; null until set.
	 */
	private obvatia.bl.scan.WeightOverride weightOverride;

	public PackingNoteContainer() {
	}

	public PackingNoteContainer(long id) {
		super(id);
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public String getWeighingSequencenr() {
		return weighingSequencenr;
	}

	public void setWeighingSequencenr(String weighingSequencenr) {
		this.weighingSequencenr = weighingSequencenr;
	}

	public Timestamp getWeighingTimestamp() {
		return weighingTimestamp;
	}

	public void setWeighingTimestamp(Timestamp weighingTimestamp) {
		this.weighingTimestamp = weighingTimestamp;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public boolean isCreateContainerScanAfterStore() {
		return createContainerScanAfterStore;
	}

	public void setCreateContainerScanAfterStore(boolean createContainerScanAfterStore) {
		this.createContainerScanAfterStore = createContainerScanAfterStore;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public double getSoilPortion() {
		return soilPortion;
	}

	public void setSoilPortion(double soilPortion) {
		this.soilPortion = soilPortion;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getBagLabelIDCode() {
		return bagLabelIDCode;
	}

	public void setBagLabelIDCode(String bagLabelIDCode) {
		this.bagLabelIDCode = bagLabelIDCode;
	}

	public Timestamp getDeliveryScanTimestamp() {
		return deliveryScanTimestamp;
	}

	public void setDeliveryScanTimestamp(Timestamp deliveryScanTimestamp) {
		this.deliveryScanTimestamp = deliveryScanTimestamp;
	}

	public String getTaxGroupCode() {
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode) {
		this.taxGroupCode = taxGroupCode;
	}

	public obvatia.bl.scan.WeightOverride getWeightOverride() {
		return weightOverride;
	}

	public void setWeightOverride(obvatia.bl.scan.WeightOverride weightOverride) {
		this.weightOverride = weightOverride;
	}
}
