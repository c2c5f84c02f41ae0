/*
 * Builds a lookup from invoice line type ID to turnover group, reading every line type through the
 * persistence helper on each call.
 */
package obvatia.bl.invgen;

import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.exceptions.ServerArchipelException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/** Invoice data that the invoice finalization reads. */
@Service
public class InvoiceUtilityBean {

	/**
	 * No value is assigned here, so it must be set before retrieveTurnoverGroupPerInvoiceLineType
	 * is called.
	 */
	private PDInvoiceLineType pdInvoiceLineType;

	/** The turnover group of each invoice line type that has one, by the type's ID. */
	public Map<Integer, TurnoverGroup> retrieveTurnoverGroupPerInvoiceLineType() throws ServerArchipelException {
		Map<Integer, TurnoverGroup> result = new HashMap<>();
		// A new map is built on every call; nothing is cached between calls.
		for (InvoiceLineType type : pdInvoiceLineType.getCollection(null)) {
			if (type.getTurnoverGroup() != null) {
				// The long ID is narrowed to int to fit the map's Integer key; types without a
				// group get no entry, so a lookup for them returns null.
				result.put((int) type.getID(), type.getTurnoverGroup());
			}
		}
		return result;
	}
}
