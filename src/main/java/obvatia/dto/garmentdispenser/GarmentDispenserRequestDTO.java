/*
 * Extends the basic plant request with two lists, responses and transactions. Both are held by
 * reference and are null until set. This subclass declares its own serialVersionUID of 1L,
 * separate from the parent's.
 */
package obvatia.dto.garmentdispenser;

import obvatia.bl.garment.dispenser.GarmentDispenserResponse;
import obvatia.bl.garment.dispenser.GarmentDispenserTransaction;

import java.util.List;

/** A request of the garment dispensers' message broker with the dispensers' responses or transactions. */
public class GarmentDispenserRequestDTO extends GarmentDispenserBasicRequestDTO {

	private static final long serialVersionUID = 1L;

	private List<GarmentDispenserResponse> responses;
	private List<GarmentDispenserTransaction> transactions;

	public List<GarmentDispenserResponse> getResponses() {
		return responses;
	}

	public void setResponses(List<GarmentDispenserResponse> responses) {
		this.responses = responses;
	}

	public List<GarmentDispenserTransaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<GarmentDispenserTransaction> transactions) {
		this.transactions = transactions;
	}

	/**
	 * Builds a one-line summary from the inherited plant code and both lists. A null list prints
	 * as the text null, and a set list prints through its own toString, so each element's toString
	 * decides the detail shown.
	 */
	@Override
	public String toString() {
		return "GarmentDispenserRequestDTO[" + getPlantCode() + ", responses " + responses + ", transactions " + transactions + "]";
	}
}
