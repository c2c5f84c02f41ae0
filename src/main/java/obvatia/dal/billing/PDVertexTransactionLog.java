/*
 * Lists every invoice that shares a Vertex batch with a given invoice. One query finds the invoice
 * IDs of all batches the invoice appears in. Each ID is then loaded as a full InvoiceHeader
 * through PDInvoiceHeader.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Reads the log of the invoices sent to the Vertex tax service (VERTEXTRANSACTIONLOG).
 */
@Repository
public class PDVertexTransactionLog {

	/** The invoices of the Vertex batch that the invoice was sent in, with their status. */
	public List<InvoiceHeader> getListOfInvoicesFromVertexTransactionLog(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		PDInvoiceHeader pdInvoiceHeader = Main.getBean(PDInvoiceHeader.class);
		// The subquery collects the batch IDs that the invoice was logged in. The outer query
		// collects the distinct invoice IDs across those batches, which includes the given invoice
		// itself. If the invoice was never logged, the list is empty.
		for (Long id : DbUtils.queryLongs("select distinct L.INVOICEHEADER_ID from VERTEXTRANSACTIONLOG L where L.VERTEXBATCHCONTROL_ID in"
				+ " (select VERTEXBATCHCONTROL_ID from VERTEXTRANSACTIONLOG where INVOICEHEADER_ID = ?)", invoiceHeader.getID())) {
			InvoiceHeader ih = new InvoiceHeader(id);
			// Each invoice is loaded by its own call, so a batch of n invoices costs n loads after
			// the ID query.
			pdInvoiceHeader.load(ih);
			result.add(ih);
		}
		return result;
	}
}
