/*
 * Scheduled processor that fetches the tax responses for the plant code from the batch client and
 * writes each one into its invoice header through PDInvoiceHeader. validateSettings always
 * accepts, so execute runs without any settings check. Responses for unknown invoice numbers are
 * logged and skipped, and the final count covers only the responses that were applied.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;

import external.vertex.VertexBatchClient;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Imports the Vertex batch (BCI) tax responses of the plant (a stand-in under stubs/): each response
 * (invoice number, error text or null) sets the invoice's tax status, 5 (taxed) or 3 (failed).
 */
@Service
public class ProcessImportVertexBCITaxResponse implements IScheduledProcessProcessor, MethodObject {

	static final int TAXSTATUS_TAXED = 5;
	static final int TAXSTATUS_FAILED = 3;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		List<Object[]> responses = new VertexBatchClient().fetchTaxResponses(plantProcess.getPlant().getCode());
		PDInvoiceHeader pdInvoiceHeader = getBean(PDInvoiceHeader.class);
		int imported = 0;
		for (Object[] response : responses) {
			// -1 is the fallback when no invoice has this number, which the check below relies on.
			// The lookup is by number alone and is not limited to the plant.
			long invoiceHeaderID = DbUtils.queryLong(-1, "select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER = ?", DbUtils.asLong(response[0]));
			if (invoiceHeaderID < 0) {
				logFile.addMessageLinePlusNewLine("Invoice " + response[0] + " not found");
				continue;
			}
			// A null error text means success: status 5 with a null error. Any text gives status 3
			// and is stored with the invoice.
			String error = (String) response[1];
			pdInvoiceHeader.updateTaxStatusAndError(invoiceHeaderID, error == null ? TAXSTATUS_TAXED : TAXSTATUS_FAILED, error);
			imported++;
		}
		logFile.addMessageLinePlusNewLine("Vertex tax responses imported: " + imported);
	}
}
