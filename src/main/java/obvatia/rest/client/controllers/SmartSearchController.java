/*
 * Contract for controllers that return the resources matching one search value over the named
 * attributes. The call also passes a fetch size, a page number and string filters, and failures
 * come back as ServerArchipelException.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SmartSearchPersistentResource;

import java.util.List;
import java.util.Map;

/**
 * A controller that offers a smart search over its resources.
 */
public interface SmartSearchController<R extends SmartSearchPersistentResource<P>, P extends PersistentObject> {

	List<R> getCollectionForSmartSearch(List<String> attributes, String searchValue, int fetchSize, int pageNumber,
			Map<String, String> filters) throws ServerArchipelException;
}
