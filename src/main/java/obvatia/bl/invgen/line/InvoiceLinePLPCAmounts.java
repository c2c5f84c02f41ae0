/*
 * Keeps one running total per amount kind for a product list line. Callers add values and then
 * call complete, so every kind has an entry.
 */
package obvatia.bl.invgen.line;

import java.util.EnumMap;
import java.util.Map;

/** The amounts of one product list line, summed over the delivery notes to invoice. */
public class InvoiceLinePLPCAmounts {

	private final Map<InvoiceLineAmountsEnum, Double> calculatedAmountsPerPLPC = new EnumMap<>(InvoiceLineAmountsEnum.class);

	/** All amounts, 0 when no delivery note line matched the product list line. */
	public Map<InvoiceLineAmountsEnum, Double> getCalculatedAmountsPerPLPC() {
		return calculatedAmountsPerPLPC;
	}

	public void add(InvoiceLineAmountsEnum amount, double value) {
		// Repeated adds of the same kind are summed: adding 2.5 and then 1.5 leaves 4.0.
		calculatedAmountsPerPLPC.merge(amount, value, Double::sum);
	}

	/** Fills every amount not yet added with 0 (a line without deliveries must not keep the amounts of the line before). */
	public void complete() {
		for (InvoiceLineAmountsEnum amount : InvoiceLineAmountsEnum.values()) {
			// putIfAbsent keeps totals that were already added and fills only the missing kinds.
			calculatedAmountsPerPLPC.putIfAbsent(amount, 0.0);
		}
	}
}
