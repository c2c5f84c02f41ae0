/*
 * Gathers the status values of one route control. It holds the packing, invoice, tax and pocket PC
 * statuses as ints, the route finalization window as timestamps with a finalization status, and
 * soil ticket facts. Unlike RouteControlContainerInfoDTO, it is not Serializable. It has no logic
 * beyond getters and setters.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;

public class RouteControlStatusDTO {

	private int packingStatus;
	/**
	 * Invoice generation is kept as an int rather than a boolean. The status codes these ints hold
	 * are not defined in this class.
	 */
	private int invoicesGenerated;
	private int taxStatus;
	private int pocketPcStatus;
	/**
	 * Start and end of the route finalization; both are null on a new object and are set
	 * independently.
	 */
	private Timestamp routeFinalizationStartTime;
	private Timestamp routeFinalizationEndTime;
	private int finalizationStatus;
	/**
	 * The printed soil ticket value is a String, while existSoilTicket and pastSoilTicket are
	 * booleans. The String holds whatever the filler sets.
	 */
	private String soilTicketPrinted;
	private boolean existSoilTicket;
	private boolean pastSoilTicket;

	public int getPackingStatus() {
		return packingStatus;
	}

	public void setPackingStatus(int packingStatus) {
		this.packingStatus = packingStatus;
	}

	public int getInvoicesGenerated() {
		return invoicesGenerated;
	}

	public void setInvoicesGenerated(int invoicesGenerated) {
		this.invoicesGenerated = invoicesGenerated;
	}

	public int getTaxStatus() {
		return taxStatus;
	}

	public void setTaxStatus(int taxStatus) {
		this.taxStatus = taxStatus;
	}

	public int getPocketPcStatus() {
		return pocketPcStatus;
	}

	public void setPocketPcStatus(int pocketPcStatus) {
		this.pocketPcStatus = pocketPcStatus;
	}

	public Timestamp getRouteFinalizationStartTime() {
		return routeFinalizationStartTime;
	}

	public void setRouteFinalizationStartTime(Timestamp routeFinalizationStartTime) {
		this.routeFinalizationStartTime = routeFinalizationStartTime;
	}

	public Timestamp getRouteFinalizationEndTime() {
		return routeFinalizationEndTime;
	}

	public void setRouteFinalizationEndTime(Timestamp routeFinalizationEndTime) {
		this.routeFinalizationEndTime = routeFinalizationEndTime;
	}

	public int getFinalizationStatus() {
		return finalizationStatus;
	}

	public void setFinalizationStatus(int finalizationStatus) {
		this.finalizationStatus = finalizationStatus;
	}

	public String getSoilTicketPrinted() {
		return soilTicketPrinted;
	}

	public void setSoilTicketPrinted(String soilTicketPrinted) {
		this.soilTicketPrinted = soilTicketPrinted;
	}

	public boolean isExistSoilTicket() {
		return existSoilTicket;
	}

	public void setExistSoilTicket(boolean existSoilTicket) {
		this.existSoilTicket = existSoilTicket;
	}

	public boolean isPastSoilTicket() {
		return pastSoilTicket;
	}

	public void setPastSoilTicket(boolean pastSoilTicket) {
		this.pastSoilTicket = pastSoilTicket;
	}
}
