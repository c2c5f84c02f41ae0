/*
 * Maps a transport article's description and audit fields, always in the current session's
 * language. Reading picks the article's description for that language, and writing adds a new
 * description object tagged with it.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.TransportArticleResource;

import org.springframework.stereotype.Service;

@Service
public class TransportArticleMapper implements GenericMapper<TransportArticleResource, TransportArticle> {
    @Override
    public void updateResourceFromPO(TransportArticleResource res, TransportArticle po) throws ServerArchipelException {
        DescriptionObject transportArticleDescription = po.getDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
        // If the article has no description in the session language, the resource gets an empty
        // string rather than null.
        res.setDescription(transportArticleDescription != null ? transportArticleDescription.getDescription() : "");
        res.setSystemUserID(po.getSystemUserID());
        res.setTimestamp(po.getTimestamp());
    }

    @Override
    public void updatePOFromResource(TransportArticle po, TransportArticleResource res) throws ServerArchipelException {
        DescriptionObject descriptionObject = new DescriptionObject();
        descriptionObject.setDescription(res.getDescription());
        descriptionObject.setLanguage(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
        // A new description object is added on every call. Whether it replaces an existing entry
        // for the same language is up to addDescription.
        po.addDescription(descriptionObject);
        po.setSystemUserID(res.getSystemUserID());
        po.setTimestamp(res.getTimestamp());
    }
}
