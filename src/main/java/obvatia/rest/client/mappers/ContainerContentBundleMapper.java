/*
 * Converts container content bundles between the business object and its REST resource, in both
 * directions. Outbound, the creation timestamp becomes a UTC long using the JVM default time zone,
 * and the nested unique bundle goes through its own mapper. Inbound, the long is turned back into
 * a timestamp and the unique bundle is mapped back the same way, while user ID and timestamp are
 * copied unchanged both ways.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.delivery.ContainerContentBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ContainerContentBundleResource;
import obvatia.util.ABSDateUtilsJavaScript;

import java.util.TimeZone;

import org.springframework.stereotype.Service;

@Service
public class ContainerContentBundleMapper  implements GenericMapper<ContainerContentBundleResource, ContainerContentBundle>
{
    /**
     * Delegate that converts the nested unique bundle in both directions.
     */
    private UniqueBundleMapper uniqueBundleMapper;
    
    @Override
    public void updateResourceFromPO(ContainerContentBundleResource containerContentBundleResource, ContainerContentBundle containerContentBundle) throws ServerArchipelException
    {
        // The conversion uses the server's default time-zone ID, so the same stored creation time
        // can give a different long on servers set to different zones.
        containerContentBundleResource.setCreationTimestamp(ABSDateUtilsJavaScript.fromTimestampToLongUTC(containerContentBundle.getCreationTimestamp(), TimeZone.getDefault().getID()));
        containerContentBundleResource.setUniqueBundle(uniqueBundleMapper.getResourceFromPO(containerContentBundle.getUniqueBundle()));
        containerContentBundleResource.setSystemUserID(containerContentBundle.getSystemUserID());
        // Unlike the creation timestamp, the plain timestamp is copied as is.
        containerContentBundleResource.setTimestamp(containerContentBundle.getTimestamp());
    }
    
    @Override
    public void updatePOFromResource(ContainerContentBundle containerContentBundle, ContainerContentBundleResource containerContentBundleResource) 
            throws ServerArchipelException
    {
        // The reverse conversion takes only the long and no zone argument, unlike the outbound
        // call.
        containerContentBundle.setCreationTimestamp(ABSDateUtilsJavaScript.fromLongUTCToTimestamp(containerContentBundleResource.getCreationTimestamp()));
        containerContentBundle.setUniqueBundle(uniqueBundleMapper.getPOFromResource(containerContentBundleResource.getUniqueBundle()));
        containerContentBundle.setSystemUserID(containerContentBundleResource.getSystemUserID());
        containerContentBundle.setTimestamp(containerContentBundleResource.getTimestamp());
    }
}
