/*
 * Maps a finishing method's code, description, colour and audit fields to and from its REST
 * resource. Outbound, a missing description is replaced by the method's text in the current
 * session language. Inbound, every field is copied as is.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.FinishingMethodResource;

import org.springframework.stereotype.Service;

@Service
public class FinishingMethodMapper implements GenericMapper<FinishingMethodResource, FinishingMethod> {
		
	
	@Override
	public void updateResourceFromPO(FinishingMethodResource FinishingMethodResource, FinishingMethod FinishingMethod) throws ServerArchipelException
	{
		FinishingMethodResource.setCode(FinishingMethod.getCode());

		// A null description falls back to a language-specific text through the helper below.
		FinishingMethodResource.setDescription(getDescription(FinishingMethod));
		
		FinishingMethodResource.setColor(FinishingMethod.getColor());
		
		FinishingMethodResource.setSystemUserID(FinishingMethod.getSystemUserID());
		FinishingMethodResource.setTimestamp(FinishingMethod.getTimestamp());
	}

    /**
     * Returns the stored description when it is not null, and otherwise the method's string for
     * the language of the current server session.
     */
    private static String getDescription(FinishingMethod FinishingMethod) {
        return FinishingMethod.getDescription() != null ?
                FinishingMethod.getDescription() :
                FinishingMethod.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
    }

    @Override
	
	public void updatePOFromResource(FinishingMethod FinishingMethod, FinishingMethodResource FinishingMethodResource) throws ServerArchipelException
	{
		FinishingMethod.setCode(FinishingMethodResource.getCode());

		// The description is stored as received, so a fallback text sent out and posted back
		// becomes the stored description.
		FinishingMethod.setDescription(FinishingMethodResource.getDescription());
		
		FinishingMethod.setColor(FinishingMethodResource.getColor());
		
		FinishingMethod.setSystemUserID(FinishingMethodResource.getSystemUserID());
		FinishingMethod.setTimestamp(FinishingMethodResource.getTimestamp());
	}	
	
}
