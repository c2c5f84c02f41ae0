/*
 * Copies the five boolean option switches plus the system user and timestamp between FlagOptions
 * and FlagOptionsResource, with one method for each direction. FlagMapper uses the list methods
 * inherited from GenericMapper to carry a flag's options.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.garment.FlagOptions;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.FlagOptionsResource;

import org.springframework.stereotype.Service;

@Service
public class FlagOptionsMapper implements GenericMapper<FlagOptionsResource, FlagOptions>
{
	public FlagOptionsMapper()
	{
		super();
	}

	@Override
	public void updateResourceFromPO(FlagOptionsResource flagOptionsResource, FlagOptions flagOptions) throws ServerArchipelException
	{
		// Every field is copied without a condition, so these seven values on the target always
		// end up matching the source. The ID is not set here because GenericMapper sets it before
		// calling this method.
		flagOptionsResource.setAskAccept(flagOptions.isAskAccept());
		flagOptionsResource.setConfirm(flagOptions.isConfirm());
		flagOptionsResource.setRemove(flagOptions.isRemove());
		flagOptionsResource.setSelectable(flagOptions.isSelectable());
		flagOptionsResource.setShow(flagOptions.isShow());
		flagOptionsResource.setSystemUserID(flagOptions.getSystemUserID());
		flagOptionsResource.setTimestamp(flagOptions.getTimestamp());
	}

	@Override
	public void updatePOFromResource(FlagOptions flagOptions, FlagOptionsResource flagOptionsResource) throws ServerArchipelException
	{
		flagOptions.setAskAccept(flagOptionsResource.isAskAccept());
		flagOptions.setConfirm(flagOptionsResource.isConfirm());
		flagOptions.setRemove(flagOptionsResource.isRemove());
		flagOptions.setSelectable(flagOptionsResource.isSelectable());
		flagOptions.setShow(flagOptionsResource.isShow());
		flagOptions.setSystemUserID(flagOptionsResource.getSystemUserID());
		flagOptions.setTimestamp(flagOptionsResource.getTimestamp());
	}
}
