/*
 * Selects which collection the collect method returns, among those read once per run.
 */
package obvatia.bl.invgen;

/** The collections that an invoice run reads once for all its input objects. */
public enum GlobalCollection {
	CUSTOMERS, ROUTESTOPS, INVOICEHEADERS
}
