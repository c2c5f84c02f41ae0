/*
 * Persistent line of a weighing ticket for one weighed container. It points to its ticket and
 * carries its own sequence number there. It also records the weighing category, department,
 * distribution point, container and container type, gross and tare weight, the number of weight
 * decimals, and a weighing sequence number and timestamp. Net weight is not stored; only gross and
 * tare are kept.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.WeighingCategory;

public class WeighingTicketLine extends PersistentObject {

	private WeighingTicket weighingTicket;
	/**
	 * A short, so numbers stay within -32768 to 32767. A caller that casts a larger int into it
	 * wraps around.
	 */
	private short sequenceNumber;
	private WeighingCategory weighingCategory;
	/**
	 * The count of decimals the weight uses, stored apart from the double weights. Nothing here
	 * rounds gross or tare to it.
	 */
	private int weightDecimals;
	private Department department;
	private DistributionPoint distributionPoint;
	private Container container;
	/**
	 * Gross and tare default to 0.0. For example, gross 125.5 and tare 25.5 leave 100.0 of goods,
	 * a difference this class does not compute.
	 */
	private double grossWeight;
	private double tareWeight;
	private ContainerType containerType;
	/**
	 * A text sequence number, distinct from the short sequenceNumber of the line on its ticket.
	 */
	private String weighingSequenceNr;
	private Timestamp weighingTimestamp;

	public WeighingTicketLine() {
	}

	public WeighingTicketLine(long id) {
		super(id);
	}

	public WeighingTicket getWeighingTicket() {
		return weighingTicket;
	}

	public void setWeighingTicket(WeighingTicket weighingTicket) {
		this.weighingTicket = weighingTicket;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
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

	public ContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public String getWeighingSequenceNr() {
		return weighingSequenceNr;
	}

	public void setWeighingSequenceNr(String weighingSequenceNr) {
		this.weighingSequenceNr = weighingSequenceNr;
	}

	public Timestamp getWeighingTimestamp() {
		return weighingTimestamp;
	}

	public void setWeighingTimestamp(Timestamp weighingTimestamp) {
		this.weighingTimestamp = weighingTimestamp;
	}
}
