/*
 * Holds an invoice header's ID and number with the ID of its route control and two status codes;
 * with no setters, values enter only through the five-argument constructor.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOInvoiceHeaderDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private long invoiceHeaderID;
	private long invoiceNumber;
	private long routeControlID;
	/**
	 * Both status values are plain ints whose codes are not defined in this class.
	 */
	private int settlementStatus;
	private int invoicesGenStatus;

	/**
	 * Leaves every value 0, and with no setters they stay 0.
	 */
	public DTOInvoiceHeaderDetails() {
	}

	/** An invoice with the statuses of its route control. */
	public DTOInvoiceHeaderDetails(long invoiceHeaderID, long invoiceNumber, long routeControlID, int settlementStatus, int invoicesGenStatus) {
		this.invoiceHeaderID = invoiceHeaderID;
		this.invoiceNumber = invoiceNumber;
		this.routeControlID = routeControlID;
		this.settlementStatus = settlementStatus;
		this.invoicesGenStatus = invoicesGenStatus;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public int getSettlementStatus() {
		return settlementStatus;
	}

	public int getInvoicesGenStatus() {
		return invoicesGenStatus;
	}
}
