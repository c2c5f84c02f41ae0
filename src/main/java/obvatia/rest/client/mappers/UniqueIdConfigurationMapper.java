/*
 * Copies a unique-ID configuration to and from its REST resource, property by property, with no
 * nested mappers, lookups or conversions.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.UniqueIdConfigurationResource;

import org.springframework.stereotype.Service;

@Service
public class UniqueIdConfigurationMapper implements GenericMapper<UniqueIdConfigurationResource, UniqueIdConfiguration> {

    /**
     * Copies the same eight properties as updatePOFromResource, in the same order. A property
     * added to one method must be added to the other, or it is lost on a round trip through the
     * client.
     */
    @Override
    public void updateResourceFromPO(UniqueIdConfigurationResource uniqueIdConfigurationResource, UniqueIdConfiguration uniqueIdConfiguration) throws ServerArchipelException {
        uniqueIdConfigurationResource.setPackageType(uniqueIdConfiguration.getPackageType());
        uniqueIdConfigurationResource.setType(uniqueIdConfiguration.getType());
        uniqueIdConfigurationResource.setLength(uniqueIdConfiguration.getLength());
        uniqueIdConfigurationResource.setMinimumRange(uniqueIdConfiguration.getMinimumRange());
        uniqueIdConfigurationResource.setMaximumRange(uniqueIdConfiguration.getMaximumRange());
        uniqueIdConfigurationResource.setPrimaryID(uniqueIdConfiguration.isPrimaryID());
        uniqueIdConfigurationResource.setFormat(uniqueIdConfiguration.getFormat());
        uniqueIdConfigurationResource.setGenerateIDCodes(uniqueIdConfiguration.isGenerateIDCodes());
    }

    /**
     * No value is checked here: length and the minimum and maximum range are stored exactly as the
     * client sent them.
     */
    @Override
    public void updatePOFromResource(UniqueIdConfiguration uniqueIdConfiguration, UniqueIdConfigurationResource uniqueIdConfigurationResource) throws ServerArchipelException {
        uniqueIdConfiguration.setPackageType(uniqueIdConfigurationResource.getPackageType());
        uniqueIdConfiguration.setType(uniqueIdConfigurationResource.getType());
        uniqueIdConfiguration.setLength(uniqueIdConfigurationResource.getLength());
        uniqueIdConfiguration.setMinimumRange(uniqueIdConfigurationResource.getMinimumRange());
        uniqueIdConfiguration.setMaximumRange(uniqueIdConfigurationResource.getMaximumRange());
        uniqueIdConfiguration.setPrimaryID(uniqueIdConfigurationResource.isPrimaryID());
        uniqueIdConfiguration.setFormat(uniqueIdConfigurationResource.getFormat());
        uniqueIdConfiguration.setGenerateIDCodes(uniqueIdConfigurationResource.isGenerateIDCodes());
    }

}
