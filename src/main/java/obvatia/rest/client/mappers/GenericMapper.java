/*
 * Defines the shared way of converting persistent objects to REST resources and back. Implementers
 * write only the two field-copying methods. The default methods create the target by reflection,
 * copy the ID, optionally load the persistent object through its PersistenceDelegate, and then
 * call the implementer's copy method. Single conversions log failures and rethrow them as
 * ServerArchipelException, while the list conversions log them and carry on.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.PersistentObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSStringUtils;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface GenericMapper<R extends PersistentResource<P>, P extends PersistentObject> extends IABSInjectable
{
	/**
	 * Fields declared in an interface are implicitly static and final, so this one logger is
	 * shared by every implementing mapper.
	 */
	final Logger logger = LogManager.getLogger();

	default P getPOFromResource(R resource) throws ServerArchipelException
	{
		return getPOFromResource(resource, LoadActions.NO_ACTION);
	}

	default P getPOFromResource(R resource, LoadActions load) throws ServerArchipelException
	{
		if (resource == null)
			return null;

		try
		{
			// The persistent type is taken from the resource itself and must have a no-argument
			// constructor. Any reflection failure is caught and wrapped below.
			P persistentObj = ((Class<P>) resource.getGenericClass()).getDeclaredConstructor().newInstance();
			persistentObj.setID(resource.getId());
			// LOAD and LOAD_INFO fill the new object from persistence by its ID.
			// updatePOFromResource runs afterwards, so the resource's values overwrite the loaded
			// ones.
			if (load != LoadActions.NO_ACTION)
			{
				PersistenceDelegate<P> pd = (PersistenceDelegate<P>) PersistenceDelegate.getPersistenceDelegateByPO(persistentObj.getClass());
				if (load == LoadActions.LOAD)
					pd.load(persistentObj);
				else if (load == LoadActions.LOAD_INFO)
					pd.loadInfo(persistentObj);
			}
			updatePOFromResource(persistentObj, resource);
			return persistentObj;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.addToLog(e + "\n" + ABSStringUtils.getPrintStackTrace(e));
			throw new ServerArchipelException(e.getMessage(), e);
		}
	}

	default R getResourceFromPO(P persistentObj) throws ServerArchipelException
	{
		return getResourceFromPO(persistentObj, LoadActions.NO_ACTION);
	}

	default R getResourceFromPO(P persistentObj, LoadActions load) throws ServerArchipelException
	{
		if (persistentObj == null)
			return null;

		try
		{
			// Reads the first type argument of the concrete mapper's first generic interface. For
			// FlagMapper, which implements GenericMapper<FlagResource, Flag>, this gives
			// FlagResource, so GenericMapper must be the first interface declared, with concrete
			// type arguments.
			Class<R> resourceClass = (Class<R>) ((ParameterizedType) this.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
			R resource = resourceClass.getDeclaredConstructor().newInstance();
			resource.setId(persistentObj.getID());
			// Loading here refreshes the caller's own object before copying, so the resource
			// reflects the persisted state and the object passed in is changed as well.
			if (load != LoadActions.NO_ACTION)
			{
				PersistenceDelegate<P> pd = (PersistenceDelegate<P>) PersistenceDelegate.getPersistenceDelegateByPO(persistentObj.getClass());
				if (load == LoadActions.LOAD)
					pd.load(persistentObj);
				else if (load == LoadActions.LOAD_INFO)
					pd.loadInfo(persistentObj);
			}
			updateResourceFromPO(resource, persistentObj);
			return resource;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.addToLog(e + "\n" + ABSStringUtils.getPrintStackTrace(e));
			throw new ServerArchipelException(e.getMessage(), e);
		}
	}

	public void updateResourceFromPO(R resource, P persistentObj) throws ServerArchipelException;

	public void updatePOFromResource(P persistentObj, R resource) throws ServerArchipelException;

	default List<R> getResourcesFromPersistentObjects(final Collection<P> persistentObjs, LoadActions action)
	{
		// Null or empty input gives a new empty list. Otherwise the result has one entry per input
		// element, and that entry is null where the element was null or its conversion failed.
		if (persistentObjs == null || persistentObjs.isEmpty())
			return new ArrayList<>();

		return persistentObjs.stream().map(t -> {
			try
			{
				return getResourceFromPO(t, action);
			}
			catch (ServerArchipelException e)
			{
				logger.error("An exception has occured while trying to map from list of persistent objects to persistent resources: {} {}", e,
						ABSStringUtils.getPrintStackTrace(0, -1));
				return null;
			}
		}).collect(Collectors.toList());
	}

	default List<R> getResourcesFromPersistentObjects(final Collection<P> persistentObjs)
	{
		return getResourcesFromPersistentObjects(persistentObjs, LoadActions.NO_ACTION);
	}

	default List<P> getPersistentObjectsFromResources(final Collection<R> resources, LoadActions action)
	{
		if (resources == null || resources.isEmpty())
			return new ArrayList<>();

		return resources.stream().map(r -> {
			try
			{
				return getPOFromResource(r, action);
			}
			catch (ServerArchipelException e)
			{
				logger.error("An exception has occured while trying to map from list of persistent resources to persistent objects: {} {}", e,
						ABSStringUtils.getPrintStackTrace(0, -1));
				return null;
			}
		}).collect(Collectors.toList());
	}
}
