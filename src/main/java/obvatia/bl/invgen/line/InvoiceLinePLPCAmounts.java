package obvatia.bl.invgen.line;

import java.util.EnumMap;
import java.util.Map;

/** The amounts of one product list line, summed over the delivery notes to invoice. */
public class InvoiceLinePLPCAmounts {

	private final Map<InvoiceLineAmountsEnum, Double> calculatedAmountsPerPLPC = new EnumMap<>(InvoiceLineAmountsEnum.class);

	/** Empty when no delivery note line matched the product list line. */
	public Map<InvoiceLineAmountsEnum, Double> getCalculatedAmountsPerPLPC() {
		return calculatedAmountsPerPLPC;
	}

	public void add(InvoiceLineAmountsEnum amount, double value) {
		calculatedAmountsPerPLPC.merge(amount, value, Double::sum);
	}

	/** Fills every amount not yet added with 0, so that all are present once one is. */
	public void complete() {
		if (!calculatedAmountsPerPLPC.isEmpty()) {
			for (InvoiceLineAmountsEnum amount : InvoiceLineAmountsEnum.values()) {
				calculatedAmountsPerPLPC.putIfAbsent(amount, 0.0);
			}
		}
	}
}
