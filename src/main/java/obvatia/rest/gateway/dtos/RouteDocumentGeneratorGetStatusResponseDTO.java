/*
 * Reports five integer progress values for a route document generation run, extending
 * GatewayResponseDTO with plain accessors only.
 */
package obvatia.rest.gateway.dtos;

public class RouteDocumentGeneratorGetStatusResponseDTO extends GatewayResponseDTO {

	/**
	 * Every field is a primitive int, so a response that never set one reports 0 for it; this
	 * class attaches no meaning to any particular value.
	 */
	private int invoiceGenerationStatus;

	private int putUpDocStatus;

	private int pdaStatus;

	private int soilTicketsPrinted;

	private int finalizationStatus;

	public int getInvoiceGenerationStatus() {
		return invoiceGenerationStatus;
	}

	public void setInvoiceGenerationStatus(int invoiceGenerationStatus) {
		this.invoiceGenerationStatus = invoiceGenerationStatus;
	}

	public int getPutUpDocStatus() {
		return putUpDocStatus;
	}

	public void setPutUpDocStatus(int putUpDocStatus) {
		this.putUpDocStatus = putUpDocStatus;
	}

	public int getPdaStatus() {
		return pdaStatus;
	}

	public void setPdaStatus(int pdaStatus) {
		this.pdaStatus = pdaStatus;
	}

	public int getSoilTicketsPrinted() {
		return soilTicketsPrinted;
	}

	public void setSoilTicketsPrinted(int soilTicketsPrinted) {
		this.soilTicketsPrinted = soilTicketsPrinted;
	}

	public int getFinalizationStatus() {
		return finalizationStatus;
	}

	public void setFinalizationStatus(int finalizationStatus) {
		this.finalizationStatus = finalizationStatus;
	}
}
