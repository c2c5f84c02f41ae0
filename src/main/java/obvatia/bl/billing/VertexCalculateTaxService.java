/*
 * Offers the tax engine entry points for new, existing, changed and credited invoices. Each of
 * them only logs a warning with the invoice ID through notAvailable and returns without touching
 * the invoice. loadPlantAndDepotInfo returns a new PlantDepotDTO as built by its no-argument
 * constructor. None of these methods throws, even though they declare ServerArchipelException.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.PlantDepotDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The taxes of invoices through the Vertex tax engine, an outside service that is not available here:
 * as a stand-in it computes no taxes, so no tax lines are added and nothing is logged with the engine.
 */
@Service
public class VertexCalculateTaxService implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/** The plant and depot that the invoice is taxed from. */
	public PlantDepotDTO loadPlantAndDepotInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		return new PlantDepotDTO();
	}

	public void createInvoiceLinesForTypeTax(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		notAvailable(invoiceHeader.getID());
	}

	public void processingForNewInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		notAvailable(invoiceHeader.getID());
	}

	public void processingForExistingInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		notAvailable(invoiceHeader.getID());
	}

	public void actionsWhenChangingAnInvoice(long invoiceHeaderID) throws ServerArchipelException {
		notAvailable(invoiceHeaderID);
	}

	public void createVertexTransactionLogDataForCreditFlow(InvoiceHeader creditInvoiceHeader, InvoiceHeader originalInvoiceHeader, long batchControlID, long routeID,
			PlantDepotDTO plantDepotDTO) throws ServerArchipelException {
		// The warning names the credit invoice; the original invoice, batch, route and plant
		// arguments do not enter it.
		notAvailable(creditInvoiceHeader.getID());
	}

	private void notAvailable(long invoiceHeaderID) {
		// The log4j placeholder means the ID is formatted only when warn level is enabled.
		logger.warn("The Vertex tax engine is not available: no taxes computed for invoice {}", invoiceHeaderID);
	}
}
