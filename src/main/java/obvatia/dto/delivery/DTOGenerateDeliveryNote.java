/*
 * Holds two lists, distribution points and departments, and a map of customer delivery points.
 * Each is created empty, so a new instance returns no null collection until a setter replaces it.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;

/** The distribution points, departments and delivery points per customer for which delivery notes are generated. */
public class DTOGenerateDeliveryNote implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The getters hand out these same collections, so callers can add to them directly without a
     * setter.
     */
    private List<DistributionPointLink> distributionPoints = new ArrayList<>();
    private List<DepartmentLink> departments = new ArrayList<>();
    /**
     * Typed Object to Object, so the compiler checks neither keys nor values, and readers must
     * cast what they take out.
     */
    private Map<Object, Object> customerDeliverypointsToBeProcessed = new HashMap<>();

    public DTOGenerateDeliveryNote() {
    }

    public List<DistributionPointLink> getDistributionPoints() {
        return distributionPoints;
    }

    /**
     * Replaces the list outright; passing null makes getDistributionPoints return null.
     */
    public void setDistributionPoints(List<DistributionPointLink> distributionPoints) {
        this.distributionPoints = distributionPoints;
    }

    public List<DepartmentLink> getDepartments() {
        return departments;
    }

    public void setDepartments(List<DepartmentLink> departments) {
        this.departments = departments;
    }

    public Map<Object, Object> getCustomerDeliverypointsToBeProcessed() {
        return customerDeliverypointsToBeProcessed;
    }

    public void setCustomerDeliverypointsToBeProcessed(Map<Object, Object> customerDeliverypointsToBeProcessed) {
        this.customerDeliverypointsToBeProcessed = customerDeliverypointsToBeProcessed;
    }
}
