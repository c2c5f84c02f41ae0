/*
 * Persistent record of one OR pack that was ordered or used, read as a plain bean with getters and
 * setters. It ties the pack to its product, size and finishing method, to the customer side
 * (customer, delivery point, department, distribution point and web user), and to the servicing
 * business unit. It also tracks two integer status codes and import and usage timestamps. No
 * setter validates or cross-checks its value, so keeping the customer, delivery point and
 * department consistent is up to the caller.
 */
package obvatia.bl.ors;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class OrderedUsedORPack extends PersistentObject {

	/**
	 * A separate long from the ID passed to the PersistentObject constructor, so the two may
	 * differ.
	 */
	private long uniqueItemID;
	private DistributionPoint distributionPoint;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private WEBUser webUser;
	/**
	 * Stored as a raw int code; the mapping from code to meaning is not defined in this class.
	 */
	private int processStatus;
	/**
	 * Kept as text, unlike the numeric uniqueItemID, so leading zeros or letters in the code
	 * survive.
	 */
	private String orPackIDCode;
	/**
	 * Import and usage times are independent fields; nothing here orders them or requires either
	 * to be set.
	 */
	private Timestamp importDate;
	private Timestamp usageDate;
	/**
	 * Business unit that services the OR pack, held apart from the customer-side references below.
	 */
	private BusinessUnit orServicingBu;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private Department department;
	/**
	 * A second int status, separate from processStatus, so the two can change independently.
	 */
	private int emailStatus;
	/**
	 * The raw text as received is kept beside the parsed fields.
	 */
	private String inputString;

	public OrderedUsedORPack() {
	}

	public OrderedUsedORPack(long id) {
		super(id);
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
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

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public int getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}

	public String getOrPackIDCode() {
		return orPackIDCode;
	}

	public void setOrPackIDCode(String orPackIDCode) {
		this.orPackIDCode = orPackIDCode;
	}

	public Timestamp getImportDate() {
		return importDate;
	}

	public void setImportDate(Timestamp importDate) {
		this.importDate = importDate;
	}

	public Timestamp getUsageDate() {
		return usageDate;
	}

	public void setUsageDate(Timestamp usageDate) {
		this.usageDate = usageDate;
	}

	public BusinessUnit getOrServicingBu() {
		return orServicingBu;
	}

	public void setOrServicingBu(BusinessUnit orServicingBu) {
		this.orServicingBu = orServicingBu;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public int getEmailStatus() {
		return emailStatus;
	}

	public void setEmailStatus(int emailStatus) {
		this.emailStatus = emailStatus;
	}

	public String getInputString() {
		return inputString;
	}

	public void setInputString(String inputString) {
		this.inputString = inputString;
	}
}
