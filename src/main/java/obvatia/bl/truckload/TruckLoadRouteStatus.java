/*
 * The declaration order fixes ordinal() and compareTo, so PACKING ranks lowest and DEPARTED
 * highest.
 */
package obvatia.bl.truckload;

/** The loading state of a route as the truck load assistant shows it (in the order it is reached). */
public enum TruckLoadRouteStatus {
	PACKING,
	PACKED,
	LOADING,
	LOADED,
	DEPARTED
}
