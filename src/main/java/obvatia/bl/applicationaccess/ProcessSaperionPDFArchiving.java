/*
 * Takes the invoice headers that PDInvoiceAppendix selects for the plant and sends every appendix
 * of each to the archive. Each appendix is keyed by invoice number and appendix code. An invoice
 * is marked PDFARCHIVEDAPPENDIX 'Y' only when every one of its appendixes was accepted; otherwise
 * it is logged and left unmarked for a later run. The log is ended in every case.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDInvoiceAppendix;
import obvatia.exceptions.ServerArchipelException;

import external.saperion.SaperionArchive;

import org.springframework.stereotype.Service;

/**
 * Archives the appendixes of the plant's invoices that are not yet PDF-archived in the Saperion
 * archive (a stand-in under stubs/); an invoice whose appendixes were all accepted is marked as
 * archived (PDFARCHIVEDAPPENDIX 'Y').
 */
@Service
public class ProcessSaperionPDFArchiving {

	public void doExport(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessRunnerWithLog runner = Main.getBean(ScheduledProcessRunnerWithLog.class);
		ScheduledProcessLogFile log = runner.getLog(plantProcess);
		try {
			SaperionArchive archive = new SaperionArchive();
			int archived = 0;
			for (InvoiceHeader invoiceHeader : Main.getBean(PDInvoiceAppendix.class).exportToSaperionPDFArchiving(plantProcess.getPlant())) {
				boolean all = true;
				for (InvoiceAppendix appendix : invoiceHeader.getAllAppendixes()) {
					// &= is used, not &&, so every appendix is still sent after a refusal. For
					// invoice 5001 with appendix code A, the key is 5001_A. An invoice with no
					// appendixes keeps all true and is marked.
					all &= archive.archive(invoiceHeader.getInvoiceNumber() + "_" + appendix.getCode(), null);
				}
				if (all) {
					DbUtils.update("update INVOICEHEADER set PDFARCHIVEDAPPENDIX = 'Y' where INVOICEHEADER_ID = ?", invoiceHeader.getID());
					archived++;
				} else {
					log.addMessageLinePlusNewLine("Invoice " + invoiceHeader.getInvoiceNumber() + ": the archive did not accept its appendixes");
				}
			}
			log.addMessageLinePlusNewLine("Invoices archived: " + archived);
		} finally {
			runner.endLog(log);
		}
	}
}
