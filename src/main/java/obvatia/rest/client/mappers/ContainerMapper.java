/*
 * Maps a container between its business object and its REST resource. Outbound, the owner customer
 * and the business units are flattened to IDs, with -1 for none, and dates become longs. Type,
 * distribution point, stay and content bundles go through their own mappers, while the container's
 * customer comes from a data-access lookup by container ID. Inbound, IDs above zero become bare
 * objects holding only that ID, and any other value becomes null. Two private helpers handle the
 * last distribution point: outbound they enrich it with department and customer, and inbound they
 * reduce it to link objects.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.delivery.PDContainer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ContainerResource;
import obvatia.util.ABSDateUtilsJavaScript;

import org.springframework.stereotype.Service;

@Service
public class ContainerMapper implements GenericMapper<ContainerResource, Container>
{
    private ContainerTypeMapper containerTypeMapper;
    /**
     * Data-access object asked for a container's customer, both for the resource's customer and
     * for the last distribution point's department customer.
     */
    private PDContainer pdContainer;
    private CustomerMapper customerMapper;
    private StayMapper stayMapper;
    private ContainerContentBundleMapper containerContentBundleMapper;
    private DistributionPointMapper distributionPointMapper;
    private DepartmentMapper departmentMapper;
    /**
     * Data-access object that finds the department of a distribution point; used only while
     * building the resource's last distribution point.
     */
    private PDDepartment pdDepartment;

    @Override
    public void updateResourceFromPO(ContainerResource containerResource, Container container)
        throws ServerArchipelException
    {
        containerResource.setPrimaryID(container.getPrimaryID());
        containerResource.setSecondaryID(container.getSecondaryID());
        containerResource.setUsedByOtherBU(container.isUsedByOtherBU());
        // A missing owner customer is sent as -1; updatePOFromResource reads any ID of zero or
        // less as null, so -1 maps back to null.
        containerResource.setOwnerCustomerID(container.getOwnerCustomer() != null?container.getOwnerCustomer().getID(): -1);
        containerResource.setOwnerBusinessUnitID(container.getOwnerBusinessUnit() != null?container.getOwnerBusinessUnit().getID(): -1);
        containerResource.setBusinessUnitID(container.getBusinessUnit() != null?container.getBusinessUnit().getID(): -1);
        containerResource.setDateActive(ABSDateUtilsJavaScript.fromDateToLong(container.getDateActive()));
        containerResource.setDateInactive(ABSDateUtilsJavaScript.fromDateToLong(container.getDateInactive()));
        containerResource.setContainerType(containerTypeMapper.getResourceFromPO(container.getContainerType()));

        containerResource.setTareWeight(container.getTareWeight());
        // The customer is looked up by container ID through the data-access object rather than
        // read from the container itself.
        containerResource.setCustomer(customerMapper.getResourceFromPO(pdContainer.getContainerCustomer(container.getID())));
        containerResource.setDistributionPoint(distributionPointMapper.getResourceFromPO(container.getDistributionPoint()));
        containerResource.setStay(stayMapper.getResourceFromPO(container.getStay()));
        containerResource.setTotalWeight(container.getTotalWeight());
        containerResource.setContainerContentBundles(containerContentBundleMapper
                .getResourcesFromPersistentObjects(container.getContainerContentBundles()));
        // Fills the separate lastDistributionPoint field; the current distribution point set above
        // is left as mapped.
        setLastDistributionPointOnContainerResource(containerResource, container);


        containerResource.setSystemUserID(container.getSystemUserID());
        containerResource.setTimestamp(container.getTimestamp());
    }

    @Override
    public void updatePOFromResource(Container container, ContainerResource containerResource)
        throws ServerArchipelException
    {

        container.setPrimaryID(containerResource.getPrimaryID());
        container.setSecondaryID(containerResource.getSecondaryID());
        container.setUsedByOtherBU(containerResource.isUsedByOtherBU());
        // Only positive IDs build an object: ownerCustomerID 42 gives new Customer(42) carrying
        // just that ID, while 0 or -1 gives null.
        container.setOwnerCustomer(containerResource.getOwnerCustomerID() > 0? new Customer(containerResource.getOwnerCustomerID()): null);
        container.setOwnerBusinessUnit(containerResource.getOwnerBusinessUnitID() > 0? new BusinessUnit(containerResource.getOwnerBusinessUnitID()): null);
        container.setBusinessUnit(containerResource.getBusinessUnitID() > 0? new BusinessUnit(containerResource.getBusinessUnitID()): null);
        container.setDateActive(ABSDateUtilsJavaScript.fromLongToDate(containerResource.getDateActive()));
        container.setDateInactive(ABSDateUtilsJavaScript.fromLongToDate(containerResource.getDateInactive()));
        container.setContainerType(containerTypeMapper.getPOFromResource(containerResource.getContainerType()));
        container.setTareWeight(containerResource.getTareWeight());
        container.setDistributionPoint(distributionPointMapper.getPOFromResource(containerResource.getDistributionPoint()));
        container.setStay(stayMapper.getPOFromResource(containerResource.getStay()));
        container.setTotalWeight(containerResource.getTotalWeight());
        // The resource's customer field has no counterpart in this direction; only the owner
        // customer ID is written back.
        container.setContainerContentBundles(containerContentBundleMapper.getPersistentObjectsFromResources(containerResource.getContainerContentBundles(), LoadActions.NO_ACTION));
        setLastDistributionPointOnContainerPO(container, containerResource);

        container.setSystemUserID(containerResource.getSystemUserID());
        container.setTimestamp(containerResource.getTimestamp());
    }

    /**
     * Stores the resource's last distribution point on the container as link objects; when it is
     * null the container's existing value is left untouched.
     */
    private void setLastDistributionPointOnContainerPO(Container container, ContainerResource containerResource) throws ServerArchipelException
    {
        if(containerResource.getLastDistributionPoint() != null)
        {
            // The fully mapped distribution point is reduced to a link by
            // makeDistributionPointLink before it is stored.
            container.setLastDistributionPoint(distributionPointMapper.getPOFromResource(containerResource.getLastDistributionPoint()).makeDistributionPointLink());
            if (containerResource.getLastDistributionPoint().getDepartment() != null)
            {
                // The department link is attached to the link stored just above, read back through
                // container.getLastDistributionPoint(), so this step must follow that setter.
                container.getLastDistributionPoint().setDepartmentLink(departmentMapper.getPOFromResource(containerResource.getLastDistributionPoint().getDepartment()).makeDepartmentLink());
            }
        }
    }

    /**
     * Builds the resource's last distribution point from the container's link. It fills in the
     * department from the data layer and that department's customer, then maps the result; nothing
     * is set when the container has none.
     */
    private void setLastDistributionPointOnContainerResource(ContainerResource containerResource, Container container)
            throws ServerArchipelException
    {
        if(container.getLastDistributionPoint() != null)
        {
            // The link is unwrapped to the full distribution point object; the setters below
            // change that object itself.
            DistributionPoint lastDistributionPoint = container.getLastDistributionPoint().getDistributionPoint();
            // The department is fetched by distribution point ID and replaces whatever department
            // the object held.
            lastDistributionPoint.setDepartment(pdDepartment.getDepartmentForDistributionPointId(lastDistributionPoint.getID()));
            if(lastDistributionPoint.getDepartment() != null)
            {
                // The customer comes from a container lookup with the extra true argument, not
                // from the department; this is skipped when no department was found.
                lastDistributionPoint.getDepartment().setCustomer(pdContainer.getContainerCustomer(container.getID(), true));
            }
            containerResource.setLastDistributionPoint(distributionPointMapper.getResourceFromPO(lastDistributionPoint));
        }
    }
}
