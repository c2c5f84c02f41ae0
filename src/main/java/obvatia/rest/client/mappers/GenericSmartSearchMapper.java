/*
 * Flattens smart search results, which arrive grouped by origin, into one list: each group is
 * converted with the GenericMapper conversion, and every resource is stamped with the type that
 * getTypeFromOrigin gives for its origin.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.PersistentObject;
import obvatia.rest.client.entities.SmartSearchPersistentResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mapper of smart search results: the default collection of a smart search comes grouped by
 * origin, and each resource gets the type that its origin stands for.
 */
public interface GenericSmartSearchMapper<R extends SmartSearchPersistentResource<P>, P extends PersistentObject> extends GenericMapper<R, P>
{
	int getTypeFromOrigin(int origin);

	default List<R> convertPersistenceObjectMapToPersistenceResourceList(Map<Integer, List<P>> persistentObjectsPerOrigin)
	{
		List<R> resources = new ArrayList<>();
		// A null map yields a new empty list, never null.
		if (persistentObjectsPerOrigin == null)
			return resources;
		// Result order follows the map's own iteration order; for example {1:[a,b], 2:[c]} gives a
		// and b typed getTypeFromOrigin(1), then c typed getTypeFromOrigin(2).
		persistentObjectsPerOrigin.forEach((origin, persistentObjs) -> {
			for (R resource : getResourcesFromPersistentObjects(persistentObjs))
			{
				// Null conversions are dropped, so the list can be shorter than the input.
				if (resource != null)
				{
					resource.setType(getTypeFromOrigin(origin));
					resources.add(resource);
				}
			}
		});
		return resources;
	}
}
