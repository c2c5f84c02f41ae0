/*
 * Persistent line of a pack: the pack product, the contained product with size and finishing
 * method, the amount, and layout, dating and weight values. It implements IPOSequence and carries
 * a dbFlag, so a pack's lines are kept in sequence and saved as children. Alternatives for the
 * line are held in a list filled by callers.
 */
package obvatia.bl.product;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;
import obvatia.bl.ors.PackContentsAlternative;

import java.sql.Date;
import java.util.List;

/**
 * One line of a pack: a product in a size and finishing method, and how many of it the pack holds.
 */
public class PackContents extends PersistentObject implements IPOSequence {

	/**
	 * Starts at 'X' until set.
	 */
	private char dbFlag = 'X';
	/**
	 * Both ends are Product: pack is the containing product and product is the one inside it.
	 * Nothing here stops them from being the same.
	 */
	private Product pack;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Unchecked int; zero or negative values are not rejected here.
	 */
	private int amount;
	/**
	 * Held apart from sequenceNumber; the two are set on their own.
	 */
	private short packSequence;
	private short sequenceNumber;
	private String remark;
	private String location;
	private boolean uniquelyCoded;
	/**
	 * Day-only dates, null when unset. Nothing here checks that dateActive comes before
	 * dateInactive.
	 */
	private Date dateActive;
	private Date dateInactive;
	/**
	 * A byte whose allowed values are not checked here.
	 */
	private byte allowPackContents;
	/**
	 * Row and position are plain ints, default 0, with no range check.
	 */
	private int rowNumber;
	private int positionNumber;
	/**
	 * Stored as given; nothing here compares it with amount.
	 */
	private int qtyAssembled;
	/**
	 * A double with default 0.0. Its accessors are named getMTheoreticalWeight and
	 * setMTheoreticalWeight, with a capital M.
	 */
	private double mTheoreticalWeight;
	/**
	 * Null until set. The getter returns this same list.
	 */
	private List<PackContentsAlternative> allPackContentsAlternative;

	public PackContents() {
	}

	public PackContents(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Product getPack() {
		return pack;
	}

	public void setPack(Product pack) {
		this.pack = pack;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * Returns a boxed Short autoboxed from the primitive field, so it is never null. An unset
	 * value reads as 0.
	 */
	public Short getPackSequence() {
		return packSequence;
	}

	public void setPackSequence(short packSequence) {
		this.packSequence = packSequence;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isUniquelyCoded() {
		return uniquelyCoded;
	}

	public void setUniquelyCoded(boolean uniquelyCoded) {
		this.uniquelyCoded = uniquelyCoded;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public byte getAllowPackContents() {
		return allowPackContents;
	}

	public void setAllowPackContents(byte allowPackContents) {
		this.allowPackContents = allowPackContents;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public int getPositionNumber() {
		return positionNumber;
	}

	public void setPositionNumber(int positionNumber) {
		this.positionNumber = positionNumber;
	}

	public int getQtyAssembled() {
		return qtyAssembled;
	}

	public void setQtyAssembled(int qtyAssembled) {
		this.qtyAssembled = qtyAssembled;
	}

	public double getMTheoreticalWeight() {
		return mTheoreticalWeight;
	}

	public void setMTheoreticalWeight(double mTheoreticalWeight) {
		this.mTheoreticalWeight = mTheoreticalWeight;
	}

	public List<PackContentsAlternative> getAllPackContentsAlternative() {
		return allPackContentsAlternative;
	}

	public void setAllPackContentsAlternative(List<PackContentsAlternative> allPackContentsAlternative) {
		this.allPackContentsAlternative = allPackContentsAlternative;
	}
}
