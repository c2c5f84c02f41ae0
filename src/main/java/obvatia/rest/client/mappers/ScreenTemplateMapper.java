/*
 * Maps a screen template and its resource. The list of lines is handed to the line mapper's list
 * methods in each direction, and the audit fields are copied directly.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.scan.ScreenTemplate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.ScreenTemplateResource;

import org.springframework.stereotype.Service;

@Service
public class ScreenTemplateMapper implements GenericMapper<ScreenTemplateResource, ScreenTemplate> {
    /**
     * Line mapper that converts the nested template lines in both directions.
     */
    private ScreenTemplateLineMapper screenTemplateLineMapper;

    @Override
    public void updateResourceFromPO(ScreenTemplateResource res, ScreenTemplate po) throws ServerArchipelException {
        res.setScreenTemplateLines(screenTemplateLineMapper.getResourcesFromPersistentObjects(po.getScreenTemplateLines()));
        res.setSystemUserID(po.getSystemUserID());
        res.setTimestamp(po.getTimestamp());
    }

    @Override
    public void updatePOFromResource(ScreenTemplate po, ScreenTemplateResource res) throws ServerArchipelException {
        // The converted list replaces the template's lines as a whole. LoadActions.NO_ACTION is
        // passed to the list conversion.
        po.setScreenTemplateLines(screenTemplateLineMapper.getPersistentObjectsFromResources(res.getScreenTemplateLines(), LoadActions.NO_ACTION));
        po.setSystemUserID(res.getSystemUserID());
        po.setTimestamp(res.getTimestamp());
    }
}
