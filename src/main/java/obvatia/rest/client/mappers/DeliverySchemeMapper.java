/*
 * Copies a delivery scheme's code, frequency, week offset, system user ID and timestamp to and
 * from its REST resource, field by field with no conversion. CustomerDeliverySchemeMapper uses it
 * for the scheme part of a customer delivery scheme.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.DeliverySchemeResource;

import org.springframework.stereotype.Service;

@Service
public class DeliverySchemeMapper implements GenericMapper<DeliverySchemeResource, DeliveryScheme>
{
    @Override
    public void updateResourceFromPO(DeliverySchemeResource deliverySchemeResource, DeliveryScheme deliveryScheme) throws ServerArchipelException
    {
        // On the resource the code is named deliverySchemeCode, and the reverse mapping reads the
        // same field.
        deliverySchemeResource.setDeliverySchemeCode(deliveryScheme.getCode());
        deliverySchemeResource.setFrequency(deliveryScheme.getFrequency());
        deliverySchemeResource.setOffsetWeek(deliveryScheme.getOffsetWeek());

        deliverySchemeResource.setSystemUserID(deliveryScheme.getSystemUserID());
        deliverySchemeResource.setTimestamp(deliveryScheme.getTimestamp());
    }

    @Override
    public void updatePOFromResource(DeliveryScheme deliveryScheme, DeliverySchemeResource deliverySchemeResource) throws ServerArchipelException
    {
        // Fields set here also reach customer delivery schemes, because
        // CustomerDeliverySchemeMapper copies the resulting object's properties onto them.
        deliveryScheme.setCode(deliverySchemeResource.getDeliverySchemeCode());
        deliveryScheme.setFrequency(deliverySchemeResource.getFrequency());
        deliveryScheme.setOffsetWeek(deliverySchemeResource.getOffsetWeek());

        deliveryScheme.setSystemUserID(deliverySchemeResource.getSystemUserID());
        deliveryScheme.setTimestamp(deliverySchemeResource.getTimestamp());
    }
}
