/*
 * Maps a size definition's code, description and audit fields to and from its resource. The
 * outgoing description prefers the object's plain description and falls back to its text in the
 * current session's language.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.SizeDefinitionResource;

import org.springframework.stereotype.Service;

@Service
public class SizeDefinitionMapper implements GenericMapper<SizeDefinitionResource, SizeDefinition> {
    @Override
    public void updateResourceFromPO(SizeDefinitionResource res, SizeDefinition po) throws ServerArchipelException {
        res.setCode(po.getCode());
        res.setDescription(getDescription(po));
        res.setSystemUserID(po.getSystemUserID());
        res.setTimestamp(po.getTimestamp());
    }

    private static String getDescription(SizeDefinition entity) {
        // Only when getDescription() is null is the session consulted, so a current server session
        // is needed only in that case.
        return entity.getDescription()!= null ? entity.getDescription() : entity.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
    }

    @Override
    public void updatePOFromResource(SizeDefinition po, SizeDefinitionResource res) throws ServerArchipelException {
        // A null code from the client is stored as an empty string. The description is copied
        // as-is, null included.
        po.setCode(res.getCode() != null ? res.getCode() : "");
        po.setDescription(res.getDescription());
        po.setSystemUserID(res.getSystemUserID());
        po.setTimestamp(res.getTimestamp());
    }
}
