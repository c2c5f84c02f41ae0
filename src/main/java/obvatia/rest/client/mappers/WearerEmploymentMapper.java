/*
 * Maps a wearer's employment to and from its REST resource. The wearer goes through WearerMapper.
 * The distribution point is exposed only through its department, mapped by DepartmentMapper, and
 * inbound it is rebuilt around that department.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerEmployment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WearerEmploymentResource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WearerEmploymentMapper implements GenericMapper<WearerEmploymentResource, WearerEmployment> {

    @Override
    public void updateResourceFromPO(WearerEmploymentResource wearerEmploymentResource, WearerEmployment wearerEmployment) throws ServerArchipelException {
        wearerEmploymentResource.setWearer(wearerMapper.getResourceFromPO(wearerEmployment.getWearer()));
        // When the employment has no distribution point, or the point has no department, the
        // resource's department is left as it was.
        if (wearerEmployment.getDistributionPoint() != null && wearerEmployment.getDistributionPoint().getDepartment() != null) {
            wearerEmploymentResource.setDepartment(departmentMapper.getResourceFromPO(wearerEmployment.getDistributionPoint().getDepartment()));
        }
        // Sequence number and audit fields are copied unchanged in both directions.
        wearerEmploymentResource.setSequenceNumber(wearerEmployment.getSequenceNumber());
        wearerEmploymentResource.setSystemUserID(wearerEmployment.getSystemUserID());
        wearerEmploymentResource.setTimestamp(wearerEmployment.getTimestamp());
    }

    @Override
    public void updatePOFromResource(WearerEmployment wearerEmployment, WearerEmploymentResource wearerEmploymentResource) throws ServerArchipelException {
        wearerEmployment.setWearer(wearerMapper.getPOFromResource(wearerEmploymentResource.getWearer()));
        // The new distribution point holds only the department and no ID of its own. A null
        // department leaves the employment's existing distribution point unchanged.
        if (wearerEmploymentResource.getDepartment() != null) {
            DistributionPoint distributionPoint = new DistributionPoint();
            distributionPoint.setDepartment(departmentMapper.getPOFromResource(wearerEmploymentResource.getDepartment()));
            wearerEmployment.setDistributionPoint(distributionPoint);
        }
        wearerEmployment.setSequenceNumber(wearerEmploymentResource.getSequenceNumber());
        wearerEmployment.setSystemUserID(wearerEmploymentResource.getSystemUserID());
        wearerEmployment.setTimestamp(wearerEmploymentResource.getTimestamp());
    }

    @Autowired private WearerMapper wearerMapper;
    @Autowired private DepartmentMapper departmentMapper;

}
