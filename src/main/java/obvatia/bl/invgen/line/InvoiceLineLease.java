/*
 * Charges status-quo lease lines. For each lease in the generator's collection, one query reads
 * the lease's price and counts its detail rows, and a line coded with the lease ID is added.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.SQLease;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Lease lines: each status-quo lease line of the customer not invoiced yet, its leased items at its price. */
@Service
@Scope("prototype")
public class InvoiceLineLease extends AbstractInvoiceLineGenerator {

	public InvoiceLineLease() {
		super(23, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined()) {
			return;
		}
		List<?> leases = custInvGen.getInitialCollection(CustomerCollection.SQLEASEITEMSLINES);
		if (leases == null) {
			return;
		}
		for (Object o : leases) {
			SQLease lease = (SQLease) o;
			List<Object[]> row = DbUtils.queryRows("select L.PRICE, (select count(*) from SQLEASEDETAIL D where D.SQLEASE_ID = L.SQLEASE_ID)"
					+ " from SQLEASE L where L.SQLEASE_ID = ?", lease.getID());
			double price = row.isEmpty() ? 0 : DbUtils.asDouble(row.get(0)[0]);
			// A missing lease row gives a price of 0 and 0 items, and so no line.
			long items = row.isEmpty() ? 0 : DbUtils.asLong(row.get(0)[1]);
			if (price != 0) {
				// The quantity is the detail count, or 1 when there are none: a price of 5 with 3
				// details gives 3 at 5, and with no details 1 at 5.
				addLine(invoiceHeader, createLine(invoiceHeader, String.valueOf(lease.getID()), "Lease", items > 0 ? items : 1, price));
			}
		}
	}
}
