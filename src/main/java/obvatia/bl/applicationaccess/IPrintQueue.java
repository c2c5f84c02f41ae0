/*
 * Common type that LabelPrintersManager.actionsAfterPrintLabelDirectly accepts for both kinds of
 * queue entry.
 */
package obvatia.bl.applicationaccess;

/**
 * A label waiting to be printed: a print queue entry of a garment (PrintQueue) or of a
 * residential item (PrintQueueResidentialItem).
 */
public interface IPrintQueue {

	LabelPrinter getLabelPrinter();
}
