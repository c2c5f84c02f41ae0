/*
 * Maps a screen template line to and from its resource, flattening the component held by the
 * line's screen component dialog into a component type and an internal-name string. On the way
 * back, a new ScreenComponent is placed on the line's existing dialog and filled from the
 * resource.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.scan.ScreenComponent;
import obvatia.bl.scan.ScreenComponentInternalName;
import obvatia.bl.scan.ScreenTemplateLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.scan.ScreenTemplateLineResource;

import org.springframework.stereotype.Service;

@Service
public class ScreenTemplateLineMapper implements GenericMapper<ScreenTemplateLineResource, ScreenTemplateLine>{
    @Override
    public void updateResourceFromPO(ScreenTemplateLineResource res, ScreenTemplateLine po) throws ServerArchipelException {
        res.setExpanded(po.isExpanded());
        res.setSequenceNumber(po.getSequenceNumber());
        res.setScreenComponentType(po.getScreenComponentDialog().getScreenComponent().getComponentType());
        // The internal name is sent as its toString text. updatePOFromResource reads it back with
        // valueOf, so the two forms must match.
        res.setInternalName(po.getScreenComponentDialog().getScreenComponent().getInternalName().toString());
        res.setSystemUserID(po.getSystemUserID());
        res.setTimestamp(po.getTimestamp());
    }

    @Override
    public void updatePOFromResource(ScreenTemplateLine po, ScreenTemplateLineResource res) throws ServerArchipelException {
        po.setExpanded(res.isExpanded());
        po.setSequenceNumber(res.getSequenceNumber());
        // getScreenComponentDialog must return a dialog here. Its previous component is replaced
        // outright, not updated field by field.
        po.getScreenComponentDialog().setScreenComponent(new ScreenComponent());
        po.getScreenComponentDialog().getScreenComponent().setComponentType(res.getScreenComponentType());
        // The resource string must be a name that ScreenComponentInternalName.valueOf accepts.
        po.getScreenComponentDialog().getScreenComponent().setInternalName(ScreenComponentInternalName.valueOf(res.getInternalName()));
        po.setSystemUserID(res.getSystemUserID());
        po.setTimestamp(res.getTimestamp());
    }
}
