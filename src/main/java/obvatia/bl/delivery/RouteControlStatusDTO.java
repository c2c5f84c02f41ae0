package obvatia.bl.delivery;

import java.sql.Timestamp;

public class RouteControlStatusDTO {

	private String packingStatus;
	private String invoicesGenerated;
	private String taxStatus;
	private String pocketPcStatus;
	private Timestamp routeFinalizationStartTime;
	private Timestamp routeFinalizationEndTime;
	private String finalizationStatus;
	private String soilTicketPrinted;
	private boolean existSoilTicket;
	private boolean pastSoilTicket;

	public String getPackingStatus() {
		return packingStatus;
	}

	public void setPackingStatus(String packingStatus) {
		this.packingStatus = packingStatus;
	}

	public String getInvoicesGenerated() {
		return invoicesGenerated;
	}

	public void setInvoicesGenerated(String invoicesGenerated) {
		this.invoicesGenerated = invoicesGenerated;
	}

	public String getTaxStatus() {
		return taxStatus;
	}

	public void setTaxStatus(String taxStatus) {
		this.taxStatus = taxStatus;
	}

	public String getPocketPcStatus() {
		return pocketPcStatus;
	}

	public void setPocketPcStatus(String pocketPcStatus) {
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

	public String getFinalizationStatus() {
		return finalizationStatus;
	}

	public void setFinalizationStatus(String finalizationStatus) {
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
