/*
 * Names the per-product-list-line amounts that are worked out from the delivery notes.
 */
package obvatia.bl.invgen.line;

/** The amounts that are calculated per product list line from the delivery notes. */
public enum InvoiceLineAmountsEnum {
	DELIVEREDAMOUNT, AUTOREPLACEAMOUNT, DELIVEREDAMOUNTCOG, AMOUNTTOMINUS, REPLACEAMOUNT, DELIVEREDAMOUNTINCLUDINGNOCHARGE, DELIVEREDQTYPERINVENTORY
}
