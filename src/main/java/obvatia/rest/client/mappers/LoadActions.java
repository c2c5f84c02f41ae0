/*
 * Three choices, from loading nothing up to loading the whole object.
 */
package obvatia.rest.client.mappers;

/**
 * What a mapper loads from the database before it copies an object: nothing, the full object
 * (PersistenceDelegate.load) or its basic info (loadInfo).
 */
public enum LoadActions {
	NO_ACTION, LOAD, LOAD_INFO
}
