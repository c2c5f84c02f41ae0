/*
 * Gives an invoice line a single cost center record when it has none yet. The record takes the
 * line's whole billed quantity and amount, optionally rounded. Records the line already has are
 * never replaced.
 */
package obvatia.bl.invgen.costcenter;

import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Cost center records of invoice lines. */
@Service
@Scope("prototype")
public class CostCenterReportProcess {

	/**
	 * Puts a line without cost center records wholly on the default cost center: one record with
	 * the line's billed quantity and amount. quantityDecimals and amountDecimals round the record
	 * (0: as on the line).
	 */
	@SuppressWarnings("unchecked")
	public void createDefaultCostCenterRecords(InvoiceLine invLine, CostCenter defaultCostCenter, int quantityDecimals, int amountDecimals) {
		// Does nothing without a default cost center or when the line already has at least one
		// record; a null or empty record list counts as none.
		if (defaultCostCenter == null || (invLine.getAllCostCenterInvoiceLines() != null && !invLine.getAllCostCenterInvoiceLines().isEmpty())) {
			return;
		}
		CostCenterInvoiceLine record = new CostCenterInvoiceLine();
		record.setInvoiceLine(invLine);
		record.setCostCenter(defaultCostCenter);
		record.setQuantity(round(invLine.getBilledQty(), quantityDecimals));
		record.setAmount(round(invLine.getAmount(), amountDecimals));
		List<CostCenterInvoiceLine> records = new ArrayList<>();
		records.add(record);
		// The new list replaces the line's null or empty list, so a second call returns early at
		// the check above.
		invLine.setAllCostCenterInvoiceLines(records);
	}

	/**
	 * Rounds half up with Math.round, e.g. 1.236 with 2 decimals gives 123.6, then 124, then 1.24.
	 * A zero or negative decimal count returns the value unchanged.
	 */
	private static double round(double value, int decimals) {
		if (decimals <= 0) {
			return value;
		}
		double f = Math.pow(10, decimals);
		// Math.round rounds toward positive infinity at .5, so with 0 decimals -0.5 would become
		// 0, but that case never reaches this line.
		return Math.round(value * f) / f;
	}
}
