/*
 * Converts between a persisted Flag and its REST resource in both directions, copying the scalar
 * fields one by one and handing the nested flag-options list to FlagOptionsMapper. Both directions
 * normally run inside GenericMapper's getResourceFromPO and getPOFromResource, which create the
 * target and set its ID before calling these methods.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.FlagOptionsResource;
import obvatia.rest.client.entities.FlagResource;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class FlagMapper implements GenericMapper<FlagResource, Flag>
{
	private FlagOptionsMapper flagOptionsMapper;

	@Override
	public void updateResourceFromPO(FlagResource flagResource, Flag flag) throws ServerArchipelException
	{
		flagResource.setCode(flag.getCode());
		flagResource.setColor(flag.getColor());
		flagResource.setPriority(flag.getPriority());
		flagResource.setProhibitDelivery(flag.isProhibitDelivery());
		// A null options list leaves whatever list the resource already holds, while an empty list
		// is mapped to an empty resource list.
		List<FlagOptions> flagOptions = flag.getAllFlagOptions();
		if (flagOptions != null)
			flagResource.setAllFlagOptions(flagOptionsMapper.getResourcesFromPersistentObjects(flagOptions));
		flagResource.setDescription(FlagMapper.getDescription(flag));
		flagResource.setSystemUserID(flag.getSystemUserID());
		flagResource.setTimestamp(flag.getTimestamp());
	}

	@Override
	public void updatePOFromResource(Flag flag, FlagResource flagResource) throws ServerArchipelException
	{
		// The ID is copied again even though getPOFromResource has already set it, so calling this
		// method directly on an existing Flag also overwrites that Flag's ID.
		flag.setID(flagResource.getId());
		flag.setCode(flagResource.getCode());
		flag.setColor(flagResource.getColor());
		flag.setPriority(flagResource.getPriority());
		flag.setProhibitDelivery(flagResource.isProhibitDelivery());
		List<FlagOptionsResource> flagOptions = flagResource.getAllFlagOptions();
		flag.setDescription(flagResource.getDescription());
		// Options are rebuilt with NO_ACTION, so each one is a new FlagOptions holding only the
		// resource's values and is not loaded from persistence; a null list keeps the flag's
		// current options.
		if (flagOptions != null)
			flag.setAllFlagOptions(flagOptionsMapper.getPersistentObjectsFromResources(flagOptions, LoadActions.NO_ACTION));
		flag.setSystemUserID(flagResource.getSystemUserID());
		flag.setTimestamp(flagResource.getTimestamp());
	}

	/**
	 * Returns the flag's own description when one is set, and otherwise the string for the current
	 * server session's language.
	 */
	private static String getDescription(Flag flag)
	{
		return flag.getDescription() != null ? flag.getDescription() : flag.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
	}
}
