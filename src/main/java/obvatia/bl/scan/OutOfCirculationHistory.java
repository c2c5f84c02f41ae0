package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;

public class OutOfCirculationHistory extends PersistentObject {

	private Customer customer;
	private long invoiceHeaderID;
	private BusinessUnit invoicedBusinessUnit;
	private String primaryID;
	private Product product;
	private RagReason ragReason;
	private ReasonCode reasonCode;
	private int status;

	public OutOfCirculationHistory() {
		super();
	}

	public OutOfCirculationHistory(final long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(final long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(final BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(final String primaryID) {
		this.primaryID = primaryID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public RagReason getRagReason() {
		return ragReason;
	}

	public void setRagReason(final RagReason ragReason) {
		this.ragReason = ragReason;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(final ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}
}
