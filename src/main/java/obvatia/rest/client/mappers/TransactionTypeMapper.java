/*
 * Maps a transaction type's description and audit fields. On the way out, the plain description is
 * used when it is set. Otherwise the text in the current session's language is used, the same rule
 * as in SizeDefinitionMapper.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.TransactionTypeResource;

import org.springframework.stereotype.Service;

@Service
public class TransactionTypeMapper implements GenericMapper<TransactionTypeResource, TransactionType> {
    @Override
    public void updateResourceFromPO(TransactionTypeResource res, TransactionType po) throws ServerArchipelException {
        res.setDescription(getDescription(po));
        res.setSystemUserID(po.getSystemUserID());
        res.setTimestamp(po.getTimestamp());
    }

    private static String getDescription(TransactionType entity) {
        // The session is read only when the plain description is null.
        return entity.getDescription()!= null ? entity.getDescription() : entity.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
    }

    @Override
    public void updatePOFromResource(TransactionType po, TransactionTypeResource res) throws ServerArchipelException {
        // Incoming text is stored as the plain description, so on the next read it is used ahead
        // of any language-specific text.
        po.setDescription(res.getDescription());
        po.setSystemUserID(res.getSystemUserID());
        po.setTimestamp(res.getTimestamp());
    }
}
