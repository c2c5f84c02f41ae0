/*
 * Maps a delivery point's code, description, active flag and audit fields to and from its REST
 * resource, with the owning customer converted by the customer mapper in each direction.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.DeliveryPointResource;

import org.springframework.stereotype.Service;

@Service
public class DeliveryPointMapper implements GenericMapper<DeliveryPointResource, DeliveryPoint>
{
    /**
     * Delegate that converts the nested customer, so only the fields CustomerMapper carries
     * survive a round trip.
     */
    private CustomerMapper customerMapper;

    @Override
    public void updateResourceFromPO(DeliveryPointResource deliveryPointResource, DeliveryPoint deliveryPoint) throws ServerArchipelException
    {

        deliveryPointResource.setCode(deliveryPoint.getCode());
        deliveryPointResource.setDescription(deliveryPoint.getDescription());
        deliveryPointResource.setActive(deliveryPoint.isActive());
        deliveryPointResource.setCustomer(customerMapper.getResourceFromPO(deliveryPoint.getCustomer()));

        deliveryPointResource.setSystemUserID(deliveryPoint.getSystemUserID());
        deliveryPointResource.setTimestamp(deliveryPoint.getTimestamp());
    }

    @Override
    public void updatePOFromResource(DeliveryPoint deliveryPoint, DeliveryPointResource deliveryPointResource) throws ServerArchipelException
    {
        deliveryPoint.setCode(deliveryPointResource.getCode());
        deliveryPoint.setDescription(deliveryPointResource.getDescription());
        deliveryPoint.setActive(deliveryPointResource.isActive());
        // The customer is rebuilt as a full object from the nested resource, not as a bare ID
        // reference.
        deliveryPoint.setCustomer(customerMapper.getPOFromResource(deliveryPointResource.getCustomer()));

        deliveryPoint.setSystemUserID(deliveryPointResource.getSystemUserID());
        deliveryPoint.setTimestamp(deliveryPointResource.getTimestamp());

    }
}
