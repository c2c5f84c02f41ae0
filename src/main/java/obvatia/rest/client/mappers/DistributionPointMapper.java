/*
 * Maps distribution points to and from REST resources, nesting a delivery point and a department
 * that each go through their own mapper. Through those mappers, a customer appears twice: under
 * the delivery point and under the department. ContainerMapper uses it for both the current and
 * the last distribution point of a container.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.DistributionPoint;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.DistributionPointResource;

import org.springframework.stereotype.Service;

@Service
public class DistributionPointMapper implements GenericMapper<DistributionPointResource, DistributionPoint>
{
    /**
     * Delegate for the nested delivery point, which in turn maps its customer.
     */
    private DeliveryPointMapper deliveryPointMapper;
    /**
     * Delegate for the nested department, which in turn maps its customer.
     */
    private DepartmentMapper departmentMapper;

    @Override
    public void updateResourceFromPO(DistributionPointResource distributionPointResource, DistributionPoint distributionPoint) throws ServerArchipelException
    {
        distributionPointResource.setDistributionPointNumber(distributionPoint.getDistributionPointNumber());
        // The resource calls this field distributionPointDesc, while the business object uses
        // description.
        distributionPointResource.setDistributionPointDesc(distributionPoint.getDescription());
        distributionPointResource.setDeliveryPoint(deliveryPointMapper.getResourceFromPO(distributionPoint.getDeliveryPoint()));
        // For a container's last distribution point, ContainerMapper fills in this department just
        // before the call.
        distributionPointResource.setDepartment(departmentMapper.getResourceFromPO(distributionPoint.getDepartment()));
        distributionPointResource.setActive(distributionPoint.isActive());


        distributionPointResource.setSystemUserID(distributionPoint.getSystemUserID());
        distributionPointResource.setTimestamp(distributionPoint.getTimestamp());
    }

    @Override
    public void updatePOFromResource(DistributionPoint distributionPoint, DistributionPointResource distributionPointResource) throws ServerArchipelException
    {
        distributionPoint.setDistributionPointNumber(distributionPointResource.getDistributionPointNumber());
        distributionPoint.setDescription(distributionPointResource.getDistributionPointDesc());
        distributionPoint.setDeliveryPoint(deliveryPointMapper.getPOFromResource(distributionPointResource.getDeliveryPoint()));
        // The department is rebuilt from the nested resource; for a last distribution point,
        // ContainerMapper then reduces it to a link.
        distributionPoint.setDepartment(departmentMapper.getPOFromResource(distributionPointResource.getDepartment()));
        distributionPoint.setActive(distributionPointResource.isActive());



        distributionPoint.setSystemUserID(distributionPointResource.getSystemUserID());
        distributionPoint.setTimestamp(distributionPointResource.getTimestamp());
    }
}
