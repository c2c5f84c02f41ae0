/*
 * Holds the answer to a garment dispenser call: lists of dispensers, transactions and responses,
 * plus the code, description and plant code of a workstation. Each field stays null until its
 * setter is called, and the lists are stored and returned as given.
 */
package obvatia.rest.gd.dtos;

import obvatia.bl.garment.dispenser.GarmentDispenserForMessageBroker;
import obvatia.bl.garment.dispenser.GarmentDispenserResponse;
import obvatia.bl.garment.dispenser.GarmentDispenserTransaction;
import obvatia.rest.dtos.ABSRestReponseEntity;

import java.util.List;

/** The answer of the garment dispenser API: the dispensers, the transactions, the responses or the workstation asked for. */
public class GarmentDispenserResponseDTO extends ABSRestReponseEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * A client must expect null in any list its call did not fill.
	 */
	private List<GarmentDispenserForMessageBroker> dispensers;
	private List<GarmentDispenserTransaction> transactions;
	private List<GarmentDispenserResponse> responses;
	/**
	 * The workstation details are set apart from the lists, each by its own setter.
	 */
	private String workstationCode;
	private String workstationDescription;
	private String plantCode;

	public List<GarmentDispenserForMessageBroker> getDispensers() {
		return dispensers;
	}

	public void setDispensers(List<GarmentDispenserForMessageBroker> dispensers) {
		this.dispensers = dispensers;
	}

	public List<GarmentDispenserTransaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<GarmentDispenserTransaction> transactions) {
		this.transactions = transactions;
	}

	public List<GarmentDispenserResponse> getResponses() {
		return responses;
	}

	public void setResponses(List<GarmentDispenserResponse> responses) {
		this.responses = responses;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public String getWorkstationDescription() {
		return workstationDescription;
	}

	public void setWorkstationDescription(String workstationDescription) {
		this.workstationDescription = workstationDescription;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}
}
