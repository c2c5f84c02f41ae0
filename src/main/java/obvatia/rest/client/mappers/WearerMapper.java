/*
 * Copies a wearer's number, full name, customer employee number and audit fields between the
 * business object and its REST resource, unchanged in both directions.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.garment.Wearer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WearerResource;

import org.springframework.stereotype.Service;

@Service
public class WearerMapper implements GenericMapper<WearerResource, Wearer> {

    @Override
    public void updateResourceFromPO(WearerResource wearerResource, Wearer wearer) throws ServerArchipelException {
        // The resource calls the wearer number just "number"; updatePOFromResource maps it back
        // through setWearerNumber.
        wearerResource.setNumber(wearer.getWearerNumber());
        wearerResource.setFullName(wearer.getFullName());
        wearerResource.setCustomerEmployeeNumber(wearer.getCustomerEmployeeNumber());
        wearerResource.setSystemUserID(wearer.getSystemUserID());
        wearerResource.setTimestamp(wearer.getTimestamp());
    }

    @Override
    public void updatePOFromResource(Wearer wearer, WearerResource wearerResource) throws ServerArchipelException {
        wearer.setWearerNumber(wearerResource.getNumber());
        wearer.setFullName(wearerResource.getFullName());
        wearer.setCustomerEmployeeNumber(wearerResource.getCustomerEmployeeNumber());
        wearer.setSystemUserID(wearerResource.getSystemUserID());
        wearer.setTimestamp(wearerResource.getTimestamp());
    }

}
