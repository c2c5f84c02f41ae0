/*
 * Holds a single constant, NO_FLAG, for a delivery day's deadline state.
 */
package obvatia.rest.client.dtos;

/**
 * How a delivery day of the truck load manager stands to its deadline.
 */
public enum DeadlineDetailsFlags {
	NO_FLAG
}
