/*
 * Extends a unique item with the life of an OR pack: its treatment type, label layout and stock
 * expiration date, plus an employee and a timestamp for each of creation, assembly, load,
 * delivery, cancellation and recall. Assembly also keeps an end timestamp and a seconds count, and
 * the pack can carry a reason code, a delivery point and an assemble packing note line. Every
 * field is set and read on its own, so nothing here enforces an order of steps or requires both
 * halves of an employee and timestamp pair.
 */
package obvatia.bl.ors;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueItem;

/**
 * Being a UniqueItem subclass, a pack can be passed wherever a UniqueItem is expected, such as to
 * UniqueORPackCart.setUniqueItem or UniqueORPackContents.setUniqueItem.
 */
public class UniqueORPack extends UniqueItem {

	private TreatmentType treatmentType;
	private LabelLayout labelLayout;
	private Date stockExpirationDate;
	private Employee creationEmployee;
	private Timestamp creationTimestamp;
	private Employee assembleEmployee;
	private Timestamp assembleTimestamp;
	private Timestamp assembleEndTimestamp;
	/**
	 * Kept apart from assembleTimestamp and assembleEndTimestamp and never computed from them
	 * here; a start of 10:00:00 and an end of 10:02:30 still leave it at 0 until
	 * setAssembleSeconds(150) is called.
	 */
	private int assembleSeconds;
	private Employee loadEmployee;
	private Timestamp loadTimestamp;
	private Employee deliveryEmployee;
	private Timestamp deliveryTimestamp;
	private Employee cancelEmployee;
	private Timestamp cancelTimestamp;
	private Employee recallEmployee;
	private Timestamp recallTimestamp;
	/**
	 * Set only by setReasoneCode; setting the cancel or recall fields leaves it null, and it may
	 * be set with neither of them present.
	 */
	private ReasonCode reasoneCode;
	private DeliveryPoint deliveryPoint;
	private PackingNoteLine assemblePackingNoteLine;

	public UniqueORPack() {
	}

	/**
	 * Hands the id to UniqueItem's constructor; the no-argument form leaves the id to UniqueItem's
	 * default.
	 */
	public UniqueORPack(long id) {
		super(id);
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
	}

	/**
	 * Returns the stored Date itself; java.sql.Date and Timestamp are mutable, so calling setTime
	 * on a result from this or any other date getter here changes the pack as well.
	 */
	public Date getStockExpirationDate() {
		return stockExpirationDate;
	}

	public void setStockExpirationDate(Date stockExpirationDate) {
		this.stockExpirationDate = stockExpirationDate;
	}

	public Employee getCreationEmployee() {
		return creationEmployee;
	}

	public void setCreationEmployee(Employee creationEmployee) {
		this.creationEmployee = creationEmployee;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Employee getAssembleEmployee() {
		return assembleEmployee;
	}

	public void setAssembleEmployee(Employee assembleEmployee) {
		this.assembleEmployee = assembleEmployee;
	}

	public Timestamp getAssembleTimestamp() {
		return assembleTimestamp;
	}

	public void setAssembleTimestamp(Timestamp assembleTimestamp) {
		this.assembleTimestamp = assembleTimestamp;
	}

	public Timestamp getAssembleEndTimestamp() {
		return assembleEndTimestamp;
	}

	public void setAssembleEndTimestamp(Timestamp assembleEndTimestamp) {
		this.assembleEndTimestamp = assembleEndTimestamp;
	}

	public int getAssembleSeconds() {
		return assembleSeconds;
	}

	public void setAssembleSeconds(int assembleSeconds) {
		this.assembleSeconds = assembleSeconds;
	}

	public Employee getLoadEmployee() {
		return loadEmployee;
	}

	public void setLoadEmployee(Employee loadEmployee) {
		this.loadEmployee = loadEmployee;
	}

	public Timestamp getLoadTimestamp() {
		return loadTimestamp;
	}

	public void setLoadTimestamp(Timestamp loadTimestamp) {
		this.loadTimestamp = loadTimestamp;
	}

	public Employee getDeliveryEmployee() {
		return deliveryEmployee;
	}

	public void setDeliveryEmployee(Employee deliveryEmployee) {
		this.deliveryEmployee = deliveryEmployee;
	}

	public Timestamp getDeliveryTimestamp() {
		return deliveryTimestamp;
	}

	public void setDeliveryTimestamp(Timestamp deliveryTimestamp) {
		this.deliveryTimestamp = deliveryTimestamp;
	}

	public Employee getCancelEmployee() {
		return cancelEmployee;
	}

	public void setCancelEmployee(Employee cancelEmployee) {
		this.cancelEmployee = cancelEmployee;
	}

	public Timestamp getCancelTimestamp() {
		return cancelTimestamp;
	}

	public void setCancelTimestamp(Timestamp cancelTimestamp) {
		this.cancelTimestamp = cancelTimestamp;
	}

	public Employee getRecallEmployee() {
		return recallEmployee;
	}

	public void setRecallEmployee(Employee recallEmployee) {
		this.recallEmployee = recallEmployee;
	}

	public Timestamp getRecallTimestamp() {
		return recallTimestamp;
	}

	public void setRecallTimestamp(Timestamp recallTimestamp) {
		this.recallTimestamp = recallTimestamp;
	}

	public ReasonCode getReasoneCode() {
		return reasoneCode;
	}

	public void setReasoneCode(ReasonCode reasoneCode) {
		this.reasoneCode = reasoneCode;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public PackingNoteLine getAssemblePackingNoteLine() {
		return assemblePackingNoteLine;
	}

	public void setAssemblePackingNoteLine(PackingNoteLine assemblePackingNoteLine) {
		this.assemblePackingNoteLine = assemblePackingNoteLine;
	}

}
