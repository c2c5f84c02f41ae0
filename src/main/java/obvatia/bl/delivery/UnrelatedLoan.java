/*
 * Persistent record of a product in a given size lent to a customer, with the quantities
 * delivered, returned, corrected and billed for loss, a reference number, and the start and
 * expected return dates. Values are set and read as they are. The class neither derives one
 * quantity from another nor checks that returns stay within the delivered amount.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class UnrelatedLoan extends PersistentObject {

	private Customer customer;
	/**
	 * Kept beside correctedReturnedQty, so both the first count and its correction remain. No code
	 * here picks which one counts.
	 */
	private int returnedQty;
	private int correctedReturnedQty;
	private int billedForLossQty;
	/**
	 * The only boxed number in the class. Null means no packing note line is linked, whereas the
	 * int quantities default to 0.
	 */
	private Long packingNoteLineID;
	private int deliveredQty;
	/**
	 * java.sql.Date, the JDBC type for an SQL DATE column. It is null until set, and nothing here
	 * orders it against startDate.
	 */
	private Date expectedReturnDate;
	private Product product;
	private String referenceNumber;
	private SizeDefinition sizeDefinition;
	private Date startDate;

	public UnrelatedLoan() {
	}

	public UnrelatedLoan(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getReturnedQty() {
		return returnedQty;
	}

	public void setReturnedQty(int returnedQty) {
		this.returnedQty = returnedQty;
	}

	public int getCorrectedReturnedQty() {
		return correctedReturnedQty;
	}

	public void setCorrectedReturnedQty(int correctedReturnedQty) {
		this.correctedReturnedQty = correctedReturnedQty;
	}

	public int getBilledForLossQty() {
		return billedForLossQty;
	}

	public void setBilledForLossQty(int billedForLossQty) {
		this.billedForLossQty = billedForLossQty;
	}

	public Long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(Long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public int getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(int deliveredQty) {
		this.deliveredQty = deliveredQty;
	}

	public Date getExpectedReturnDate() {
		return expectedReturnDate;
	}

	public void setExpectedReturnDate(Date expectedReturnDate) {
		this.expectedReturnDate = expectedReturnDate;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
