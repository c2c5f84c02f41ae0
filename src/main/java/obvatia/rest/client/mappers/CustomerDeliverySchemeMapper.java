/*
 * Maps a customer delivery scheme to and from its REST resource. The business object is passed
 * where a delivery scheme is expected and adds a customer ID, an active flag and a day. On the
 * resource side the scheme part is nested and handled by the delivery scheme mapper. On the
 * business side it is merged into the same object. The day travels as a number in the resource and
 * as a Day object in the business layer.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.CustomerDeliverySchemeResource;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomerDeliverySchemeMapper implements GenericMapper<CustomerDeliverySchemeResource, CustomerDeliveryScheme> {
    private DeliverySchemeMapper deliverySchemeMapper;

    @Override
    public void updateResourceFromPO(CustomerDeliverySchemeResource customerDeliverySchemeResource, CustomerDeliveryScheme customerDeliveryScheme) throws ServerArchipelException {
        // The whole object goes to the delivery scheme mapper, so only its delivery scheme fields
        // end up in the nested resource.
        customerDeliverySchemeResource.setDeliveryScheme(deliverySchemeMapper.getResourceFromPO(customerDeliveryScheme));
        customerDeliverySchemeResource.setCustomerID(customerDeliveryScheme.getCustomerID());
        customerDeliverySchemeResource.setActive(customerDeliveryScheme.isActive());
        // Only the day number is sent; getDay() must not return null here.
        customerDeliverySchemeResource.setDay(customerDeliveryScheme.getDay().getDayNumber());

        customerDeliverySchemeResource.setSystemUserID(customerDeliveryScheme.getSystemUserID());
        customerDeliverySchemeResource.setTimestamp(customerDeliveryScheme.getTimestamp());
    }

    @Override
    public void updatePOFromResource(CustomerDeliveryScheme customerDeliveryScheme, CustomerDeliverySchemeResource customerDeliverySchemeResource) throws ServerArchipelException {
        DeliveryScheme deliveryScheme = deliverySchemeMapper.getPOFromResource(customerDeliverySchemeResource.getDeliveryScheme());
        // Spring BeanUtils copies matching readable properties of the freshly mapped scheme onto
        // this object. The setters below then overwrite the customer-specific and audit fields, so
        // they must stay after this copy.
        BeanUtils.copyProperties(deliveryScheme, customerDeliveryScheme);

        customerDeliveryScheme.setCustomerID(customerDeliverySchemeResource.getCustomerID());
        customerDeliveryScheme.setActive(customerDeliverySchemeResource.isActive());
        // A new Day holding only the number is built; no other Day fields are set.
        Day day = new Day();
        day.setDayNumber(customerDeliverySchemeResource.getDay());
        customerDeliveryScheme.setDay(day);

        customerDeliveryScheme.setSystemUserID(customerDeliverySchemeResource.getSystemUserID());
        customerDeliveryScheme.setTimestamp(customerDeliverySchemeResource.getTimestamp());
    }
}
