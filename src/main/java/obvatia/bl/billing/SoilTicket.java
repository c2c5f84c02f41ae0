/*
 * Extends the soil header with what places a ticket on a route stop and an invoice: ticket number,
 * customer, invoice date, route control, stop and route stop number, plus a count and a processed
 * flag. The inherited list holds the ticket's lines.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.customer.Customer;

/**
 * A soil ticket of a stop: the soiled items picked up, to be invoiced.
 */
public class SoilTicket extends SoilHeader {

	private int soilTicketNumber;
	private Customer customer;
	/**
	 * Typed as java.sql.Date, the JDBC type that maps to an SQL DATE column.
	 */
	private Date invoiceDate;
	private RouteControl routeControl;
	private Stop stop;
	private int routeStopNumber;
	private int noSoilTicketsFromRS;
	/**
	 * Is false for a new ticket until setProcessed(true) is called; nothing in this class resets
	 * it.
	 */
	private boolean processed;

	public SoilTicket() {
	}

	public SoilTicket(long id) {
		super(id);
	}

	public int getSoilTicketNumber() {
		return soilTicketNumber;
	}

	public void setSoilTicketNumber(int soilTicketNumber) {
		this.soilTicketNumber = soilTicketNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public int getRouteStopNumber() {
		return routeStopNumber;
	}

	public void setRouteStopNumber(int routeStopNumber) {
		this.routeStopNumber = routeStopNumber;
	}

	public int getNoSoilTicketsFromRS() {
		return noSoilTicketsFromRS;
	}

	public void setNoSoilTicketsFromRS(int noSoilTicketsFromRS) {
		this.noSoilTicketsFromRS = noSoilTicketsFromRS;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

}
