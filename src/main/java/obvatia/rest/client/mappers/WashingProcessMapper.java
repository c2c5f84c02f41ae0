/*
 * Maps a washing process to and from its REST resource, copying code, sort code, color,
 * description and audit fields. Outbound, a missing description is filled with the process's text
 * in the session's current language.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WashingProcessResource;

import org.springframework.stereotype.Service;

@Service
public class WashingProcessMapper implements GenericMapper<WashingProcessResource, WashingProcess> {

    @Override
    public void updateResourceFromPO(WashingProcessResource washingProcessResource, WashingProcess washingProcess) throws ServerArchipelException {
        washingProcessResource.setCode(washingProcess.getCode());
        washingProcessResource.setSortCode(washingProcess.getSortCode());
        washingProcessResource.setColor(washingProcess.getColor());
        washingProcessResource.setDescription(getDescription(washingProcess));
        washingProcessResource.setSystemUserID(washingProcess.getSystemUserID());
        washingProcessResource.setTimestamp(washingProcess.getTimestamp());
    }

    /**
     * The description is written back as received. A process that had no description of its own
     * therefore gains the language text once the resource is mapped back.
     */
    @Override
    public void updatePOFromResource(WashingProcess washingProcess, WashingProcessResource washingProcessResource) throws ServerArchipelException {
        washingProcess.setCode(washingProcessResource.getCode());
        washingProcess.setSortCode(washingProcessResource.getSortCode());
        washingProcess.setColor(washingProcessResource.getColor());
        washingProcess.setDescription(washingProcessResource.getDescription());
        washingProcess.setSystemUserID(washingProcessResource.getSystemUserID());
        washingProcess.setTimestamp(washingProcessResource.getTimestamp());
    }

    /**
     * Returns the process's own description when it is set, and otherwise its text for the current
     * session language; that second path needs a current server session.
     */
    private static String getDescription(WashingProcess washingProcess) {
        return washingProcess.getDescription() != null ? washingProcess.getDescription() : washingProcess.getStringDescription(ServerSessionMgr.getCurrentSession().getCurrentLanguage());
    }

}
