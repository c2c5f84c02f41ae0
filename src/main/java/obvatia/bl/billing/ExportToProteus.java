/*
 * Offers three exports as a Spring @Service: customers and departments, products and weighing
 * categories, and invoices. Each only calls notAvailable with its own exchange text, so the only
 * trace of a run is a single warning line.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Cluster;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the interface with the Proteus system, an outside system that is not available here: each exchange
 * only logs that the system is not reachable and exchanges nothing.
 */
@Service
public class ExportToProteus implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Each of these methods logs exactly once and returns normally.
	 */
	public void exportCustomersDepartments(ProxyCallbackProgressListener proxyPL, boolean exportCustomers, boolean exportDepartments, long minCustomerNo, long maxCustomerNo, int selectedValue) throws ServerArchipelException {
		notAvailable("export of customers and departments");
	}

	public void exportProductsAndWeighingCat(ProxyCallbackProgressListener proxyPL, boolean exportProducts, boolean exportWeighingCat, String minProduct, String maxProduct, String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws ServerArchipelException {
		notAvailable("export of products and weighing categories");
	}

	public void exportInvoices(CallbackObject pl, Cluster cluster, long minCustomerNr, long maxCustomerNr, int year, int period, Date invoiceDate, boolean onlyNotExported) throws ServerArchipelException {
		notAvailable("export of invoices");
	}

	/**
	 * The exchange text fills the {} placeholder of the WARN line.
	 */
	private void notAvailable(String exchange) {
		logger.warn("the Proteus system is not available: {} skipped", exchange);
	}
}
