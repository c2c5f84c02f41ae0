/*
 * Offers three invoice export entry points, to EDI, EDIFACT and OIOUBL, as a Spring @Service. Each
 * one only writes a warning through notAvailable naming the exchange, and sends nothing. Only
 * exportInvoicesToEDI returns a value: a new empty list on each call, so a caller looping over the
 * exported headers sees none.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the interface with the EDIFACT/OIOUBL invoice network, an outside system that is not available here: each exchange
 * only logs that the system is not reachable and exchanges nothing.
 */
@Service
public class EDIFaktSystem implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	public List<InvoiceHeader> exportInvoicesToEDI(ProxyCallbackProgressListener proxyPL, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, Date fromDate, Date toDate, boolean excludeCustInACluster, boolean excludeManualInvoices) throws ServerArchipelException {
		notAvailable("EDI export of invoices");
		return new ArrayList<>();
	}

	public void exportInvoicesToEDIFakt(ProxyCallbackProgressListener proxyPL, long masterAccountID, Date fromDate, Date toDate) throws ServerArchipelException {
		notAvailable("EDIFACT export of invoices");
	}

	public void exportInvoicesToEDIFaktOIO(ProxyCallbackProgressListener proxyPL, PlantProcess plantProcess, int ediMethod, Date fromDate, Date toDate, long minDebtorNr, long maxDebtorNr, long minPayByNr, long maxPayByNr, long minInvoiceFrequency, long maxInvoiceFrequency, String minCluster, String maxCluster, long invoiceNumber) throws ServerArchipelException {
		notAvailable("OIOUBL export of invoices");
	}

	/**
	 * The exchange fills Log4j's {} placeholder, so the text reads for example "...not available:
	 * OIOUBL export of invoices skipped". Nothing is thrown, so each method returns normally.
	 */
	private void notAvailable(String exchange) {
		logger.warn("the EDIFACT/OIOUBL invoice network is not available: {} skipped", exchange);
	}
}
