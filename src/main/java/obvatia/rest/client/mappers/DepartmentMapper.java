/*
 * Maps a department's number, description, soil weighing permission, active flag and audit fields
 * to and from its REST resource. The owning customer is converted by the customer mapper. On the
 * resource side, number and description carry a department prefix.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.Department;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.DepartmentResource;

import org.springframework.stereotype.Service;

@Service
public class DepartmentMapper implements GenericMapper<DepartmentResource, Department>
{
    private CustomerMapper customerMapper;

    @Override
    public void updateResourceFromPO(DepartmentResource departmentResource, Department department) throws ServerArchipelException
    {
        departmentResource.setDepartmentNumber(department.getNumber());
        departmentResource.setDepartmentDescription(department.getDescription());
        // When ContainerMapper builds a last distribution point, this customer was set just before
        // from a container lookup.
        departmentResource.setCustomer(customerMapper.getResourceFromPO(department.getCustomer()));
        departmentResource.setAllowedForSoilWeighing(department.isAllowedForSoilWeighing());
        departmentResource.setActive(department.isActive());

        departmentResource.setSystemUserID(department.getSystemUserID());
        departmentResource.setTimestamp(department.getTimestamp());
    }

    @Override
    public void updatePOFromResource(Department department, DepartmentResource departmentResource) throws ServerArchipelException
    {
        department.setNumber(departmentResource.getDepartmentNumber());
        department.setDescription(departmentResource.getDepartmentDescription());
        // The customer is rebuilt as a full object from the nested resource rather than as a bare
        // ID reference.
        department.setCustomer(customerMapper.getPOFromResource(departmentResource.getCustomer()));
        department.setAllowedForSoilWeighing(departmentResource.isAllowedForSoilWeighing());
        department.setActive(departmentResource.isActive());

        department.setSystemUserID(departmentResource.getSystemUserID());
        department.setTimestamp(departmentResource.getTimestamp());

    }
}
