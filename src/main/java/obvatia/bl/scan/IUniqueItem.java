/*
 * Lets callers read the ID of any kind of unique item through one method.
 */
package obvatia.bl.scan;

/** A unique item as a work order's replaced items list holds it, pool or non-pool. */
public interface IUniqueItem {

	long getID();
}
